/*
 * Collects sign-up details, optionally prefilled from a JSON user passed as an intent extra, and
 * submits them to create an account. The Next button listener copies the form into mNewUser,
 * disables the form and calls UserController.create. On success it stores the access token,
 * requests the current user, then opens team suggestions or pin redemption depending on the invite
 * code. Server validation errors are mapped through mFieldLookup onto fields and a bulleted label.
 * A profile picture, from the media selector or downloaded for a pending user, is scaled,
 * center-cropped and shown on the camera button, and a finish-signup broadcast closes the
 * activity.
 */
package com.dalnomex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.LkError;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.LKAccessTokenResponse;
import com.dalnomex.android.lazylist.ImageLoader;
import com.dalnomex.android.views.SignupEditText;
import com.makeramen.rounded.RoundedImageView;

import java.util.Hashtable;
import java.util.Iterator;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity {
	/**
	 * Holds a JSON-serialized User; onCreate parses it with User.fromJson and prefills the form
	 * only when parsing yields a non-null user.
	 */
	public static final String EXTRA_PENDING_USER = "pendingUser";

	private RoundedImageView mCameraButton;
	private MenuRefreshItem mRefreshItem;
	private SignupEditText mFirstNameField;
	private SignupEditText mLastNameField;
	private SignupEditText mEmailField;
	private SignupEditText mUsernameField;
	private SignupEditText mPasswordField;
	private SignupEditText mInviteCodeField;
	private TextView mErrorsLabel;
	private ImageView mLogoImage;
	private MediaSelector mSelector;
	private User mNewUser;
	private Button mNextButton;
	private TextView mSignupTosLabel;
	/**
	 * Passed to MediaSelector as its image size bound.
	 */
	private final int MAX_IMAGE_DIMENSION = 400;
	/**
	 * Maps validation keys from the server to a display label and the field to mark; keys with no
	 * entry here, including any for the invite code, are skipped by processValidation.
	 */
	private Hashtable<String, FieldData> mFieldLookup;
    /**
     * Last orientation given to refreshOrientation, so onConfigurationChanged refreshes only when
     * the orientation actually flips.
     */
    private Boolean mIsScreenOrientationPortrait = true;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so the two calls stay
     * paired for each instance.
     */
    private BroadcastReceiver mFinishReceiver;

    public static void start(Context context, String pendingUser) {
        Intent intent = new Intent(context, SignUpActivity.class)
                .putExtra(SignUpActivity.EXTRA_PENDING_USER, pendingUser);
        context.startActivity(intent);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("SignUpActivity", "Init.", LkEvents.BREADCRUMB);

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_sign_up);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.sign_up_actionbar_title));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		mRefreshItem = new MenuRefreshItem();
		// A fresh user is created first so that loadPendingUser, if it runs below, can replace it
		// with the prefilled one.
		mNewUser = new User();
		mSelector = new MediaSelector(this, MAX_IMAGE_DIMENSION, getMediaSelectListener());
		mCameraButton = (RoundedImageView) findViewById(R.id.signup_camera_button_image);
		mFirstNameField = (SignupEditText) findViewById(R.id.signup_first_name_field);
		mLastNameField = (SignupEditText) findViewById(R.id.signup_last_name_field);
		mEmailField = (SignupEditText) findViewById(R.id.signup_email_field);
		mUsernameField = (SignupEditText) findViewById(R.id.signup_username_field);
		mPasswordField = (SignupEditText) findViewById(R.id.signup_password_field);
		mInviteCodeField = (SignupEditText) findViewById(R.id.signup_invite_code_field);
		mErrorsLabel = (TextView) findViewById(R.id.signup_errors_label);
		mLogoImage = (ImageView) findViewById(R.id.signup_spire_logo_bottom_image);
		mSignupTosLabel = (TextView) findViewById(R.id.signup_tos_label);
		mSignupTosLabel.setText(Html.fromHtml(getString(R.string.sign_up_tos_link)));
		mSignupTosLabel.setMovementMethod(LinkMovementMethod.getInstance());
		mSignupTosLabel.setLinkTextColor(getResources().getColor(R.color.grey_80));

		// Keys must match the names used in the server's validation object, e.g. "email" for the
		// email field.
		mFieldLookup = new Hashtable<String, FieldData>();
		mFieldLookup.put("first_name", new FieldData(getString(R.string.sign_up_first_name), mFirstNameField));
		mFieldLookup.put("last_name", new FieldData(getString(R.string.sign_up_last_name), mLastNameField));
		mFieldLookup.put("email", new FieldData(getString(R.string.sign_up_email), mEmailField));
		mFieldLookup.put("username", new FieldData(getString(R.string.sign_up_username), mUsernameField));
		mFieldLookup.put("password", new FieldData(getString(R.string.sign_up_password), mPasswordField));

        if (getIntent().hasExtra(EXTRA_PENDING_USER)) {
            String pendingUserJson = getIntent().getExtras().getString(EXTRA_PENDING_USER);
            if (pendingUserJson != null) {
                User pendingUser = User.fromJson(pendingUserJson);
                if (pendingUser != null)
                    loadPendingUser(pendingUser);
            }
        }

		mRefreshItem.setLoadingState(false);

		mCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSelector != null)
					mSelector.requestImageFromUser();
			}
		});

        // Sets the starting orientation flag and logo visibility; later changes arrive through
        // onConfigurationChanged.
        refreshOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        
        // Any broadcast with this action, sent from elsewhere in the app, finishes this activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.dalnomex.FINISH_SIGNUP");

        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        
        registerReceiver(mFinishReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Exceptions from the session calls are swallowed so a failure there cannot interrupt the
		// activity lifecycle.
		try { FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY); }
		catch (Exception e) { }
	}

	@Override
	public void onStop() {
		super.onStop();
		try { FlurryAgent.onEndSession(this); }
		catch (Exception e) { }
	}

	@Override
	public void onResume() {
		LkEvents.log("SignUpActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Forwards every result to the selector, which reports a picked image back through
		// onMediaSelect.
		mSelector.handleActivityResult(requestCode, resultCode, imageReturnedIntent);
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slide animation opposite to the one used when moving forward after a successful sign-up.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape are handled; any other orientation value leaves the flag and
        // logo as they are.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	if (mIsScreenOrientationPortrait == false)
        		refreshOrientation(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	if (mIsScreenOrientationPortrait == true)
        		refreshOrientation(false);
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mRefreshItem.initialize(menu, null);
		mRefreshItem.setLRPadding(10);
		
		// mNextButton is assigned only here, and setFormEnabled dereferences it, so the form
		// toggles rely on the menu having been created.
		MenuItem nextMenuItem = menu.add("Next");
		nextMenuItem.setActionView(R.layout.signup_next_button);
		nextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		mNextButton = (Button)nextMenuItem.getActionView().findViewById(R.id.signupNextButton);
		mNextButton.setTypeface(Utils.getRobotoRegular(this));
		mNextButton.setOnClickListener(getNextButtonListener());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
	        // Up navigation hides the keyboard before closing, so it does not stay open over the
	        // previous screen.
	        case android.R.id.home:
	        	hideKeyboard();
	            this.finish();
	            handled = true;
	            break;
    	}
		return handled;
	}

	private void hideKeyboard() {
		InputMethodManager kb = (InputMethodManager) SignUpActivity.this.getSystemService(INPUT_METHOD_SERVICE);
		// Uses the window token of the camera button, which shares the window with the form
		// fields.
		kb.hideSoftInputFromWindow(mCameraButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * The portrait argument is only stored; logo visibility depends on current screen height in
	 * dp, e.g. 1280 px at density 2.0 is 640 dp and shows the logo, while 720 px at 2.0 is 360 dp
	 * and hides it.
	 */
	private void refreshOrientation(Boolean portrait) {
		mIsScreenOrientationPortrait = portrait;
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		if (dm.heightPixels / dm.density < 400)
			mLogoImage.setVisibility(View.GONE);
		else
			mLogoImage.setVisibility(View.VISIBLE);
	}

	private View.OnClickListener getNextButtonListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				setLoadingIndicator(true);
				
				LkEvents.log("SignUpActivity", "Submitting sign-up data.", LkEvents.BREADCRUMB);

				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mNextButton.getWindowToken(),0);
				
				// Making the button briefly focusable lets it take focus away from the edited text
				// field, then it reverts to its normal touch behavior.
				mNextButton.setFocusableInTouchMode(true);
				mNextButton.requestFocus();
				mNextButton.setFocusableInTouchMode(false);

				mNewUser.setUsername(mUsernameField.getText().toString());
				mNewUser.setFirstName(mFirstNameField.getText().toString());
				mNewUser.setLastName(mLastNameField.getText().toString());
				mNewUser.setEmail(mEmailField.getText().toString());
				mNewUser.setPassword(mPasswordField.getText().toString());
				// A blank invite code becomes a null pin, but a non-blank one is stored untrimmed,
				// e.g. "  " gives null and " ab " stays " ab ".
				if (mInviteCodeField.getText() != null && mInviteCodeField.getText().toString().trim().length() > 0)
					mNewUser.setPin(mInviteCodeField.getText().toString());
				else
					mNewUser.setPin(null);

				ApiHttpManager.ResponseListener<LKAccessTokenResponse> listener = new ApiHttpManager.ResponseListener<LKAccessTokenResponse>(SignUpActivity.this) {
					@Override
					public void onDataUpdate(ApiResponse<LKAccessTokenResponse> res) {
						setLoadingIndicator(false);
						if (res.isSuccessful()) {
							// The token is stored before CurrentUser.request is issued, and both
							// steps happen only for a successful response.
							ApiHttpManager.setAccessToken(res.getData().getAccessToken());
							CurrentUser.UserRequestListener userListener = new CurrentUser.UserRequestListener() {
								@Override
								public void onRequestComplete(boolean successful) {
									if (successful) {
									    Intent intent;
									    // A missing pin leads to SuggestedTeamsActivity; otherwise
									    // the pin is handed to PinRedemptionActivity for
									    // redemption.
									    if (Utils.hasNoValue(mNewUser.getPin()))
									        intent = new Intent(SignUpActivity.this, SuggestedTeamsActivity.class);
									    else
									        intent = PinRedemptionActivity.getStartIntent(SignUpActivity.this, mNewUser.getPin());
										// CLEAR_TOP together with NEW_TASK starts the next screen
										// in a fresh task context with any copy of it above
										// cleared.
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										LkEvents.log("Signup", "Sign up successful.", LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);
										mErrorsLabel.setVisibility(View.GONE);
										startActivity(intent);
										overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
									} else {
										// If the user cannot be fetched, the stored token and
										// current user are cleared, leaving the app signed out,
										// and the form remains for a retry.
										ApiHttpManager.setAccessToken(null);
										CurrentUser.set(null, true);
										Toast.makeText(SignUpActivity.this, getString(R.string.sign_up_error_unable), Toast.LENGTH_LONG).show();
									}
								}
							};
							CurrentUser.request(userListener);
						} else if (res.getData() != null && res.getData().getError() != null) {
							LkError error = res.getData().getError();
							JSONObject queryable = error.getQueryableData();
							if (queryable != null) {
								processValidation(queryable);
							} else {
								Toast.makeText(SignUpActivity.this, getString(R.string.sign_up_error_check_info), Toast.LENGTH_LONG).show();
							}
							LkEvents.log("SignUpActivity", "Validation error on sign up.", LkEvents.BREADCRUMB);
						}
					}

					@Override
					public void onNoResponse() {
						setLoadingIndicator(false);
					}
				};
				UserController.create(mNewUser, listener);
			}
		};
	}

	/**
	 * Replacing mNewUser keeps any pending-user values that the form does not overwrite on submit;
	 * password and invite code are not prefilled.
	 */
	private void loadPendingUser(User pendingUser) {
		mNewUser = pendingUser;
		mFirstNameField.setText(mNewUser.getFirstName());
		mLastNameField.setText(mNewUser.getLastName());
		mEmailField.setText(mNewUser.getEmail());
		mUsernameField.setText(mNewUser.getUsername());
		String imageUrl = pendingUser.getProfileImageUrl();
		if (imageUrl != null && !imageUrl.isEmpty()) {
			final ImageLoader imgLoader = new ImageLoader(this);
			// Downloads the profile image off the UI thread; onPostExecute runs on the UI thread
			// and stores the bitmap on whatever mNewUser is at that time.
			class GetBitmapTask extends AsyncTask<String, Void, Bitmap> {
				@Override
				protected Bitmap doInBackground(String... webUrl) {
					// With no URL argument the task yields null, which onPostExecute ignores.
					return webUrl.length > 0 ? imgLoader.getBitmap(webUrl[0]) : null;
				}
				@Override
				protected void onPostExecute(Bitmap bitmap) {
					if (bitmap != null) {
						mNewUser.setProfileImageBitmap(bitmap);
						renderProfileImage(bitmap);
					}
				}
			}
			new GetBitmapTask().execute(imageUrl);
		}
	}

	/**
	 * Loading disables every input and shows the refresh indicator; clearing it re-enables them
	 * and hides the indicator.
	 */
	private void setLoadingIndicator(boolean isLoading) {
		setFormEnabled(!isLoading);
		if (isLoading)
			mRefreshItem.setLoadingState(true);
		else {
			setFormEnabled(true);
			mRefreshItem.setLoadingState(false);
		}
	}

	private void setFormEnabled(boolean isEnabled) {
		mNextButton.setEnabled(isEnabled);
		mFirstNameField.setEnabled(isEnabled);
		mLastNameField.setEnabled(isEnabled);
		mEmailField.setEnabled(isEnabled);
		mUsernameField.setEnabled(isEnabled);
		mPasswordField.setEnabled(isEnabled);
		mInviteCodeField.setEnabled(isEnabled);
	}

	/**
	 * Lists only the first message per known field and marks that field invalid. Fields flagged on
	 * an earlier attempt are not reset here. A JSON error leaves the label unchanged and shows a toast.
	 */
	private void processValidation(JSONObject data) {
		try {
			// Reads a structure shaped like {"error":{"validation":{"email":["is taken"]}}}, which
			// would add the line "• <email label> is taken".
			JSONObject validations = data.getJSONObject("error").getJSONObject("validation");
			Iterator<?> keys = validations.keys();
			String errors = "";
			// The label is cleared before the new list is built, so messages from an earlier
			// attempt do not carry over.
			mErrorsLabel.setText("");
			while(keys.hasNext()) {
				String key = (String)keys.next();
				FieldData fieldData = mFieldLookup.get(key);
				// Values that are not arrays and empty arrays add nothing and leave their field
				// unmarked.
				if (fieldData != null && validations.get(key) instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray)validations.get(key);
					if (jsonArray.length() > 0) {
						fieldData.field.setInvalid(true);
						errors = errors.concat(String.format("&#8226; %s %s<br/>", fieldData.name, jsonArray.get(0).toString()));
					}
				}
			}
			// The label is hidden when no known field produced a message.
			mErrorsLabel.setVisibility(errors.length() > 0 ? View.VISIBLE : View.GONE);
			mErrorsLabel.setText(Html.fromHtml(errors));
		} catch (JSONException e) {
			Toast.makeText(SignUpActivity.this, getString(R.string.sign_up_error_check_info), Toast.LENGTH_LONG).show();
		}
	}

	private MediaSelector.OnMediaSelectListener getMediaSelectListener() {
		return new MediaSelector.OnMediaSelectListener() {
			public void onStartLoading() { }
			public void onStopLoading() { }

			// A null bitmap means the selection failed; otherwise the image is shown and stored on
			// mNewUser for submission.
			public void onMediaSelect(Bitmap bitmap) {
				if (bitmap == null)
					Toast.makeText(SignUpActivity.this, getString(R.string.generic_unable_to_upload_image), Toast.LENGTH_LONG).show();
				else {
					renderProfileImage(bitmap);
					mNewUser.setProfileImageBitmap(bitmap);
				}
			}
		};
	}
	
	/**
	 * Scales the picture so its short side equals maxDim, then center-crops a maxDim square, e.g.
	 * button width 210 px with 10 dp at density 2.0 gives maxDim 190; an 800x600 picture scales to
	 * 253x190 and is cropped at x = 126 - 95 = 31.
	 */
	public void renderProfileImage(Bitmap pic) {
		if (pic != null) {
			// A picture with no width cannot be scaled, so it gets the same toast as a failed
			// selection.
			if (pic.getWidth() <= 0)
				Toast.makeText(this, getString(R.string.generic_unable_to_upload_image), Toast.LENGTH_LONG).show();
			else {
				int maxDim = mCameraButton.getWidth() - DimHelper.get().convertDPToPixels(10); // Allow margin
				float width = pic.getWidth();
				float height = pic.getHeight();
				boolean isWider = width > height;
				float longDim = isWider ? width : height;
				float shortDim = isWider ? height : width;
				int newLongDim = Math.round((float)maxDim * longDim / shortDim);
				int newHeight = isWider ? maxDim : newLongDim;
				int newWidth = isWider ? newLongDim : maxDim;
				// A failure in scaling or cropping, such as a non-positive maxDim when the button
				// has not been laid out yet, also ends in the upload-error toast.
				try {
					Bitmap scaledPic = Bitmap.createScaledBitmap(pic, newWidth, newHeight, true);
					Bitmap croppedPic = isWider ? Bitmap.createBitmap(scaledPic, newWidth / 2 - maxDim / 2, 0, maxDim, maxDim)
							: Bitmap.createBitmap(scaledPic, 0, newHeight / 2 - newWidth / 2, maxDim, maxDim);
					// The square is rounded with radius 4 before display; mNewUser keeps the
					// uncropped bitmap.
					Bitmap roundedSquarePic = Utils.getRoundedCornerBitmap(croppedPic, 4);
					mCameraButton.setImageBitmap(roundedSquarePic);
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.generic_unable_to_upload_image), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Pairs a field's display label, used in error messages, with the view marked invalid.
	 */
	private class FieldData {
		public String name;
		public SignupEditText field;
		public FieldData(String name, SignupEditText field) {
			this.name = name;
			this.field = field;
		}
	}
}
