/*
 * Shows the current user's settings screen: a profile summary, moderator and admin sections, a
 * grid of notification preferences, Facebook and Twitter account linking, and a password change
 * form. onCreate binds the views and renders from the cached current user. It then registers an
 * Observer that re-renders the profile and connect states when that user object notifies. Last, it
 * fetches preferences from the API. A preference toggle flips one field in the shared mPreferences
 * object and sends the whole preferences object to the server; the reply replaces mPreferences and
 * rebuilds the notification rows. Facebook linking finishes through the SDK callback. Twitter
 * linking runs two AsyncTasks around a webview activity whose result comes back through
 * onActivityResult. Whether an account is linked is always derived from the user's
 * sharing-provider list.
 */
package com.dalnomex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiHttpManager.ResponseListener;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.AccountController;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.SharingProvider;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.UserBase;
import com.dalnomex.android.api.models.requests.LKAccessTokenRequest;
import com.dalnomex.android.api.models.responses.EmptyResponse;
import com.dalnomex.android.api.models.responses.LKAccessTokenResponse;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.lazylist.ImageLoadable;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Implements LoadingIndicator by driving the action-bar refresh item. Most API calls in this class
 * start it just before the request and stop it inside their response listener.
 */
public class SettingsActivity extends Activity implements LoadingIndicator{
  private MenuRefreshItem mRefreshItem;
  /**
   * Request code for the Twitter webview. onActivityResult uses it to tell the Twitter result
   * apart; every other request code is handed to the Facebook SDK.
   */
  private static final int TWITTER_AUTH = 1337;
  /**
   * Kept in a field so onDestroy can remove this exact instance from the current user. Otherwise
   * the user object would keep a reference to the destroyed activity and keep calling its render
   * methods.
   */
  private Observer mRenderObserver;
  private ImageView mProfileImageImage;
  private TextView mProfileNameLabel;
  private Button mProfileEditButton;
  private TextView mIncidentsCountLabel;
  private RelativeLayout mIncidentsLayout;
  private RelativeLayout mDevOptionsLayout;
  private RelativeLayout mSuggestionsLayout;
  private RelativeLayout mOffensesLayout;
  private LinearLayout mModerationLayout;
  private LinearLayout mAdminLayout;
  private LinearLayout mNotificationsLayout;
  private Button mFacebookConnectButton;
  private ImageView mFacebookConnectImage;
  private Button mTwitterConnectButton;
  private ImageView mTwitterConnectImage;
  private EditText mNewPasswordField;
  private EditText mConfirmPasswordField;
  private Button   mChangePasswordButton;
  /**
   * Local working copy of the notification preferences. It is seeded from the cached user and may
   * be null, in which case no notification rows are drawn. Later it is only ever replaced by a
   * non-null value from a successful preferences response.
   */
  private UserBase.Preferences mPreferences;
  /**
   * The same instance that starts authorize in connectToFacebook must receive authorizeCallback in
   * onActivityResult, so it lives for the whole activity.
   */
  private Facebook mFacebook;
  /**
   * Created lazily by getTwitter and cleared before each connect attempt. Both OAuth steps must
   * run on one instance, because the verifier-only access token call uses the request token that
   * the same instance obtained.
   */
  private Twitter mTwitter;

  /**
   * Convenience launcher, so callers don't have to build the intent themselves.
   */
  public static void start(Context caller) {
    caller.startActivity(new Intent(caller, SettingsActivity.class));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LkEvents.log("SettingsActivity", "Init.", LkEvents.BREADCRUMB);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.settings_actionbar_title));

    mRefreshItem = new MenuRefreshItem();
    // Preferences come from the cached user so rows can show at once, before requestPreferences
    // returns fresher values.
    mPreferences = CurrentUser.get(true).getPreferences();
    mFacebook = new Facebook(LkEnv.get().FACEBOOK_APP_ID);

    // Must run after setContentView and before render, since every render method dereferences the
    // view fields set here.
    initViews(getLayoutInflater());

    render();

    // Observe the current user and make sure the profile section etc. are rendered when the user
    // changes.
    mRenderObserver = new Observer() {
      @Override
      public void update(Observable observable, Object o) {
        renderProfileSection();
        renderFacebookConnectedState();
        renderTwitterConnectedState();
      }
    };
    // Registered after the first render, so the observer only handles later user changes;
    // onDestroy removes it again.
    CurrentUser.get(true).addObserver(mRenderObserver);

    // Runs last. Its listener rebuilds only the notification section once the server answers.
    requestPreferences();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Analytics failures are swallowed so they can never stop the activity from starting or
    // stopping.
    try {
      FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
    } catch (Exception e) {}
  }

  @Override
  public void onStop() {
    super.onStop();
    try {
      FlurryAgent.onEndSession(this);
    } catch (Exception e) {}
  }

  @Override
  public void onDestroy() {
    // get(false) can return null, as this check shows, so the removal is skipped when there is no
    // current user left.
    if (CurrentUser.get(false) != null) CurrentUser.get(false).deleteObserver(mRenderObserver);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    LkEvents.log("SettingsActivity", "Resumed.", LkEvents.BREADCRUMB);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // Only the Up/home item is handled, by closing the screen. Any other item returns false
    // without calling super.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        handled = true;
        break;
    }
    return handled;
  }

  /**
   * Process the response from the OAuth Activity (Used only for Twitter Auth)
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // The Twitter webview is expected to return an intent carrying an "oauthVerifier" extra. A
    // null intent or a missing extra, for example when the user leaves the webview, shows an error
    // and re-enables the Twitter button.
    if (requestCode == TWITTER_AUTH) {
      String oauthVerifierKey = "oauthVerifier";
      if (intent != null && intent.getExtras() != null && intent.getExtras().get(oauthVerifierKey) != null) {
        String verifier = (String) intent.getExtras().get(oauthVerifierKey);
        // The verifier is exchanged for an access token off the main thread, because twitter4j
        // performs network I/O.
        new TwitterConnectTask().execute(verifier);
      } else {
        makeToast(getResources().getString(R.string.settings_error));
        stopTwitterLoadingIndicator();
      }
    } else {
      // Finishes the Facebook authorize flow started in connectToFacebook; the SDK then calls the
      // DialogListener given there.
      mFacebook.authorizeCallback(requestCode, resultCode, intent);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    mRefreshItem.initialize(menu, null);
    mRefreshItem.setLRPadding(7);
    return true;
  }

  @Override
  public void startLoadingIndicator() {
    mRefreshItem.setLoadingState(true);
  }

  @Override
  public void stopLoadingIndicator() {
    mRefreshItem.setLoadingState(false);
  }

  //
  // Private methods
  //

  // Init methods

  private void initViews(LayoutInflater inflater) {
    // Binds every widget field by id from the layout set in onCreate. It only looks views up and
    // attaches no listeners; the render methods do that.
    mProfileImageImage = (ImageView) findViewById(R.id.settings_profile_image);
    mProfileNameLabel = (TextView) findViewById(R.id.settings_profile_name_label);
    mProfileEditButton = (Button) findViewById(R.id.settings_profile_edit_button);
    mIncidentsCountLabel = (TextView) findViewById(R.id.settings_incidents_count_label);
    mIncidentsLayout = (RelativeLayout) findViewById(R.id.settings_incidents_layout);
    mDevOptionsLayout = (RelativeLayout) findViewById(R.id.settings_dev_options_layout);
    mSuggestionsLayout = (RelativeLayout) findViewById(R.id.settings_suggestions_layout);
    mOffensesLayout = (RelativeLayout) findViewById(R.id.settings_offenses_layout);
    mModerationLayout = (LinearLayout) findViewById(R.id.settings_moderation_layout);
    mAdminLayout = (LinearLayout) findViewById(R.id.settings_admin_layout);
    mNotificationsLayout = (LinearLayout) findViewById(R.id.settings_notifications_layout);
    mFacebookConnectButton = (Button) findViewById(R.id.settings_facebook_connect_button);
    mTwitterConnectButton = (Button) findViewById(R.id.settings_twitter_connect_button);
    mFacebookConnectImage = (ImageView) findViewById(R.id.settings_facebook_connectIcon_image);
    mTwitterConnectImage = (ImageView) findViewById(R.id.settings_twitter_connectIcon_image);
    mNewPasswordField = (EditText) findViewById(R.id.settings_password_field);
    mConfirmPasswordField = (EditText) findViewById(R.id.settings_password_confirm_field);
    mChangePasswordButton = (Button) findViewById(R.id.settings_change_password_button);
  }

  // Render methods

  // Re-renders all user-visible data in the activity
  public void render() {
    renderProfileSection();
    renderModerationSection();
    renderAdminSection();
    renderNotificationsSection();
    renderConnectButtons();
    renderPasswordSection();
  }

  // Refreshes all user-visible data in the activity
  public void refresh() {
    // Fires two API requests, then renders at once from cached data; each response re-renders its
    // own part when it arrives.
    requestPreferences();
    refreshCurrentUser();
    render();
  }

  private void renderProfileSection() {
    // Reads the cached current user; nothing here waits for the network except the image loader.
    User me = CurrentUser.get(true);

    // Profile image (small size)
    LkImageLoader.get().displayImageLoadable(new ImageLoadable(me.getProfileImage().getSmallUrl(), mProfileImageImage));

    // Name
    mProfileNameLabel.setText(me.getFullName());

    // Edit Button click listener
    mProfileEditButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        EditProfileActivity.start(SettingsActivity.this);
      }
    });
  }

  private void renderModerationSection() {
    User me = CurrentUser.get(true);
    // The moderation layout and its click handler exist only for moderators; for everyone else the
    // layout is GONE and takes no space.
    if (me.isModerator()) {
      mModerationLayout.setVisibility(View.VISIBLE);
      mOffensesLayout.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View view) {
	  OffensesActivity.start(CONTEXT, OffensesActivity.ListType.SELF, -1);
        }
      });
    } else {
      mModerationLayout.setVisibility(View.GONE);
    }
  }

  private void renderAdminSection() {
    User me = CurrentUser.get(true);

    // Only team members see the admin layout with the developer-options and suggested-teams
    // entries; for everyone else it is GONE.
    if (me.isLkTeamMember() || "production".equals("staging")) {
      mAdminLayout.setVisibility(View.VISIBLE);

      // Add click listener to dev options layout
      mDevOptionsLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          DeveloperOptionsActivity.start(SettingsActivity.this);
        }
      });

      // Add click listener to suggested team layout
      mSuggestionsLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SuggestedTeamsActivity.start(SettingsActivity.this);
        }
      });
    } else {
      mAdminLayout.setVisibility(View.GONE);
    }
  }

  private void renderNotificationsSection() {
    // Rows are rebuilt from scratch each time, so clearing first keeps repeated calls from
    // stacking duplicates. If mPreferences is null, the section stays empty until getPrefsListener
    // supplies preferences.
    mNotificationsLayout.removeAllViews();
    if(mPreferences != null) {
      // The second argument is the row key that becomes the icon's tag. It must match a branch in
      // getPushClickListener or getEmailClickListener, compared case-insensitively. For example,
      // the "High Fives" tag reaches the push branch that toggles getPushHighFives. A selected
      // flag passed for a channel marked unsupported is never read, because that icon is hidden.
      renderNotificationItem(
          getResources().getString(R.string.settings_points),
          "Points",
          true,  //push
          false, //email
          mPreferences.getPushRewards(),
          false);
      renderNotificationItem(
          getResources().getString(R.string.settings_high_fives),
          "High Fives",
          true,  //push
          false, //email
          mPreferences.getPushHighFives(),
          false);
      renderNotificationItem(
          getResources().getString(R.string.settings_comments),
          "Comments",
          true, //push
          true, //email
          mPreferences.getPushComments(),
          mPreferences.getNotifyComments());
      renderNotificationItem(
          getResources().getString(R.string.settings_messages),
          "Messages",
          true, //push
          true, //email
          mPreferences.getPushMessages(),
          mPreferences.getNotifyMessages());
      renderNotificationItem(
          getResources().getString(R.string.settings_new_challenges),
          "New Challenges",
          true, //push
          true, //email
          mPreferences.getPushChallenges(),
          mPreferences.getNotifyChallenges());
      renderNotificationItem(
          getResources().getString(R.string.settings_followers),
          "New Followers",
          true, //push
          true, //email
          mPreferences.getPushFollowers(),
          mPreferences.getNotifyFollowers());
      // An email-only row: its push icon is hidden, so only the email listener can change this
      // preference.
      renderNotificationItem(
          getResources().getString(R.string.settings_rewards),
          "New Rewards",
          false, //push
          true, //email
          false, //push 
          mPreferences.getNotifyNewRewards());
      renderNotificationItem(
          getResources().getString(R.string.settings_general),
          "General Updates",
          true, //push
          true, //email
          mPreferences.getPushUpdates(),
          mPreferences.getNotifyUpdates());
      // The digest is email-only as well; the push listener has no branch for it.
      renderNotificationItem(
          getResources().getString(R.string.settings_digest),
          "Weekly Digest",
          false, //push
          true, //email
          false,
          mPreferences.getNotifyWeeklyDigest());
      // Added only for moderators, the same gate used by renderModerationSection.
      if (CurrentUser.get(true).isModerator()) {
        renderNotificationItem(
	  getString(R.string.settings_new_offenses), "Offenses", 
	  true, 
	  true, 
	  mPreferences.getPushOffenses(), 
	  mPreferences.getNotifyOffenses());
      }
    }
  }

  private void renderConnectButtons() {
    // A click does not always connect: connectToFacebook first checks the provider list and shows
    // the unlink dialog when an account is already linked.
    mFacebookConnectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        connectToFacebook();
      }
    });
    mTwitterConnectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        connectToTwitter();
      }
    });
    // The listeners are set before the state is drawn; the drawing depends only on the provider
    // list of the current user.
    renderFacebookConnectedState();
    renderTwitterConnectedState();
  }

  private void renderPasswordSection() {
    // Password-type EditTexts use a monospace typeface by default on Android. Resetting both
    // fields to the default typeface keeps them matching the rest of the form.
    mNewPasswordField.setTypeface(Typeface.DEFAULT);
    mConfirmPasswordField.setTypeface(Typeface.DEFAULT);
    mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        // Checks are done in order: an empty new password shows a prompt, then any difference from
        // the confirmation shows a mismatch message. Only a non-empty, matching pair is sent. For
        // example, "abc" with an empty confirmation hits the mismatch branch.
        if(mNewPasswordField.getText().toString().equals("")){
          makeToast(getResources().getString(R.string.settings_enter_new_pass));
        } else if (!mNewPasswordField.getText().toString().equals(mConfirmPasswordField.getText().toString())){
          makeToast(getResources().getString(R.string.settings_ensure_pass_match));
        } else {
          updatePassword();
        }
      }
    });
  }

  // Helpers to make Notification Section isolated from user specific knowledge
  private void renderNotificationItem(String displayName, String name,
      Boolean supportsPhone, Boolean supportsEmail, Boolean phoneSelected,
      Boolean emailSelected) {
    // Inflated with attachToRoot false and added at the end, so rows appear in the order
    // renderNotificationItem is called.
    View rowView = getLayoutInflater().inflate(R.layout.settings_notification, mNotificationsLayout, false);
    TextView nameLabel = (TextView) rowView.findViewById(R.id.settings_notification_item_name_label);
    nameLabel.setText(displayName);
    ImageView pushImage = (ImageView) rowView.findViewById(R.id.settings_notification_item_push_image);
    // The Boolean parameters are unboxed in these conditions, so passing null for a support flag
    // would throw.
    if(supportsPhone) {
      setPushResource(pushImage, phoneSelected);
      // The tag carries the row key. The shared listener reads it back to decide which preference
      // field to flip.
      pushImage.setTag(name);
      pushImage.setOnClickListener(getPushClickListener());
    } else {
      pushImage.setEnabled(false);
      // INVISIBLE rather than GONE, so the hidden icon still takes its space in the row.
      pushImage.setVisibility(View.INVISIBLE);
    }

    ImageView emailIV = (ImageView) rowView.findViewById(R.id.settings_notification_item_email_image);
    if(supportsEmail) {
      setEmailResource(emailIV, emailSelected);
      emailIV.setTag(name);
      emailIV.setOnClickListener(getEmailClickListener());
    } else {
      emailIV.setEnabled(false);
      emailIV.setVisibility(View.INVISIBLE);
    }

    mNotificationsLayout.addView(rowView);
  }

  private View.OnClickListener getPushClickListener() {
    // Each row gets its own listener instance, but all of them resolve the preference from the
    // view tag. mPreferences is non-null here, because rows are only built when it is set.
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String name = (String) v.getTag();

        // Steps run in order: flip the field, redraw the icon from the new value, then send the
        // full preferences object. An unknown tag logs and returns before any request is made.
        if(name.equalsIgnoreCase("Points")) {
          mPreferences.setPushRewards(!mPreferences.getPushRewards());
          setPushResource((ImageView) v, mPreferences.getPushRewards());
        } else if(name.equalsIgnoreCase("High Fives")) {
          mPreferences.setPushHighFives(!mPreferences.getPushHighFives());
          setPushResource((ImageView) v, mPreferences.getPushHighFives());
        } else if(name.equalsIgnoreCase("Comments")) {
          mPreferences.setPushComments(!mPreferences.getPushComments());
          setPushResource((ImageView) v, mPreferences.getPushComments());
        } else if(name.equalsIgnoreCase("Messages")) {
          mPreferences.setPushMessages(!mPreferences.getPushMessages());
          setPushResource((ImageView) v, mPreferences.getPushMessages());
        } else if(name.equalsIgnoreCase("New Challenges")) {
          mPreferences.setPushChallenges(!mPreferences.getPushChallenges());
          setPushResource((ImageView) v, mPreferences.getPushChallenges());
        } else if(name.equalsIgnoreCase("New Followers")) {
          mPreferences.setPushFollowers(!mPreferences.getPushFollowers());
          setPushResource((ImageView) v, mPreferences.getPushFollowers());
        } else if(name.equalsIgnoreCase("General Updates")) {
          mPreferences.setPushUpdates(!mPreferences.getPushUpdates());
          setPushResource((ImageView) v, mPreferences.getPushUpdates());
        } else if(name.equalsIgnoreCase("Offenses")) {
          mPreferences.setPushOffenses(!mPreferences.getPushOffenses());
          setPushResource((ImageView) v, mPreferences.getPushOffenses());
        }else {
          Log.i("Settings Fragment", "No name matched (pushClickListener), better look into that");
          return;
        }
        // The whole mPreferences object is sent, not just the toggled field. The response then
        // replaces mPreferences and rebuilds every row.
        updatePreferences();
        // The cached user gets the same object, so other readers of the current user see the new
        // push setting.
        CurrentUser.get(true).setPreferences(mPreferences);
      }
    };
  }

  private View.OnClickListener getEmailClickListener() {
    // Same scheme as the push listener, but only for email keys. "Points" and "High Fives" have no
    // branch here because their rows hide the email icon.
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String name = (String) v.getTag();

        if(name.equalsIgnoreCase("Comments")) {
          mPreferences.setNotifyComments(!mPreferences.getNotifyComments());
          setEmailResource((ImageView) v, mPreferences.getNotifyComments());
        } else if(name.equalsIgnoreCase("Messages")) {
          mPreferences.setNotifyMessages(!mPreferences.getNotifyMessages());
          setEmailResource((ImageView) v, mPreferences.getNotifyMessages());
        } else if(name.equalsIgnoreCase("New Challenges")) {
          mPreferences.setNotifyChallenges(!mPreferences.getNotifyChallenges());
          setEmailResource((ImageView) v, mPreferences.getNotifyChallenges());
        } else if(name.equalsIgnoreCase("New Followers")) {
          mPreferences.setNotifyFollowers(!mPreferences.getNotifyFollowers());
          setEmailResource((ImageView) v, mPreferences.getNotifyFollowers());
        } else if(name.equalsIgnoreCase("New Rewards")) {
          mPreferences.setNotifyNewRewards(!mPreferences.getNotifyNewRewards());
          setEmailResource((ImageView) v, mPreferences.getNotifyNewRewards());
        } else if(name.equalsIgnoreCase("General Updates")) {
          mPreferences.setNotifyUpdates(!mPreferences.getNotifyUpdates());
          setEmailResource((ImageView) v, mPreferences.getNotifyUpdates());
        } else if(name.equalsIgnoreCase("Weekly Digest")) {
          mPreferences.setNotifyWeeklyDigest(!mPreferences.getNotifyWeeklyDigest());
          setEmailResource((ImageView) v, mPreferences.getNotifyWeeklyDigest());
        } else if(name.equalsIgnoreCase("Offenses")) {
          mPreferences.setNotifyOffenses(!mPreferences.getNotifyOffenses());
          setEmailResource((ImageView) v, mPreferences.getNotifyOffenses());
	} else {
          Log.i("Settings Fragment", "No name matched (emailClickListener), better look into that");
          return;
        }
        updatePreferences();
      }
    };
  }

  private void setPushResource(ImageView v, Boolean selected) {
    // Chooses between the selected and unselected phone icon; the Boolean is unboxed.
    v.setImageResource(selected ? R.drawable.settings_phone_selected : R.drawable.settings_phone);
  }

  private void setEmailResource(ImageView v, Boolean selected) {
    // Chooses between the selected and unselected email icon in the same way.
    v.setImageResource(selected ? R.drawable.settings_email_selected : R.drawable.settings_email);
  }

  // render the given social network as either connected or unconnected
  private void renderConnectedState(SocialNetwork network) {
    // Routes to the renderer for the given network; each renderer recomputes the state from the
    // provider list.
    switch (network) {
      case FACEBOOK:
        renderFacebookConnectedState();
        break;
      case TWITTER:
        renderTwitterConnectedState();
        break;
    }
  }

  private void renderFacebookConnectedState() {
    // A linked account shows the brand background, the connected icon and the "connected" label;
    // otherwise the button is grey and reads "connect".
    boolean isConnected = isConnected(SocialNetwork.FACEBOOK);

    mFacebookConnectImage.setImageResource(isConnected ? R.drawable.settings_facebook_icon_connected : R.drawable.settings_facebook_icon_connect);
    mFacebookConnectButton.setBackgroundResource(isConnected ? R.drawable.button_facebookblue : R.drawable.button_grey);
    mFacebookConnectButton.setText(isConnected ? getResources().getString(R.string.settings_connected) : getResources().getString(R.string.settings_connect));
  }

  private void renderTwitterConnectedState() {
    // Same three-way update as for Facebook, using the Twitter drawables.
    boolean isConnected = isConnected(SocialNetwork.TWITTER);

    mTwitterConnectImage.setImageResource(isConnected ? R.drawable.settings_twitter_icon_connected : R.drawable.settings_twitter_icon_connect);
    mTwitterConnectButton.setBackgroundResource(isConnected ? R.drawable.button_twitterblue : R.drawable.button_grey);
    mTwitterConnectButton.setText(isConnected ? getResources().getString(R.string.settings_connected) : getResources().getString(R.string.settings_connect));
  }

  // Other implementation specific methods

  /**
   * Requests user preferences from API
   */
  public void requestPreferences() {
    // The indicator is started here and stopped by the listener from getPrefsListener when the
    // response arrives.
    startLoadingIndicator();
    UserController.requestPrefs(getPrefsListener());
  }

  /**
   * Pushes current preferences to API and receives update
   */
  private void updatePreferences() {
    //Build User out of preferences
    User update = new User();
    // A fresh User carrying only the preferences is passed to updateMe. The reply goes through the
    // same listener used for reading, so the server's version becomes the local copy.
    update.setPreferences(mPreferences);
    startLoadingIndicator();
    //Send update
    UserController.updateMe(getPrefsListener(), update);
  }

  /**
   * Returns preferences ResponseListener, when successful sets preferences variable to responses preferences
   * @return {@link ResponseListener} configured to receive UserResponses in order to set local copy of preferences to received
   */
  private ResponseListener<UserResponse> getPrefsListener() {
    // Shared by the read and the update requests. On success with non-null preferences, it
    // replaces mPreferences and rebuilds the rows. On success without preferences, it keeps the
    // current copy and shows nothing. On failure, it shows an error toast.
    return new ResponseListener<UserResponse>(this) {
      @Override
      public void onDataUpdate(ApiResponse<UserResponse> userResponse) {
        stopLoadingIndicator();
        if(userResponse.isSuccessful()) {
          if(userResponse.getData().getUser().getPreferences()!= null) {
            mPreferences = userResponse.getData().getUser().getPreferences();
            renderNotificationsSection();
          }
        } else {
          makeToast(getResources().getString(R.string.settings_error_retrieving_settings));
        }
      }
    };
  }

  private void refreshCurrentUser() {
    // Fetches the full user. On success, it replaces the cached current user and redraws the
    // connect buttons from the new provider list.
    ResponseListener<UserResponse> userListener = new ResponseListener<UserResponse>(this) {

      @Override
      public void onDataUpdate(ApiResponse<UserResponse> res) {
        try{stopLoadingIndicator();}catch(Exception e){}

        if (res.isSuccessful()) {
          if(res.getData().getUser() != null) {
            // Any observers on the current user are notified through CurrentUser, as it decides.
            CurrentUser.update(res.getData().getUser());
            renderConnectButtons();
          }
        } else {
          makeToast(getResources().getString(R.string.settings_error_retrieving_settings));
        }
        stopLoadingIndicator();
      }
    };

    // Make request
    startLoadingIndicator();
    UserController.requestMe(userListener);
  }

  private void connectToFacebook() {
    // There are three outcomes: a linked account opens the unlink dialog, no network shows a
    // toast, and otherwise Facebook authorization starts.
    if (isConnected(SocialNetwork.FACEBOOK)) {
      showUnlinkDialog(SocialNetwork.FACEBOOK);
    } else if (!ApiHttpManager.isConnectionAvailable()) {
      makeToast(getResources().getString(R.string.generic_no_internet));
    } else {
      // Disables the button before authorize, so a second tap cannot start a parallel login.
      startFacebookLoadingIndicator();

      // Authorize iff internet on and user not already authed to Facebook
      mFacebook.authorize(SettingsActivity.this, LkEnv.get().FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {
        @Override
        public void onComplete(Bundle values) {
          // Link the Facebook access token to the account
          final String fbAccessToken = mFacebook.getAccessToken();
          ResponseListener<LKAccessTokenResponse> fbListener = new ResponseListener<LKAccessTokenResponse>(SettingsActivity.this) {
            public void onDataUpdate(ApiResponse<LKAccessTokenResponse> res) {
              if (res.isSuccessful() && res.getData() != null) {
                if(res.getData().getNewUser() != null){
                  // The returned user is expected to list the new provider, so redrawing from it
                  // shows the button as connected.
                  CurrentUser.update(res.getData().getNewUser());
                }
              } else {
                makeToast(getResources().getString(R.string.settings_error_connect_with_facebook));
              }
              // Runs on both success and failure paths of the link request, so the button is
              // always re-enabled.
              stopFacebookLoadingIndicator();
            }
          };
          // The request bundles the assertion type, the Facebook token and the redirect URI from
          // LkEnv.
          LKAccessTokenRequest fbRequest = new LKAccessTokenRequest(
              LkEnv.get().FACEBOOK_ASSERTION_TYPE,
              fbAccessToken,
              LkEnv.get().FACEBOOK_REDIRECT_URI);
          // "facebook" is the same string as SocialNetwork.FACEBOOK.API_NAME, which getProviderId
          // later matches against.
          fbRequest.setProvider("facebook");
          AccountController.requestAccountLink(fbRequest, fbListener);
        }

        @Override
        public void onFacebookError(FacebookError e) {
          LkLog.e("FB CONNECT", "Facebook Error: " + e.getMessage(), e);
          makeToast(getResources().getString(R.string.settings_error_connect_with_facebook));
          stopFacebookLoadingIndicator();
        }

        @Override
        public void onError(DialogError e) {
          LkLog.e("FB CONNECT", "Facebook Dialog Error: " + e.getMessage(), e);
          makeToast(getResources().getString(R.string.settings_error_connect_with_facebook));
          stopFacebookLoadingIndicator();
        }

        @Override
        public void onCancel() {
          // Cancelling only restores the button, without an error toast.
          stopFacebookLoadingIndicator();
        }
      });
    }
  }

  private void startFacebookLoadingIndicator() {
    // starts the loading indicator and prevents further button clicking.
    try{startLoadingIndicator();}catch(Exception e){}
    mFacebookConnectButton.setEnabled(false);
    // The label shows "connect" while the request is pending; stopFacebookLoadingIndicator redraws
    // the real state.
    mFacebookConnectButton.setText(getResources().getString(R.string.settings_connect));
  }

  private void stopFacebookLoadingIndicator() {
    // stops the loading indicator and allows the button to be clicked again.
    try{stopLoadingIndicator();}catch(Exception e){}
    mFacebookConnectButton.setEnabled(true);
    // Re-enables the button and restores the label from the provider list, whatever the outcome.
    renderFacebookConnectedState();
  }

  private void connectToTwitter() {
    if (isConnected(SocialNetwork.TWITTER)) {
      // Same three outcomes as connectToFacebook.
      showUnlinkDialog(SocialNetwork.TWITTER);
    } else if (!ApiHttpManager.isConnectionAvailable()) {
      makeToast(getResources().getString(R.string.generic_no_internet));
    } else {
      startTwitterLoadingIndicator();
      // Clears the instance so each attempt starts a fresh OAuth handshake on a new Twitter
      // object.
      clearTwitter();
      new RequestTokenTask().execute();
    }
  }

  private Twitter getTwitter() {
    // Created on first use after clearTwitter; later calls return the same object until the next
    // clear.
    if (mTwitter == null) {
      mTwitter = new TwitterFactory().getInstance();
    }
    return mTwitter;
  }

  private void clearTwitter() {
    mTwitter = null;
  }

  private void startTwitterLoadingIndicator() {
    // starts the loading indicator and prevents further button clicking.
    try{startLoadingIndicator();}catch(Exception e){}
    mTwitterConnectButton.setEnabled(false);
    // Same pending label as the Facebook flow; stopTwitterLoadingIndicator redraws the real state.
    mTwitterConnectButton.setText(getResources().getString(R.string.settings_connect));
  }

  private void stopTwitterLoadingIndicator() {
    // stops the loading indicator and allows the button to be clicked again.
    try{stopLoadingIndicator();}catch(Exception e){}
    mTwitterConnectButton.setEnabled(true);
    // Restores the button and redraws from the provider list, so a failed attempt still shows the
    // right label.
    renderTwitterConnectedState();
  }

  /**
   * Second OAuth step: it turns the webview verifier into an access token. Any exception leaves
   * the token null, and onPostExecute reports that as a login error.
   */
  private class TwitterConnectTask extends AsyncTask<String, Void, AccessToken> {

    @Override
    protected AccessToken doInBackground(String... oauthVerifier) {
      AccessToken twitterToken = null;
      try {
        // Get the Twitter access token
        twitterToken = getTwitter().getOAuthAccessToken(oauthVerifier[0]);
      } catch (TwitterException te) {
        te.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return twitterToken;
    }

    @Override
    protected void onPostExecute(AccessToken twitterToken) {
      if (twitterToken != null) {
        ResponseListener<LKAccessTokenResponse> twitterListener = new ResponseListener<LKAccessTokenResponse>(SettingsActivity.this) {
          public void onDataUpdate(ApiResponse<LKAccessTokenResponse> res) {
            if (res.isSuccessful() && res.getData() != null) {
              if(res.getData().getNewUser() != null){
                CurrentUser.update(res.getData().getNewUser());
              }
            } else {
              makeToast(getResources().getString(R.string.settings_error_login_twitter));
            }
            stopTwitterLoadingIndicator();
          }
        };
        // Unlike the Facebook request, this one sends both the token and the token secret.
        LKAccessTokenRequest twitterRequest = new LKAccessTokenRequest(
            LkEnv.get().TWITTER_ASSERTION_TYPE,
            twitterToken.getToken(),
            twitterToken.getTokenSecret(),
            LkEnv.get().FACEBOOK_REDIRECT_URI);
        // "twitter" matches SocialNetwork.TWITTER.API_NAME, which getProviderId uses to detect the
        // link.
        twitterRequest.setProvider("twitter");
        AccountController.requestAccountLink(twitterRequest, twitterListener);
      } else {
        // failure
        makeToast(getResources().getString(R.string.settings_error_login_twitter));
        stopTwitterLoadingIndicator();
      }
    }
  }

  /**
   * First OAuth step: it sets the consumer credentials on a fresh instance and asks for a request
   * token bound to the callback URL.
   */
  private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

    @Override
    protected RequestToken doInBackground(Void... nothing) {
      // Get the request token
      RequestToken requestToken = null;

      getTwitter().setOAuthConsumer(LkEnv.get().TWITTER_CONSUMER_KEY, LkEnv.get().TWITTER_CONSUMER_SECRET);
      try {
        // mTwitter is non-null here because getTwitter on the line above has just created or
        // returned it.
        requestToken = mTwitter.getOAuthRequestToken(LkEnv.get().TWITTER_CALLBACK_URL);
      } catch (TwitterException te) {
        // failure
        te.printStackTrace();
        requestToken = null;
      }
      return requestToken;
    }

    @Override
    protected void onPostExecute(RequestToken requestToken) {
      if (requestToken != null && requestToken != null) {
        // success - send the auth url to OAuth activity via an explicit intent
        Intent webview = TwitterWebviewActivity.getStartIntent(SettingsActivity.this, requestToken.getAuthenticationURL());
        startActivityForResult(webview, TWITTER_AUTH);
        // The webview slides in from the top while this screen stays still.
        overridePendingTransition(R.anim.in_from_top, R.anim.stationary);
        // The response is now handled in an Activity Response callback.
      } else {
        // failure
        makeToast(getResources().getString(R.string.settings_error_login_twitter));
        stopTwitterLoadingIndicator();
      }
    }
  }

  // Update password through api

  private void updatePassword(){
    // Disables the change button until the response arrives, so the same change cannot be sent
    // twice.
    startPassChangeLoadingIndicator();

    ResponseListener<UserResponse> userListener = new ResponseListener<UserResponse>(this) {
      @Override
      public void onDataUpdate(ApiResponse<UserResponse> res) {
        // Success is judged by a null error object rather than isSuccessful. If the response has
        // no data, no toast is shown, but the button is still re-enabled.
        if (res.getData() != null) {
          if (res.getData().getError() == null) {
            makeToast(getResources().getString(R.string.settings_password_changed));
            mNewPasswordField.setText("");
            mConfirmPasswordField.setText("");
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard after a successful change, using the window token of the
            // new-password field.
            imm.hideSoftInputFromWindow(mNewPasswordField.getWindowToken(), 0);
          } else {
            try {
              // Reads error.validation.password[0] from the error JSON and prefixes it. For
              // example, a server message "is too short" becomes "Password is too short".
              String error = res.getData().getError().getQueryableData().getJSONObject("error").getJSONObject("validation").getJSONArray("password").getString(0);
              makeToast("Password " + error);
            } catch (JSONException e) {
              LkLog.e("Password Error Parsing", "Error: " + e.getMessage(), e);
              makeToast(getResources().getString(R.string.settings_error_changing_pass));
              mNewPasswordField.setText("");
              mConfirmPasswordField.setText("");
            }
          }
        }
        stopPassChangeLoadingIndicator();
      }
    };

    // User args (user id plus the new password and its confirmation)
    User me = new User(CurrentUser.get(true).getId());
    // Only the id, password and confirmation are set on the User sent to updateMe.
    me.setPassword(mNewPasswordField.getText().toString());
    me.setPasswordConfirmation(mConfirmPasswordField.getText().toString());

    // Make request
    UserController.updateMe(userListener, me);
  }

  private void startPassChangeLoadingIndicator() {
    try{startLoadingIndicator();}catch(Exception e){}
    // Only the password button is disabled; the other sections stay usable.
    mChangePasswordButton.setEnabled(false);
  }

  private void stopPassChangeLoadingIndicator() {
    try{stopLoadingIndicator();}catch(Exception e){}
    mChangePasswordButton.setEnabled(true);
  }

  // Disconnect methods

  private void showUnlinkDialog(final SocialNetwork network) {
    // Unlinking asks for confirmation first. The negative button has no listener, so it only
    // dismisses the dialog.
    AlertDialog.Builder adb = new AlertDialog.Builder(CONTEXT);
    adb.setTitle(getString(R.string.settings_unlink_prompt_title));
    adb.setMessage(getString(R.string.settings_unlink_prompt, network.PRINTED_NAME));
    adb.setNegativeButton(getString(R.string.generic_cancel), null);
    adb.setPositiveButton(getString(R.string.settings_unlink), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // No loading indicator is used for unlinking. On success, the current user is refreshed
        // from the server; on failure, the server's error message is shown if there is one, else a
        // generic one.
        ResponseListener<EmptyResponse> disconnectListener = new ResponseListener<EmptyResponse>(CONTEXT) {
          @Override
          public void onDataUpdate(ApiResponse<EmptyResponse> res) {
            if (res.isSuccessful()) {
              CurrentUser.refresh();
            } else if (res.getData() != null && res.getData().getError() != null) {
              Utils.makeCenterToast(CONTEXT, res.getData().getError().getMessage());
            } else {
              Utils.makeCenterToast(CONTEXT, getString(R.string.settings_error_unlink));
            }
          }
        };

        // Make request passing disconnect listener
        AccountController.requestAccountUnlink(disconnectListener, getProviderId(network));
      }
    });
    adb.show();
  }

  /////////////////////////
  // User helper methods
  /////////////////////////

  /**
   * @param network The network to see if there's a connection to
   * @return True if there is an account connection with the given network
   */
  private boolean isConnected(SocialNetwork network) {
    // Relies on getProviderId's -1 sentinel for "no linked account".
    return getProviderId(network) != -1;
  }

  /**
   * @param network The network to return the ID for
   * @return The account id on DalnoMex of the given network or -1 for no ID
   */
  private int getProviderId(SocialNetwork network) {
    // Matches provider names case-insensitively against API_NAME, and the first match wins. For
    // example, an entry "Twitter" with id 42 returns 42 for TWITTER. A null list or no match
    // returns -1.
    List<SharingProvider> spList = CurrentUser.get(true).getSharingProviders();
    if (spList != null) {
      for (SharingProvider sp : spList) {
        if (sp.getProvider().equalsIgnoreCase(network.API_NAME)) {
          return sp.getId();
        }
      }
    }
    return -1;
  }

  private void makeToast(String msg) {
    // All messages in this screen use the shared centered toast helper.
    Utils.makeCenterToast(CONTEXT, msg);
  }

  // An enum representing the supported social network options
  private enum SocialNetwork {
    /**
     * Each constant holds a display name from string resources, shown in the unlink prompt, and
     * the API name compared with provider strings.
     */
    FACEBOOK(Utils.getString(R.string.generic_facebook), "facebook"),
    TWITTER(Utils.getString(R.string.generic_twitter), "twitter");

    private SocialNetwork(final String printedName, final String apiName) {
      PRINTED_NAME = printedName;
      API_NAME = apiName;
    }

    /**
     * Must equal the provider strings used in the link requests and returned by the server, or
     * isConnected never reports a link.
     */
    public final String PRINTED_NAME;
    public final String API_NAME;
  }

}
