/*
 * Signs a user in with email and password, and lets them request password-reset instructions by
 * email. The sign-in click listener checks the trimmed fields, shows the loader and calls
 * requestLogIn, which sends the credentials through AccountController. On success it stores the
 * returned access token, then loads the current user before starting LkActivity. The single
 * mRequestInProgress flag is shared by the login and password-reset requests, so while either is
 * pending the other sends nothing. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy closes the screen when the sign-up-finished action arrives.
 */
package com.dalnomex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.AccountController;
import com.dalnomex.android.api.models.responses.BaseResponse;
import com.dalnomex.android.api.models.responses.LKAccessTokenResponse;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;

public class EmailLoginActivity extends Activity {
	public static final String EXTRA_EMAIL = "Email";
	
	/**
	 * Widest the login form may grow, in dp; setLayoutByOrientation compares the screen width
	 * against it.
	 */
	private final int MAX_FORM_WIDTH_DP = 280;
	
	private LinearLayout mLoginFormLayout;
	
	private EditText mEmailField;
	private EditText mPassField;
	
	private TextView mSignInButtonLabel;
	
	private View.OnClickListener mSignInClickListener;
	
	private LinearLayout mSignupLinkLayout;
	private View.OnClickListener mSignupLinkClickListener;
	
	private ImageView mHelpImage;
	private View.OnClickListener mForgotPasswordLinkClickListener;
	
	private ProgressBar mEmailLoader;
	
	private AlertDialog.Builder mForgotPasswordDialog;
	private EditText mForgotPasswordDialogField;
	/**
	 * Set when a login or password-reset request is sent, and cleared in that request's
	 * onDataUpdate or onNoResponse; while true, requestLogIn and the reset dialog's OK button send
	 * nothing.
	 */
	private Boolean mRequestInProgress = false;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
	 * unregistering a receiver that was never registered throws.
	 */
	private BroadcastReceiver mFinishReceiver;
	
	public static void start(Context context) {
		context.startActivity(new Intent(context, EmailLoginActivity.class));
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("EmailLoginActivity", "Init.", LkEvents.BREADCRUMB);
		
		// The window feature must be requested before super.onCreate and setContentView, because
		// Android rejects feature requests once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);
        
        // Listeners are built before the views are looked up, because the setOnClickListener calls
        // below read these fields and would otherwise attach null.
        initListeners();
        
        mLoginFormLayout = (LinearLayout) findViewById(R.id.email_login_form_layout);
        
        mEmailField = (EditText) this.findViewById(R.id.email_login_email_field);
        mPassField = (EditText) this.findViewById(R.id.email_login_password_field);
        mSignInButtonLabel = (TextView) this.findViewById(R.id.email_login_sign_in_label);
        mSignInButtonLabel.setOnClickListener(mSignInClickListener);
        
        mSignupLinkLayout = (LinearLayout) this.findViewById(R.id.email_login_signup_link_layout);
        mSignupLinkLayout.setOnClickListener(mSignupLinkClickListener);
        
        mHelpImage = (ImageView) this.findViewById(R.id.email_login_help_image);
        mHelpImage.setOnClickListener(mForgotPasswordLinkClickListener);
        
        mEmailLoader = (ProgressBar) this.findViewById(R.id.email_login_loader);
        
        // Sizes the form for the current screen width; the same call is repeated in
        // onConfigurationChanged.
        setLayoutByOrientation();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.dalnomex.FINISH_SIGNUP");
        
        // Any broadcast with the sign-up-finished action closes this screen; the intent's extras
        // are not read.
        mFinishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
        	
        };
        
        registerReceiver(mFinishReceiver, intentFilter);
        
        if(this.getIntent().hasExtra(EXTRA_EMAIL)) {
        }
    }

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// The keyboard is hidden after the back navigation has been handled, using the email
		// field's window token.
		this.hideKeyboard();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch(item.getItemId()) {
		// The action-bar home button closes the screen like back, hiding the keyboard first; every
		// other item is reported as not consumed.
		case android.R.id.home:
			this.hideKeyboard();
			this.finish();
			consumed = true;
			break;
		}
		
		return consumed;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLayoutByOrientation();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
		} catch(Exception ex) {}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			FlurryAgent.onEndSession(this);
		} catch(Exception ex) {}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		LkEvents.log("EmailLoginActivity", "Resumed.", LkEvents.BREADCRUMB);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mFinishReceiver);
	}
	
	/**
	 * Initializes the click listeners for the sign in, sign up and forgot password views.
	 */
	private void initListeners() {
		mSignInClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				// The keyboard is dismissed on every tap, even when validation then fails.
				imm.hideSoftInputFromWindow(mSignInButtonLabel.getWindowToken(), 0);

				String emailText = mEmailField.getText().toString().trim();
				String passText = mPassField.getText().toString().trim();
				
				// Both fields were trimmed, so input of only spaces counts as empty; email is
				// checked before password, so at most one toast appears per tap.
				if(emailText.length() < 1) {
					Toast.makeText(EmailLoginActivity.this, getString(R.string.email_login_provide_email), Toast.LENGTH_LONG).show();
				} else if(passText.length() < 1) {
					Toast.makeText(EmailLoginActivity.this, getString(R.string.email_login_provide_pass), Toast.LENGTH_LONG).show();
				} else {
					// The loader is only turned on when no request is pending; requestLogIn
					// repeats the check and sends nothing while a login or password reset is
					// already in flight.
					if(mRequestInProgress == false) setLoadingIndicator(true);
					requestLogIn(emailText, passText);
				}
			}
			
		};
		
		mSignupLinkClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				// Opens sign-up with no preset data and slides the new screen in from the right.
				SignUpActivity.start(EmailLoginActivity.this, null);
				hideKeyboard();
				EmailLoginActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
		};
		
		mForgotPasswordLinkClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				showForgotPasswordDialog();
			}
			
		};
	}
	
	private void hideKeyboard() {
		InputMethodManager kb = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
		kb.hideSoftInputFromWindow(mEmailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void setLoadingIndicator(boolean isLoading) {
		if(isLoading) {
			mEmailLoader.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the loader's space in the layout, so the form does
			// not shift when it toggles.
			mEmailLoader.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setLayoutByOrientation() {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mLoginFormLayout.getLayoutParams();
		
		// Example: on a 360dp-wide screen the form is fixed at 280dp converted to pixels; on a
		// 240dp-wide screen it fills the parent width.
		if(DimHelper.get().getScreenWidthDP() >= MAX_FORM_WIDTH_DP) {
			layoutParams.width = DimHelper.get().convertDPToPixels(MAX_FORM_WIDTH_DP);
		} else {
			layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		}
		
		mLoginFormLayout.setLayoutParams(layoutParams);
	}
	
	private void showForgotPasswordDialog() {
		// A new builder and input field are created on every open, so the OK listener always reads
		// the field of the dialog currently shown.
		mForgotPasswordDialog = new AlertDialog.Builder(this);
		mForgotPasswordDialog.setTitle(getString(R.string.email_login_dialog_forgot_pass));
		mForgotPasswordDialog.setMessage(getString(R.string.email_login_dialog_enter_email));
		
		mForgotPasswordDialogField = new EditText(this);
		mForgotPasswordDialogField.setHint(getString(R.string.email_login_dialog_email));
		
		mForgotPasswordDialog.setView(mForgotPasswordDialogField, 20, 10, 20, 20);
		mForgotPasswordDialog.setPositiveButton(getString(R.string.email_login_email_me_instructions), forgotPasswordOKClickListener);
		mForgotPasswordDialog.setNegativeButton(getString(R.string.generic_cancel), forgotPasswordCancelClickListener);
		mForgotPasswordDialog.show();
	}
	
	private DialogInterface.OnClickListener forgotPasswordOKClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			// A tap while any request is pending, or with a blank trimmed email, sends nothing;
			// the dialog still closes as the button is pressed.
			if(mRequestInProgress == false) {
				final String email = mForgotPasswordDialogField.getText().toString().trim();
				if(email.length() > 0) {
					mRequestInProgress = true;
					AccountController.requestPasswordResetInstructions(new ApiHttpManager.ResponseListener<BaseResponse>(EmailLoginActivity.this) {
						@Override
						public void onDataUpdate(ApiResponse<BaseResponse> response) {
							// The shared flag is cleared first so a finished reset does not block
							// later logins; any unsuccessful response is reported as an email that
							// could not be found.
							mRequestInProgress = false;
							if(response.isSuccessful()) {
								Toast.makeText(EmailLoginActivity.this, String.format(getString(R.string.email_login_sent_instructions), email), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(EmailLoginActivity.this, getString(R.string.email_login_could_not_find_email), Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onNoResponse() {
							mRequestInProgress = false;
						}
					}, email);
				}
			}
		}
		
	};
	
	private DialogInterface.OnClickListener forgotPasswordCancelClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.cancel();
		}
		
	};
	
	private void requestLogIn(String emailText, String passText) {
		if(mRequestInProgress == false) {
			mRequestInProgress = true;
			
			ApiHttpManager.ResponseListener<LKAccessTokenResponse> listener = new ApiHttpManager.ResponseListener<LKAccessTokenResponse>(this) {

				@Override
				public void onDataUpdate(ApiResponse<LKAccessTokenResponse> res) {
					mRequestInProgress = false;
					
					// Success needs both a successful response and data; the token is stored
					// first, then the user's details are requested, and LkActivity only starts
					// once that second request succeeds.
					if(res.isSuccessful() && res.getData() != null) {
						ApiHttpManager.setAccessToken(res.getData().getAccessToken());
						
						CurrentUser.UserRequestListener userListener = new CurrentUser.UserRequestListener() {
							
							public void onRequestComplete(boolean successful) {
								if(successful) {
									LkEvents.log("Sign in", "Email", LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);
									LkActivity.start(EmailLoginActivity.this);
									hideKeyboard();
									EmailLoginActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								} else {
									// Unable to retrieve user's info.
									ApiHttpManager.setAccessToken(null);
									// The token and the current user are both cleared, so none is
									// left set after a failed profile load.
									CurrentUser.set(null, true);
									Toast.makeText(EmailLoginActivity.this, getString(R.string.email_login_error_unable_to_login), Toast.LENGTH_LONG).show();
								}
								
								// Hides the loader again once the user request completes, whatever
								// its outcome.
								mEmailLoader.setVisibility(View.INVISIBLE);
							}
						};
						
						CurrentUser.request(userListener);
						
					} else if(res.isSuccessful() == false && res.getHttpEx() != null && res.getHttpEx().getStatusCode() == 400) {
						// Only an HTTP 400 response is reported as incorrect credentials; other
						// failures end without a message.
						Toast alert = Toast.makeText(EmailLoginActivity.this, getString(R.string.email_login_incorrect_login), Toast.LENGTH_LONG);
						alert.show();
					}
					
					// Runs on every onDataUpdate path, including the successful one right after
					// the user request has been issued.
					setLoadingIndicator(false);
				}

				@Override
				public void onNoResponse() {
					// With no response at all, the flag and loader are reset and no message is
					// shown.
					mRequestInProgress = false;
					setLoadingIndicator(false);
				}
			};
			
			// All outcome handling happens in the listener's callbacks; this call only sends the
			// request.
			AccountController.requestEmailLogin(emailText, passText, listener);
		}
	}
}
