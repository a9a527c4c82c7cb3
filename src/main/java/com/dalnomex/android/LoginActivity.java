package com.dalnomex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.AccountController;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.LKAccessTokenResponse;

import java.io.IOException;
import java.net.MalformedURLException;

import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Entry screen for signing in or signing up with Facebook, Twitter or email. It registers its own
 * finish receiver instead of the superclass's, so a completed sign-up elsewhere closes it.
 */
public class LoginActivity extends Activity {
	/**
	 * This is an optional intent extra for LoginActivity.class that indicates this user is a new user.
	 */
	public static final String EXTRA_IS_NEW_USER = "isNewUser";

	// Request codes for launching activities (look for these in the onActivityResult method).
	private static final int TWITTER_AUTH = 1337;

	// Broadcasters
	private BroadcastReceiver mFinishReceiver;

	// IO
	private Facebook mFacebook;
	/**
	 * Created lazily by getTwitter() and dropped by clearTwitter() before each Twitter attempt.
	 * The instance that issued the request token must also be the one that trades the verifier for
	 * the access token.
	 */
	private Twitter mTwitter;

	// Buttons
	private RelativeLayout mFacebookButton;
	private RelativeLayout mTwitterButton;
	private RelativeLayout mEmailButton;
	private TextView mFacebookButtonLabel;
	private TextView mTwitterButtonLabel;
	private TextView mLoginTextLabel;
	private ProgressBar mFacebookLoader;
	private ProgressBar mTwitterLoader;

	// Layout
	private LinearLayout mLayout;
	private ImageView mLogoImage;
	private FrameLayout mButtonsLayout;

	// State
	private final String TAG = "Login";
	/**
	 * Written on a background thread by FacebookLoginTask and read later in the server response
	 * listener. It stays null if the "me" request fails, and then no profile image URL is
	 * attached.
	 */
	private String mFacebookUserId = null;
	/**
	 * Android delivers onActivityResult before onResume. This flag lets onResume skip resetting
	 * the loaders once, so a result that is still being handled keeps its indicator shown.
	 */
	private boolean mHandlingResult = false;
	/**
	 * Chooses the prompt text and whether the email button opens sign-up or email login.
	 */
	private boolean mNewUser = false;

	/**
	 * Creates a new Intent to start the LoginActivity. This should be the preferred method for starting the
	 * LoginActivity.
	 * @param context Context of the Activity making this call
	 * @param isNewUser Indicates this user is a new SIGN-UP user (a.k.a. they are NOT returning to the app)
	 */
	public static void start(Context context, boolean isNewUser) {
		// Use this instead of a bare Intent. Without the extra, onCreate treats the user as new.
		context.startActivity(new Intent(context, LoginActivity.class).putExtra(EXTRA_IS_NEW_USER, isNewUser));
	}

	/**
	 * requestWindowFeature runs before initializeMainUI calls setContentView, because window
	 * features can't be requested once content is set. mNewUser is read before the UI is built
	 * because the label depends on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("LoginActivity", "Init.", LkEvents.BREADCRUMB);

		// Remove the title bar from the window
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);

		// Stop the superclass from registering its finish broadcast receiver
		super.useFinishReceiver(false);

		// Call the superclass's onCreate event
		super.onCreate(savedInstanceState);

		// Read in the intent extras to figure out if we're a new user (or not)
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// Defaults to true, so a launch without the extra shows the sign-up wording and flow.
			mNewUser = startIntent.getBooleanExtra(EXTRA_IS_NEW_USER, true);
		}

		// Track LK running
		LkApplication.setIsLKActivityRunning(false);

		// Initialize our main screen UI
		initializeMainUI();

		// Register broadcast on the FINISH_SIGNUP to destroy this activity when the user has signed up successfully.
		IntentFilter filter = new IntentFilter();
		// This action string has to match the one broadcast when sign-up finishes, or this
		// activity stays on the back stack.
		filter.addAction("com.android.dalnomex.FINISH_SIGNUP");
		mFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mFinishReceiver, filter);
	}

	@Override
	public void onResume() {
		LkEvents.log("LoginActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();

		// Ensure butttons are enabled
		if (!mHandlingResult) {
			setFacebookLoadingIndicator(false);
			setTwitterLoadingIndicator(false);
		}
		// The flag covers only the first onResume after a result.
		mHandlingResult = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mHandlingResult = true;

		// Facebook or Twitter?
		if (requestCode == TWITTER_AUTH) {
			// The "oauthVerifier" key has to match what the Twitter web view puts in its result. A
			// missing verifier is handled as a cancelled login.
			if (data != null && data.getExtras() != null && data.getExtras().get("oauthVerifier") != null) {
				String oauthVerifier = (String)data.getExtras().get("oauthVerifier");
				new TwitterConnectTask().execute(oauthVerifier);
			} else {
				setTwitterLoadingIndicator(false);
			}
		} else {
			// Every other request code goes to the Facebook SDK, which completes its authorize
			// flow from here.
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// When this callback is delivered, the activity is not recreated, so the layout is
		// re-oriented by hand.
		setLayoutByOrientation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Analytics exceptions are swallowed so they can't interrupt the lifecycle.
			FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
		} catch (Exception x) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception x) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reverse of the right-to-left slide used when moving forward.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}


	/** ------ Private Methods ------ **/

	/**
	 * Initializes the main UI by setting the view, registering buttons, and adjusting the layout.
	 */
	private void initializeMainUI() {
		setContentView(R.layout.activity_login);

		// Initialize UI
		mLayout = (LinearLayout)findViewById(R.id.login_layout);
		mLogoImage = (ImageView)findViewById(R.id.login_spire_image);
		mButtonsLayout = (FrameLayout)findViewById(R.id.login_buttons_layout);
		// Needs mLayout, mLogoImage and mButtonsLayout, so it must stay after those lookups.
		setLayoutByOrientation();

		// Buttons
		mFacebookButton = (RelativeLayout)findViewById(R.id.login_facebook_button_layout);
		mTwitterButton = (RelativeLayout)findViewById(R.id.login_twitter_button_layout);
		mEmailButton = (RelativeLayout)findViewById(R.id.login_email_button_layout);
		mFacebookButtonLabel = (TextView)findViewById(R.id.login_facebook_button_label);
		mTwitterButtonLabel = (TextView)findViewById(R.id.login_twitter_button_label);
		mFacebookLoader = (ProgressBar)findViewById(R.id.login_facebook_button_loader);
		mTwitterLoader = (ProgressBar)findViewById(R.id.login_twitter_button_loader);
		mLoginTextLabel = (TextView)findViewById(R.id.login_get_started_label);

		// Initialize member vars
		mFacebook = new Facebook(LkEnv.get().FACEBOOK_APP_ID);

		// Fix labels
		if (mNewUser) {
			mLoginTextLabel.setText(getString(R.string.login_get_started_with));
		} else {
			mLoginTextLabel.setText(getString(R.string.login_sign_in_with));
		}

		// Add listeners to our buttons
		mFacebookButton.setOnClickListener(getFacebookLoginListener());
		mTwitterButton.setOnClickListener(getTwitterLoginListener());
		mEmailButton.setOnClickListener(getEmailLoginListener());
	}

	/**
	 * Reorients the main layout based on the current orientation.
	 */
	private void setLayoutByOrientation() {
		// Determine the orientation
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// Adjust the layout for the current orientation
		LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
		LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams)mButtonsLayout.getLayoutParams();
		// The size along the layout's axis is set to 0 so that layout_weight divides the space.
		// The other axis wraps its content.
		if (isPortrait) {
			//// Flip layout to vertical
			mLayout.setOrientation(LinearLayout.VERTICAL);

			// Change layout properties of logo image (weight goes to height)
			logoParams.height = 0;
			logoParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;

			// Change layout properties of buttons (weight goes to height)
			buttonLayoutParams.height = 0;
			buttonLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			buttonLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		} else {
			//// Flip layout to horizontal
			mLayout.setOrientation(LinearLayout.HORIZONTAL);

			// Change layout properties of logo image (weight goes to width)
			logoParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			logoParams.width = 0;

			// Change layout properties of buttons (weight goes to width)
			buttonLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			buttonLayoutParams.width = 0;
			buttonLayoutParams.gravity = Gravity.CENTER;
		}
	}

	/**
	 * Creates & displays a toast message with the given message.
	 * @param msg The message that will be displayed
	 */
	private void makeToast(String msg) {
		Toast tst = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		// Centered so the message isn't hidden behind the bottom-mounted buttons.
		tst.setGravity(Gravity.CENTER, 0, 0);
		tst.show();

		// log that we're showing a toast
		try {
			// Logging failures are ignored so the toast path can't throw.
			LkEvents.log("LoginActivity", "Showing toast '" + msg + "'", LkEvents.BREADCRUMB);
		} catch (Exception x) {
			// noop -- this is just for logging
		}
	}

	/**
	 * Sets the enabled flag of all of the auth buttons to the given boolean value.
	 * @param enabled Value to use as the button's enabled flag
	 */
	private void setButtonsEnabled(boolean enabled) {
		mFacebookButton.setEnabled(enabled);
		mTwitterButton.setEnabled(enabled);
		mEmailButton.setEnabled(enabled);
	}

	/**
	 * Sends user to the SignUpActivity.
	 * @param newUser Pre-populated user with proper data
	 */
	private void signupNewUser(User newUser) {
		SignUpActivity.start(this, newUser.toJson());
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Shows and hides related facebook loading indicators
	 * @param isLoading Boolean flag to show/hide relevant loading indicators
	 */
	private void setFacebookLoadingIndicator(boolean isLoading) {
		// Loading disables all three buttons so only one login flow runs at a time. Clearing
		// either indicator re-enables all of them.
		if (mFacebookLoader != null) {
			setButtonsEnabled(!isLoading);

			if (isLoading) {
				mFacebookButtonLabel.setVisibility(View.INVISIBLE);
				mFacebookLoader.setVisibility(View.VISIBLE);
			} else {
				setButtonsEnabled(true);
				mFacebookButtonLabel.setVisibility(View.VISIBLE);
				mFacebookLoader.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows and hides related Twitter loading indicators.
	 * @param isLoading Boolean flag to show/hide relevant loading indicators
	 */
	private void setTwitterLoadingIndicator(boolean isLoading) {
		if (mTwitterLoader != null) {
			setButtonsEnabled(!isLoading);

			if (isLoading) {
				mTwitterButtonLabel.setVisibility(View.INVISIBLE);
				mTwitterLoader.setVisibility(View.VISIBLE);
			} else {
				setButtonsEnabled(true);
				mTwitterButtonLabel.setVisibility(View.VISIBLE);
				mTwitterLoader.setVisibility(View.GONE);
			}
		}
	}


	/**  ------ Listeners  ------ **/

	/**
	 * Returns a listener for the email login button. Starts the SignUpActivity for new users, otherwise the
	 * EmailLoginActivity.
	 */
	private View.OnClickListener getEmailLoginListener() {
		return new View.OnClickListener() { // Launch email login/sign up activity
			@Override
			public void onClick(View v) {
				// If no connection, no login
				if (!ApiHttpManager.isConnectionAvailable()) {
					makeToast(getString(R.string.generic_no_internet));
				} else if (mNewUser) {
					// A null user opens an empty sign-up form. signupNewUser passes a prefilled
					// one.
					SignUpActivity.start(LoginActivity.this, null);
				} else {
					EmailLoginActivity.start(LoginActivity.this);
				}
			}
		};
	}

	/**
	 * Returns a listener for Facebook logging in. Attempts to login to Facebook and send the auth token to LK servers.
	 * If this is a new user, we send them to the SignUpActivity with the Facebook profile data.
	 */
	private View.OnClickListener getFacebookLoginListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no connection, no login
				if (!ApiHttpManager.isConnectionAvailable()) {
					makeToast(getString(R.string.generic_no_internet));
				} else {
					// Display loading indicator
					setFacebookLoadingIndicator(true);
					// The buttons stay disabled until one of the four DialogListener callbacks or
					// the server response resets the indicator.
					LkEvents.log("LoginActivity", "Logging in with Facebook.", LkEvents.BREADCRUMB);

					// Login to Facebook and get the auth token.
					mFacebook.authorize(LoginActivity.this, LkEnv.get().FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {
						@Override
						public void onComplete(Bundle values) {
							LkEvents.log("LoginActivity", "Logging in with Facebook successful. Now contacting LK servers with access token.", LkEvents.BREADCRUMB);
							// Captured as final so the task's onPostExecute can send it after the
							// background fetch.
							final String fbAccessToken = mFacebook.getAccessToken();

							// Create the listener for when LK servers respond to our facebook token
							final ApiHttpManager.ResponseListener<LKAccessTokenResponse> fbListener = new ApiHttpManager.ResponseListener<LKAccessTokenResponse>(LoginActivity.this) {
								@Override
								public void onDataUpdate(ApiResponse<LKAccessTokenResponse> res) {
									// An access token means an existing account. A newUser means
									// sign-up with the Facebook data prefilled.
									if (res.isSuccessful() && res.getData() != null) {
										// If we received an access token, then this facebook user is a current LK user
										if (res.getData().getAccessToken() != null) {
											// Store our access token
											ApiHttpManager.setAccessToken(res.getData().getAccessToken());

											// create and initialize current user
											CurrentUser.UserRequestListener userListener = new CurrentUser.UserRequestListener() {
												@Override
												public void onRequestComplete(boolean successful) {
													if (successful) {
														LkEvents.log("Sign in", "Facebook", LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);

														// Start LkActivity
														callLKActivityIntent();

														// Slide transition
														overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
													} else {
														// Not successful: extremely bad if this happened
														// Clear access token and kill any current user set
														ApiHttpManager.setAccessToken(null);
														// Drops the stored token and any current user so a
														// half-initialized session isn't left behind.
														CurrentUser.set(null, true);

														setFacebookLoadingIndicator(false);
														makeToast(getString(R.string.login_error_facebook_login_fail));
													}
												}
											};

											// Request the user
											CurrentUser.request(userListener);
										}
										// This is a new user, send the returned user to the signup activity
										else if (res.getData().getNewUser() != null) {
											// If we have the facebook user's ID, adjust the User model to have the URL for the
											// profile picture (this will auto-download it)
											if (mFacebookUserId != null) {
												res.getData().getNewUser().setProfileImageUrl("http://graph.facebook.com/" + mFacebookUserId + "/picture?type=large");
											}

											LkEvents.log("LoginActivity", "No user matches FB account. Sending Facebook data to SignUpActivity.", LkEvents.BREADCRUMB);
											signupNewUser(res.getData().getNewUser());
										}
									} else {
										// failure, nothing that needs done to the ui but re-enable the button
										// and show an approriate toast
										setFacebookLoadingIndicator(false);
										makeToast(getString(R.string.login_error_facebook_login_fail));
									}
								}
							};

							// call LK servers with this facebook token
							// FB request uses networking and we need to call it on a different thread
							class FacebookLoginTask extends AsyncTask<Void, Void, Void> {
								/**
								 * Fetching "me" is a network call, so it runs off the UI thread.
								 * Any failure is only printed, and the server login still goes
								 * ahead in onPostExecute.
								 */
								@Override
								protected Void doInBackground(Void... voids) {
									try {
										// request "me"
										JSONObject me = new JSONObject(mFacebook.request("me"));

										// pull out user id
										mFacebookUserId = me.getString("id");
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}

									return null;
								}

								@Override
								protected void onPostExecute(Void nothing) {
									// Runs on the UI thread after the id fetch, so the listener
									// sees mFacebookUserId when it is available.
									AccountController.requestFacebookLogin(fbAccessToken, fbListener);
								}
							}

							new FacebookLoginTask().execute();
						}

						@Override
						public void onFacebookError(FacebookError e) {
							// Display error alert, log error, and re-enable facebook login button
							makeToast(getString(R.string.login_error_facebook_login_fail));
							try {
								LkLog.e(TAG, "Facebook Error: " + e.getMessage(), e);
								LkEvents.log("LoginActivity", "Facebook Error: " + e.getMessage(), LkEvents.BREADCRUMB);
							} catch (Exception x) {
								// noop - this is just logging
							}

							setFacebookLoadingIndicator(false);
						}

						@Override
						public void onError(DialogError e) {
							// Display error alert, log error, and re-enable facebook login button
							makeToast(getString(R.string.login_error_facebook_login_fail));
							try {
								LkLog.e(TAG, "Facebook Dialog Error: " + e.getMessage(), e);
								LkEvents.log("LoginActivity", "Facebook DialogError: " + e.getMessage(), LkEvents.BREADCRUMB);
							} catch (Exception x) {
								// noop - logging
							}

							setFacebookLoadingIndicator(false);
						}

						@Override
						public void onCancel() {
							// They press the BACK button, so we just need to enable the button again
							setFacebookLoadingIndicator(false);
						}
					});
				}
			}
		};
	}

	/**
	 * Returns a singleton instance of Twitter. If one already exists, it is returned. Otherwise one is created and
	 * returned.
	 * @return Singleton instance of twitter
	 */
	private Twitter getTwitter() {
		// Called from AsyncTask background threads. clearTwitter() runs on the UI thread only
		// before a new RequestTokenTask starts.
		if (mTwitter == null) {
			mTwitter = new TwitterFactory().getInstance();
		}
		return mTwitter;
	}

	/**
	 * Sets the Twitter instance to null, forcing getTwitter() to create a new object. This method should usually be
	 * called before a new round of Twitter authorization takes place
	 */
	private void clearTwitter() {
		mTwitter = null;
	}

	/**
	 * Returns a Listener for Twitter login button interaction. Attempts to login to Twitter and send the auth token to
	 * LK servers. If this is a new user, we send them to the SignUpActivity with the Twitter profile data.
	 */
	private View.OnClickListener getTwitterLoginListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no connection, no login
				if (!ApiHttpManager.isConnectionAvailable()) {
					makeToast(getString(R.string.generic_no_internet));
				} else {
					// Display loading indicator
					LkEvents.log("LoginActivity", "Logging in with Twitter.", LkEvents.BREADCRUMB);
					setTwitterLoadingIndicator(true);
					// Starting from a fresh instance lets RequestTokenTask set the consumer key
					// again, because twitter4j refuses a second setOAuthConsumer on one instance.
					clearTwitter();

					// Start twitter authorization process
					new RequestTokenTask().execute();
				}
			}
		};
	}

	/**
	 * Attempts to send the Twitter authorization info to LK for authentication/identification. If the user exists, the
	 * current user token is retrieved and stored. If the user does not exists, the SignUpActivity with prepopulated
	 * Twitter profile information is started.
	 * @param token        OAuth token
	 * @param tokenSecret  OAuth secret token
	 * @param profileImageUrl Used to pre-load the user's profile image from Twitter (may be null)
	 */
	private void loginWithTwitter(final String token, final String tokenSecret, final String profileImageUrl) {
		AccountController.requestTwitterLogin(token, tokenSecret, new ApiHttpManager.ResponseListener<LKAccessTokenResponse>(LoginActivity.this) {
			@Override
			public void onDataUpdate(ApiResponse<LKAccessTokenResponse> res) {
				if (res.isSuccessful() && res.getData() != null) {
					// This Twitter user has been found on LK servers, log them in!
					if (res.getData().getAccessToken() != null) {
						// Store our access token
						ApiHttpManager.setAccessToken(res.getData().getAccessToken());

						// Create and initialize current user
						CurrentUser.UserRequestListener userListener = new CurrentUser.UserRequestListener() {
							@Override
							public void onRequestComplete(boolean successful) {
								if (successful) {
									LkEvents.log("Sign in", "Twitter", LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);

									// Start LkActivity
									callLKActivityIntent();

									// Slide transition
									overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								} else {
									// Not successful: extremely bad if this happened
									// Clear access token and kill any current user set
									ApiHttpManager.setAccessToken(null);
									CurrentUser.set(null, true);

									// We received an access token, this IS the correct user but we had problems
									// initializing them
									LkEvents.log("LoginActivity", "Failed to sign in to LK servers with Twitter token.", LkEvents.BREADCRUMB);
									setTwitterLoadingIndicator(false);
									makeToast(getString(R.string.login_error_twitter_login_fail));

								}
							}
						};
						// Request the user
						CurrentUser.request(userListener);
					}
					// This twitter account is not an existing LK user, start SignUpActivity with user prepopulated
					else if (res.getData().getNewUser() != null) {
						// profileImageUrl may be null when the Twitter profile lookup returned
						// none.
						res.getData().getNewUser().setProfileImageUrl(profileImageUrl);
						signupNewUser(res.getData().getNewUser());
						LkEvents.log("LoginActivity", "No user matches Twitter token. Sending Twitter data to SignUpActivity.", LkEvents.BREADCRUMB);
					}
				} else {
					setTwitterLoadingIndicator(false);
					makeToast(getString(R.string.login_error_twitter_login_fail));
					LkEvents.log("LoginActivity", "Initial call with Twitter data to LK servers failed.", LkEvents.BREADCRUMB);
				}
			}
		});
	}

	/**
	 * Starts LkActivity and finishes this Activity.
	 */
	private void callLKActivityIntent() {
		// transition to lk activity
		LkEvents.log("LoginActivity", "Transitioning to LKActivity. Bon voyage!", LkEvents.BREADCRUMB);
		LkActivity.start(this);
		// Finished so that Back from LkActivity doesn't return to the login screen.
		finish();
	}


	/**  ------ Twitter Utilities ------ **/

	private class TwitterConnectResult {
		/**
		 * Carries both values from the background thread to onPostExecute.
		 */
		public AccessToken accessToken;
		public String profileImageUrl;

		public TwitterConnectResult(AccessToken aToken, String profileImageUrl) {
			accessToken = aToken;
			this.profileImageUrl = profileImageUrl;
		}
	}

	/**
	 * Contacts Twitter to get an OAuth AccessToken and user data.
	 * @return TwitterConnectResult with an OAuth AccessToken and Twitter User data
	 */
	private class TwitterConnectTask extends AsyncTask<String, Void, TwitterConnectResult> {
		@Override
		protected TwitterConnectResult doInBackground(String... oauthVerifier) {
			TwitterConnectResult result = null;
			try {
				AccessToken accessToken = getTwitter().getOAuthAccessToken(oauthVerifier[0]);
				String profileImageUrl = getTwitter().showUser(getTwitter().getId()).getOriginalProfileImageURL();
				result = new TwitterConnectResult(accessToken, profileImageUrl);
			} catch (TwitterException te) {
				te.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(TwitterConnectResult result) {
			// A null result or a missing token ends the attempt and re-enables the buttons.
			if (result != null && result.accessToken != null) {
				LkEvents.log("LoginActivity", "Successfully received Twitter access token. Contacting LK servers.", LkEvents.BREADCRUMB);
				loginWithTwitter(result.accessToken.getToken(), result.accessToken.getTokenSecret(), result.profileImageUrl);
			} else {
				makeToast(getString(R.string.login_error_twitter_login_fail));
				LkEvents.log("LoginActivity", "Unable to get access token from Twitter.", LkEvents.BREADCRUMB);
				setTwitterLoadingIndicator(false);
			}
		}
	}

	/**
	 * Contacts Twitter to get a OAuth RequestToken.
	 * @return RequestToken that is either null (bad) or a valid request token
	 */
	private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
		@Override
		protected RequestToken doInBackground(Void... nothing) {
			RequestToken oAuthRequestToken;
			// getTwitter() is called first so mTwitter is non-null on the next use.
			getTwitter().setOAuthConsumer(LkEnv.get().TWITTER_CONSUMER_KEY, LkEnv.get().TWITTER_CONSUMER_SECRET);
			try {
				oAuthRequestToken = mTwitter.getOAuthRequestToken(LkEnv.get().TWITTER_CALLBACK_URL);
			} catch (TwitterException te) {
				// return null to signal that an exception occurred
				te.printStackTrace();
				oAuthRequestToken = null;
			}

			return oAuthRequestToken;
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			if (requestToken != null) {
				Intent webIntent = TwitterWebviewActivity.getStartIntent(LoginActivity.this, requestToken.getAuthenticationURL());
				startActivityForResult(webIntent, TWITTER_AUTH);
				// Paired with a stationary exit so the web view slides down over this screen.
				overridePendingTransition(R.anim.in_from_top, R.anim.stationary);
				LkEvents.log("LoginActivity", "Opening Twitter WebView", LkEvents.BREADCRUMB);
			} else {
				// We have a null RequestToken, indicating that we got an exception
				makeToast(getString(R.string.login_error_twitter_login_fail));
				LkEvents.log("LoginActivity", "No Twitter request token received.", LkEvents.BREADCRUMB);
				setTwitterLoadingIndicator(false);
			}
		}
	}
}
