/*
 * Runs the screen for writing a post or a direct message. onCreate reads intent extras into a
 * PostRequest and sets up the editor, the media picker, the link attachment and the sharing menu;
 * submitPost sends the request and returns the new post's id as the activity result. A picked
 * image is uploaded by itself right away, and only the media token that comes back goes with the
 * post; a submit tapped during that upload is held in mSubmitPending and run again by the upload
 * listener. A media image and a link attachment cannot both be present, because rendering one
 * clears the other. Sharing choices are CheckView objects registered with SharingStateMachine,
 * which keeps privacy options as a radio group, allows at most one team, and writes visibility and
 * team id into the request.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.MediaController;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.ChallengeBase;
import com.dalnomex.android.api.models.MediaUpload;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.PostBase;
import com.dalnomex.android.api.models.PostRequest;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.requests.CreatePostRequest;
import com.dalnomex.android.api.models.responses.MediaUploadResponse;
import com.dalnomex.android.api.models.responses.PostAttachmentResponse;
import com.dalnomex.android.api.models.responses.PostResponse;
import com.dalnomex.android.api.models.responses.TeamsResponse;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.datamanagers.PostManager;
import com.dalnomex.android.datamanagers.TeamManager;
import com.dalnomex.android.datamanagers.UserManager;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.MentionEditText;
import com.dalnomex.android.views.PostTeamButtonLayout;
import com.dalnomex.android.views.ProgressImageView;
import com.makeramen.rounded.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;

/**
 * Serves as its own LoadingIndicator: the create label in the action bar is swapped for a spinner
 * while teams load, a link is parsed, or a post is being sent or is waiting on an upload.
 */
public class CreatePostActivity extends Activity implements LoadingIndicator {
    /**
     * Extra for an existing post type. If provided, it will be used
     * as the default type for the post being created.
     */
    public static final String EXTRA_POST_TYPE = "postType";

    /**
     * Extra for a team being posted to. If provided, it will be used if an
     * appropriate team (i.e. the user is a member of the team and the post
     * creation allows sharing with teams) can be found matching the id.
     */
    public static final String EXTRA_TEAM_ID = "teamId";

    /**
     * Extra for a contact being messaged. If provided, it will be used if an
     * appropriate contact can be found matching the id.
     */
    public static final String EXTRA_USER_ID = "userId";

    /**
     * Extra for changing the hint to be shown in the post body field when
     * messaging a contact.
     */
    public static final String EXTRA_HINT = "hint";

    /**
     * The challenge id defaults to -1 when absent. onCreate looks up a target team only when the
     * id is exactly -1, and shows challenge fields only for ids above 0.
     */
    public static final String EXTRA_CHALLENGE_ID = "challengeId";
    /**
     * Shown as the challenge heading and copied into the request together with the challenge id.
     */
    public static final String EXTRA_CHALLENGE_TITLE = "challengeTitle";
    /**
     * Carried as the visibility's JSON string: getStartIntent writes getJsonValue() and onCreate
     * converts it back with ChallengeBase.Visibility.getVisibility. A null visibility is written
     * as a null string.
     */
    public static final String EXTRA_CHALLENGE_VISIBILITY = "challengeVisibility";

    /**
     * Read in onWindowFocusChanged. Once the media menu has opened, the extra is set back to false
     * on the activity's own intent, so later focus gains do not open it again.
     */
    public static final String EXTRA_OPEN_MEDIA_MENU = "openMediaMenu";

    /**
     * Key under which the created post's id is placed in the result intent after a successful
     * submit.
     */
    public static final String RESULT_POST_ID = "postId";
    /**
     * onActivityResult sends this request code to the mention import and every other code to
     * MediaSelector, so it must not collide with a code the selector uses.
     */
    public static final int REQUEST_CODE_MENTIONS_LIST = 49549;
    /**
     * Extra in TagFriendsActivity's result that holds the mention strings passed to
     * MentionTextWatcher.importWithMentions.
     */
    public static final String RESULT_MENTIONS_LIST = "mentionsList";

    /**
     * Writes every argument as an extra, including the numeric team, contact and challenge ids
     * even when the caller has none.
     */
    public static Intent getStartIntent(Context parentContext, String type, int teamId, int contactId,
            String hint, int challengeId, String challengeTitle, ChallengeBase.Visibility challengeVisibility, boolean openMediaMenu) {
        return new Intent(parentContext, CreatePostActivity.class)
                .putExtra(CreatePostActivity.EXTRA_POST_TYPE, type)
                .putExtra(CreatePostActivity.EXTRA_TEAM_ID, teamId)
                .putExtra(CreatePostActivity.EXTRA_USER_ID, contactId)
                .putExtra(CreatePostActivity.EXTRA_HINT, hint)
                .putExtra(CreatePostActivity.EXTRA_CHALLENGE_ID, challengeId)
                .putExtra(CreatePostActivity.EXTRA_CHALLENGE_TITLE, challengeTitle)
                .putExtra(CreatePostActivity.EXTRA_CHALLENGE_VISIBILITY, challengeVisibility == null ? null : challengeVisibility.getJsonValue())
                .putExtra(CreatePostActivity.EXTRA_OPEN_MEDIA_MENU, openMediaMenu);
    }

    /**
     * Uses the same extras as getStartIntent and starts the activity from the given context
     * without asking for a result.
     */
    public static void start(Context parentContext, String type, int teamId, int contactId,
            String hint, int challengeId, String challengeTitle, ChallengeBase.Visibility challengeVisibility, boolean openMediaMenu) {
        Intent intent = getStartIntent(parentContext, type, teamId, contactId, hint, challengeId, challengeTitle, challengeVisibility, openMediaMenu);
        parentContext.startActivity(intent);
    }

    private final int MAX_MEDIA_DIMENSION = 1000; // set max media width/height to upload

    /**
     * PRIVACY options behave as one radio group, since a click can only check them. TEAMS options
     * toggle, and SharingStateMachine keeps at most one of them checked.
     */
    public enum OptCategory { PRIVACY, TEAMS }
    /**
     * The privacy rows register EVERYONE, FOLLOWERS and ONLY_ME. SharingStateMachine.findOpt
     * locates an option by this type and returns the first one registered.
     */
    public enum OptType { EVERYONE, FOLLOWERS, ONLY_ME, FACEBOOK, TWITTER }

    /**
     * Both views come from the menu's action view in onCreateOptionsMenu and stay null until it
     * runs, which is why the loading indicator methods check for null.
     */
    private TextView mPostCreateButtonTV;
    private ProgressBar mPostCreateSpinner;

    /**
     * The request being built. Body, media token, attachment, visibility, team id and mentions are
     * written into it before PostController.create is called.
     */
    private PostRequest mPost;
    /**
     * True from the moment a valid body is accepted until the post response, cancel or no-response
     * arrives; a second submit does nothing during that time.
     */
    private Boolean mSubmittingPost = false;
    /**
     * Created before the views are wired, so option registration in initShareLayout and
     * loadTeamsData has somewhere to go.
     */
    private SharingStateMachine mShareMachine;

    private TextView mChallengeTitleLabel;
    private MentionEditText mPostEditorField;
    private View mPostEditorBaseDivider;
    private TextView mPostCharCountLabel;

    private LinearLayout mPostTypesLayout;
    private TextView mPostTypeAccomplishmentLabel, mPostTypeThoughtLabel;
    private LinearLayout mMentionResultLayout;

    private ImageView mCameraIconImage, mTagFriendsIconImage;

    private View mIncludesLayout;

    private View mMediaLayout;
    private View mMediaLoader;
    private ProgressImageView mMediaUploadImage;
    private ImageView mMediaPreviewImage;
    private ImageView mMediaClearImage;
    private TextView mMediaRetryLabel;

    private View mAttachmentLayout;
    private ImageView mAttachmentThumbImage;
    private TextView mAttachmentTitleLabel;
    private TextView mAttachmentDescLabel;
    private ImageView mAttachmentClearImage;
    private RoundedImageView mTeamIndicatorImage;
    private ImageView mPrivacyIndicatorImage;

    private View mSharingLayout;
    private View mSharingSummaryLayout;
    private View mMediaSelectorLayout;
    private View mSharingSelectionLayout;

    private LinearLayout mMyTeamsLayout;
    private View mMyTeamsDivider;

    private View mEveryoneLayout;
    private View mFollowersLayout;
    private View mOnlyMeLayout;

    private TextView mSharingToLabel;
    private TextView mTeamsHeader;
    private ImageView mSharingArrowImage;

    private TextView mEveryoneLabel;
    private TextView mFollowersLabel;
    private TextView mOnlyMeLabel;

    private View mEveryoneCheckmark;
    private View mFollowersCheckmark;
    private View mOnlyMeCheckmark;

    /**
     * Flipped only when the toggle animation ends, so it reflects the finished position rather
     * than the one being animated to.
     */
    private boolean mShareLayoutExpanded = false;
    private boolean mSharePostWithFacebook = false;
    private boolean mSharePostWithTwitter = false;
    /**
     * Set once teams are shown or a challenge hides them. It stays false after a failed request,
     * so the next expansion of the share layout asks again.
     */
    private boolean mTeamsDataLoaded = false;
    /**
     * True from the start of requestMediaUpload until a response or no-response arrives; while it
     * is set, submitPost waits instead of sending.
     */
    private boolean mUploadInProgress = false;
    /**
     * Set when submit is tapped during an upload. The upload success handler calls submitPost
     * again, and the failure paths clear it.
     */
    private boolean mSubmitPending = false;
    /**
     * Set by a failed upload response. The next submit, if a bitmap is still present, starts a new
     * upload first.
     */
    private boolean mUploadFailed = false;

    private View.OnClickListener mPostTypeClickListener;
    private View.OnClickListener mMediaClearListener;
    private View.OnClickListener mClearAttachmentListener;
    private DialogInterface.OnClickListener mAttachDialogListener;
    /**
     * Created anew each time the attach-link dialog opens, and read by mAttachDialogListener when
     * the positive button is pressed.
     */
    private EditText mAttachmentDialogField;
    private ApiHttpManager.ResponseListener<PostAttachmentResponse> mAttachmentListener;
    private TextWatcher mPostEditorWatcher;
    private MentionTextWatcher mMentionWatcher;

    /**
     * Handles picking and scaling the image. It reports back through getMediaUploadListener, and
     * onActivityResult forwards its request codes to it.
     */
    private MediaSelector mUploader;

    /**
     * Overwritten in onCreate from the extra. ORGANIZATION relabels the everyone row, and
     * PARTICIPANTS makes loadInitialState force the members row.
     */
    private ChallengeBase.Visibility mChallengeVisibility = ChallengeBase.Visibility.EVERYONE;
    private int mChallengeId;
    private String mChallengeTitle;

    /**
     * Looked up only for posts outside a challenge. When the team list arrives, the team with the
     * same id is checked.
     */
    private Team mSelectedTeam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("CreatePostActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);

        // Render layout
        setContentView(R.layout.activity_create_post);

        // Everything below depends on a current user. Without one, only the layout is set, and
        // mPost, mShareMachine, mUploader and all views stay null for later callbacks.
        if (CurrentUser.get(true) != null) {
            mShareMachine = new SharingStateMachine();
            // MediaSelector reports each pick through getMediaUploadListener, which starts
            // uploading the bitmap at once.
            mUploader = new MediaSelector(CreatePostActivity.this, MAX_MEDIA_DIMENSION, getMediaUploadListener());

            if (savedInstanceState != null) {
                // A URI saved under "mediaUri" is handed back to the selector when the activity is
                // recreated with saved state.
                String mediaUriString = savedInstanceState.getString("mediaUri");
                if (mediaUriString != null) {
                    mUploader.setMediaUri(Uri.parse(mediaUriString));
                }
            }

            // Render action bar
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.create_post_actionbar_title_create));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Load incoming intent values
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            // Initialize the post object
            mPost = new PostRequest();

            // -- Set the post type, either to the requested type or to the default
            if (intent.getStringExtra(EXTRA_POST_TYPE) != null) {
                mPost.setType(intent.getStringExtra(EXTRA_POST_TYPE));
            } else {
                // With no requested type, a post starts as an accomplishment; the type labels can
                // switch it to thought later.
                mPost.setType("accomplishment");
            }

            // -1 marks a post outside any challenge. The visibility extra may be null when the
            // caller passed no visibility.
            mChallengeId = intent.getIntExtra(EXTRA_CHALLENGE_ID, -1);
            mChallengeTitle = intent.getStringExtra(EXTRA_CHALLENGE_TITLE);
            mChallengeVisibility = ChallengeBase.Visibility.getVisibility(intent.getStringExtra(EXTRA_CHALLENGE_VISIBILITY));

            // Teams are preselected only outside challenges, because challenge posts hide and
            // disable the team options.
            if (mChallengeId == -1) {
                // Load target team if requested
                mSelectedTeam = TeamManager.getTeam(intent.getIntExtra(EXTRA_TEAM_ID, -1));
            }

            // Order matters. The listeners and the share layout use views found by initViews, and
            // initShareLayout registers the privacy CheckViews that loadInitialState later finds
            // with findOpt, which returns null before registration.
            initViews();
            initListeners();
            initShareLayout();

            // Bind listeners after views are ready
            mPostEditorField.setImeActionLabel(getString(R.string.create_post_editor_action_label), KeyEvent.KEYCODE_ENTER);
            // Two watchers share the field: the first updates the character counter and reads the
            // mention watcher's trailing length, the second tracks mentions. Both exist here
            // because initListeners has already run.
            mPostEditorField.addTextChangedListener(mPostEditorWatcher);
            mPostEditorField.addTextChangedListener(mMentionWatcher);

            // Hide keyboard when the editor loses focus
            setKeyboardHideOnUnfocus(mPostEditorField);

            // Load any shared media
            Uri mediaUri = null;
            // For share intents, an image type supplies a stream URI that is loaded at the end of
            // onCreate, and a text type is sent to the server as a link to parse into an
            // attachment.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    mediaUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                if (type.startsWith("text/")) {
                    parseAttachment(intent.getStringExtra(Intent.EXTRA_TEXT));
                }
            }

            // Load user from intent for messaging
            if (mPost.isMessage() && intent.getIntExtra(EXTRA_USER_ID, 0) > 0) {
                mPost.setRecipient(UserManager.syncUser(new User(intent.getIntExtra(EXTRA_USER_ID, 0))));

                // If an alternate hint was provided, use it
                if (intent.getStringExtra(EXTRA_HINT) != null) {
                    mPostEditorField.setHint(intent.getStringExtra(EXTRA_HINT));
                }
            } else {
                // Regular posts refresh the current user, and loadInitialState runs again once
                // that user arrives. Each type label carries its type string as a tag for
                // mPostTypeClickListener.
                refreshCurrentUser();
                // -- Add toggle handlers to the post type 'radio' labels
                mPostTypeAccomplishmentLabel.setTag("accomplishment");
                mPostTypeAccomplishmentLabel.setOnClickListener(mPostTypeClickListener);
                mPostTypeThoughtLabel.setTag("thought");
                mPostTypeThoughtLabel.setOnClickListener(mPostTypeClickListener);
            }

            // Render challenge fields if creating on challenge
            if (mChallengeId > 0) {
                mChallengeTitleLabel.setVisibility(View.VISIBLE);
                mChallengeTitleLabel.setText(mChallengeTitle);
                mPost.setChallengeId(mChallengeId);
                mPost.setChallengeTitle(mChallengeTitle);

                if (mChallengeVisibility == ChallengeBase.Visibility.ORGANIZATION) {
                    mEveryoneLabel.setText(getString(R.string.create_post_organization));
                }
                mFollowersLabel.setText(getString(R.string.create_post_challenge_members));
            } else {
                mChallengeTitleLabel.setVisibility(View.GONE);
            }

            // Load initial state
            mShareMachine.loadInitialState();
            // Render post type
            renderType();

            // The loader stays visible until the selector's onMediaSelect hides it.
            if (mediaUri != null) {
                mMediaLoader.setVisibility(View.VISIBLE);
                mUploader.setMediaUri(mediaUri);
                mUploader.retrieveSavedImage();
            }
        }
    }

    /**
     * positionShareLayout reads the bottom edge of the editor divider, which has been laid out by
     * the time the window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Views and the media selector exist only when onCreate found a signed-in user.
        if (hasFocus && mUploader != null) {
            if (getIntent().getBooleanExtra(EXTRA_OPEN_MEDIA_MENU, false)) {
                // Open media menu on entry if requested
                mUploader.requestImageFromUser();
                // Reset so that returning from the picker positions the share layout instead of
                // opening the menu again.
                getIntent().putExtra(EXTRA_OPEN_MEDIA_MENU, false);
            } else {
                // Set share layout top margin on entry
                positionShareLayout();
            }
        }
    }

    /**
     * Back first collapses an expanded share layout. Only a collapsed screen finishes, sliding out
     * to the bottom.
     */
    @Override
    public void onBackPressed(){
        if (this.mShareLayoutExpanded) {
            toggleShareLayout();
        } else {
            super.onBackPressed();
            this.overridePendingTransition(R.anim.stationary, R.anim.out_to_bottom);
        }
    }

    /**
     * Analytics sessions open in onStart and close in onStop. Exceptions from either call are
     * caught, so analytics errors never stop the screen.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        try {
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        } catch (Exception e) {
            // Analytics failures are ignored
        }
    }

    @Override
    public void onStop() {
       super.onStop();

        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
            // Analytics failures are ignored
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LkEvents.log("NewPostActivity", "Resumed.", LkEvents.BREADCRUMB);
    }

    /**
     * Does nothing until onCreateOptionsMenu has created the spinner, for example when
     * loadTeamsData runs inside onCreate, which can come before the menu is created.
     */
    @Override
    public void startLoadingIndicator(){
        if (mPostCreateSpinner != null){
            mPostCreateButtonTV.setVisibility(View.INVISIBLE);
            mPostCreateSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of startLoadingIndicator. Callbacks for teams, links, uploads and posts all end here,
     * so whichever finishes first brings back the label even if another request is still running.
     */
    @Override
    public void stopLoadingIndicator(){
        if (mPostCreateSpinner != null){
            mPostCreateSpinner.setVisibility(View.GONE);
            mPostCreateButtonTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The create button is an action view. Its label submits the post, and the spinner beside it
     * is what the LoadingIndicator methods toggle.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_new_post, menu);

        MenuItem postCreateMenuItem = menu.findItem(R.id.post_create_button);
        RelativeLayout actionLayout = (RelativeLayout) postCreateMenuItem.getActionView();
        mPostCreateButtonTV = (TextView) actionLayout.findViewById(R.id.post_create_button_label);
        mPostCreateButtonTV.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });
        mPostCreateSpinner = (ProgressBar) actionLayout.findViewById(R.id.refresh_button_spinner);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the home button is handled; any other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Only handle the 'up' option
            case android.R.id.home:
                // Restart app at dashboard if it isn't running or was accessed
                // through a share intent
                hideKeyboard();

                // Up opens LkActivity as a new task stack when that activity is not running or
                // this screen came from a share intent; otherwise this activity just finishes.
                Intent upIntent = new Intent(this, LkActivity.class);

                Intent receivedIntent = getIntent();
                // getAction can return null, and the condition below allows for that.
                String action = "";

                if (receivedIntent != null) {
                    action = receivedIntent.getAction();
                }

                if (!LkApplication.isLKActivityRunning() || (action != null && action.equals(Intent.ACTION_SEND))) {
                    TaskStackBuilder.create(this)
                            .addNextIntent(upIntent)
                            .startActivities();
                }

                finish();
                result = true;
                break;
        }
        return result;
    }

    /**
     * Only looks up views, except the retry label, whose text is built from an HTML string
     * resource.
     */
    private void initViews() {
        // Initialize views
        mChallengeTitleLabel = (TextView) this.findViewById(R.id.create_post_challenge_title_label);
        mPostEditorField = (MentionEditText) this.findViewById(R.id.create_post_editor_field);
        mPostEditorBaseDivider = this.findViewById(R.id.create_post_editor_base_divider);
        mPostCharCountLabel = (TextView) this.findViewById(R.id.create_post_char_count_label);
        mPostTypesLayout = (LinearLayout) this.findViewById(R.id.create_post_types_layout);
        mPostTypeAccomplishmentLabel = (TextView) this.findViewById(R.id.create_post_type_accomplishment_label);
        mPostTypeThoughtLabel = (TextView) this.findViewById(R.id.create_post_type_thought_label);
        mMentionResultLayout = (LinearLayout) this.findViewById(R.id.create_post_mention_results_layout);
        mCameraIconImage = (ImageView) this.findViewById(R.id.create_post_camera_icon_image);
        mTagFriendsIconImage = (ImageView) this.findViewById(R.id.create_post_link_icon_image);
        mIncludesLayout = this.findViewById(R.id.create_post_includes_layout);
        mMediaLayout = this.findViewById(R.id.create_post_media_layout);
        mMediaUploadImage = (ProgressImageView) this.findViewById(R.id.create_post_media_progress_image);
        mMediaLoader = this.findViewById(R.id.create_post_media_loader);
        mMediaPreviewImage = (ImageView) this.findViewById(R.id.create_post_media_preview_image);
        mMediaClearImage = (ImageView) this.findViewById(R.id.create_post_media_clear_image);
        mMediaRetryLabel = (TextView) this.findViewById(R.id.create_post_media_retry_label);
        mMediaRetryLabel.setText(Html.fromHtml(this.getResources().getString(R.string.create_post_retry)));
        mAttachmentLayout = this.findViewById(R.id.create_post_attachment_layout);
        mAttachmentThumbImage = (ImageView) this.findViewById(R.id.create_post_attachment_thumb_image);
        mAttachmentTitleLabel = (TextView) this.findViewById(R.id.create_post_attachment_title_label);
        mAttachmentDescLabel = (TextView) this.findViewById(R.id.create_post_attachment_desc_label);
        mAttachmentClearImage = (ImageView) this.findViewById(R.id.create_post_attachment_clear_image);

        mSharingLayout = this.findViewById(R.id.create_post_sharing_layout);
        mSharingSummaryLayout = this.findViewById(R.id.create_post_sharing_summary_layout);
        mMediaSelectorLayout = this.findViewById(R.id.create_post_media_selector_layout);
        mSharingSelectionLayout = this.findViewById(R.id.create_post_sharing_selection_layout);

        mMyTeamsLayout = (LinearLayout) this.findViewById(R.id.create_post_my_teams_layout);
        mMyTeamsDivider = this.findViewById(R.id.create_post_my_teams_divider);

        mSharingToLabel = (TextView) this.findViewById(R.id.create_post_sharing_to_label);
        mTeamsHeader = (TextView) this.findViewById(R.id.create_post_teams_header_label);
        mSharingArrowImage = (ImageView) this.findViewById(R.id.create_post_sharing_arrow_image);

        mEveryoneLayout = this.findViewById(R.id.create_post_privacy_everyone_layout);
        mFollowersLayout = this.findViewById(R.id.create_post_privacy_followers_layout);
        mOnlyMeLayout = this.findViewById(R.id.create_post_privacy_only_me_layout);

        mEveryoneCheckmark = this.findViewById(R.id.create_post_privacy_everyone_checkmark_image);
        mFollowersCheckmark = this.findViewById(R.id.create_post_privacy_followers_checkmark_image);
        mOnlyMeCheckmark = this.findViewById(R.id.create_post_privacy_only_me_checkmark_image);

        mTeamIndicatorImage = (RoundedImageView) this.findViewById(R.id.create_post_team_indicator_image);
        mPrivacyIndicatorImage = (ImageView) this.findViewById(R.id.create_post_privacy_indicator_image);

        mEveryoneLabel = (TextView) this.findViewById(R.id.create_post_privacy_everyone_label);
        mFollowersLabel = (TextView) this.findViewById(R.id.create_post_privacy_followers_label);
        mOnlyMeLabel = (TextView) this.findViewById(R.id.create_post_privacy_only_me_label);
    }

    /**
     * Shows the row of media icons, wires retry and the summary toggle, and registers the privacy
     * options before loadTeamsData adds team options, so registerOption can see whether ONLY_ME is
     * checked.
     */
    private void initShareLayout() {
        mMediaSelectorLayout.setVisibility(View.VISIBLE);
        // Bind retry handler to retry label
        mMediaRetryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestMediaUpload();
            }
        });

        // Render share sections
        mSharingToLabel.setVisibility(View.GONE);

        // The team icon is drawn with a 17dp corner radius and a 1dp grey border, converted to
        // pixels.
        mTeamIndicatorImage.setCornerRadius(DimHelper.get().convertDPToPixels(17));
        mTeamIndicatorImage.setBorderWidth(DimHelper.get().convertDPToPixels(1));
        mTeamIndicatorImage.setBorderColor(mTeamIndicatorImage.getResources().getColor(R.color.grey_cf));

        // Attach toggle listener to sharing summary section to expand on the selection menu
        mSharingSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShareLayout();
                LkLog.d("SHARING", "Expanding share menu");
            }
        });

        // Add handlers for share options
        setOptionClickListeners();

        // Load teams info
        loadTeamsData();
    }

    /**
     * Creates the listeners and watchers used elsewhere. It must run before onCreate adds the text
     * watchers, because those fields are null until this method runs.
     */
    private void initListeners() {
        // Set type toggle event handler
        mPostTypeClickListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The label's tag holds its type string. A type that matches the current one,
                // ignoring case, is left alone so no render is repeated.
                if (!mPost.getType().equalsIgnoreCase(v.getTag().toString())) {
                    mPost.setType(v.getTag().toString());
                    renderType();
                }
            }

        };

        // Ignored while a submit is waiting on the upload. Otherwise it drops the bitmap and
        // token, resets the upload flags and progress, and asks cancelTasks to stop this
        // activity's running requests, the upload among them.
        mMediaClearListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSubmitPending) {
                    mPost.setMediaBitmap(null);
                    mPost.setMedia(null);
                    mUploadInProgress = false;
                    mUploadFailed = false;
                    mMediaUploadImage.setPercentage(0);
                    // Cancel any pending uploads
                    ApiHttpManager.getTaskManager().cancelTasks(CreatePostActivity.this);

                    renderMediaPreview();
                }
            }
        };

        mClearAttachmentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPost.setAttachment(null);
                renderAttachment();
            }
        };

        mAttachDialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String url = mAttachmentDialogField.getText().toString().trim();
                if (url.length() > 0) {
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }

                    if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                        parseAttachment(url);
                        return;
                    }
                }

                Toast.makeText(CreatePostActivity.this, getString(R.string.create_post_error_parsing_link), Toast.LENGTH_LONG).show();
            }
        };


        mPostEditorWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down from 160 against the editor text, leaving out the mention watcher's
                // trailing with-text. For example, 170 characters with a 20-character trailer
                // leave 160 - 170 + 20 = 10, shown grey; any negative result turns pink.
                int remaining = 160 - s.length() + mMentionWatcher.getWithLength();
                mPostCharCountLabel.setText(remaining + "");
                if (remaining >= 0) {
                    mPostCharCountLabel.setTextColor(getResources().getColor(R.color.grey_aa));
                } else {
                    mPostCharCountLabel.setTextColor(getResources().getColor(R.color.pink_warning));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        // Tracks mentions typed in the editor and lists matches in the results layout; the
        // mention-added callback does nothing here.
        mMentionWatcher = new MentionTextWatcher(mPostEditorField, mMentionResultLayout);
        mMentionWatcher.setOnMentionsChangedListener(new MentionTextWatcher.OnMentionsChangedListener() {
            @Override
            public void onMentionAdded() {}
        });

        // Accepts a parse result only if it has data, an attachment and a title, and uses the
        // first image URL as the thumbnail. Any other response shows the parse error, and both
        // paths stop the spinner that parseAttachment started.
        mAttachmentListener = new ApiHttpManager.ResponseListener<PostAttachmentResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<PostAttachmentResponse> postAttachmentResponse) {
                if (postAttachmentResponse.isSuccessful() && postAttachmentResponse.getData() != null &&
                        postAttachmentResponse.getData().getAttachment() != null &&
                        postAttachmentResponse.getData().getAttachment().getTitle() != null) {

                    // Set attachment
                    mPost.setAttachment(postAttachmentResponse.getData().getAttachment());
                    if (mPost.getAttachment().getImage() != null &&
                            mPost.getAttachment().getImage().size() > 0) {
                        mPost.getAttachment().setImageUrl(mPost.getAttachment().getImage().get(0));
                    }

                    renderAttachment();
                } else {
                    Toast.makeText(CreatePostActivity.this, getString(R.string.create_post_error_parsing_link), Toast.LENGTH_LONG).show();
                }

                stopLoadingIndicator();
            }
        };

        // The picker cannot open while a submit waits for the upload, so the bitmap being uploaded
        // is not replaced mid-flight.
        mCameraIconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSubmitPending) {
                    mUploader.requestImageFromUser();
                }
            }
        });
        mTagFriendsIconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  Open tag friends
                ArrayList<String> mentionList = new ArrayList<String>();
                // Existing with-mentions are flattened into content then slug, two entries per
                // mention, for TagFriendsActivity. Slugs already in the text are sent as
                // excludeSlugs.
                for (PostBase.Mention mention : mMentionWatcher.getWithMentions()) {
                    mentionList.add(mention.getContent());
                    mentionList.add(mention.getSlug());
                }

                Intent tagFriendsIntent = TagFriendsActivity.getStartIntent(CreatePostActivity.this);
                tagFriendsIntent.putStringArrayListExtra("taggedMentionList", mentionList);
                tagFriendsIntent.putExtra("excludeSlugs", MentionUtils.getMentionSlugs(mPostEditorField));
                // The result comes back through onActivityResult under REQUEST_CODE_MENTIONS_LIST.
                CreatePostActivity.this.startActivityForResult(tagFriendsIntent, REQUEST_CODE_MENTIONS_LIST);
            }
        });
        findViewById(R.id.create_post_attach_link_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link typed here goes to mAttachDialogListener, which parses it
                mAttachmentDialogField = new EditText(CreatePostActivity.this);
                new AlertDialog.Builder(CreatePostActivity.this).setTitle(R.string.create_post_attach_link).setView(mAttachmentDialogField)
                        .setPositiveButton(R.string.create_post_attach, mAttachDialogListener).setNegativeButton(R.string.generic_cancel, null).show();
            }
        });
    }

    /**
     * Places the collapsed sharing layout directly under the editor by setting its top margin to
     * the divider's bottom edge. An expanded layout is left where it is.
     */
    private void positionShareLayout() {
        if (!mShareLayoutExpanded) {
            mSharingLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSharingLayout.getLayoutParams();
            lp.topMargin = mPostEditorBaseDivider.getBottom();
            mSharingLayout.setLayoutParams(lp);
        }
    }

    /**
     * Expanding animates the top margin to 0, and collapsing animates it back to the divider's
     * bottom plus one pixel, over 200 ms. Views that are not animated are switched before it
     * starts; the rest happens in onAnimationEnd, where mShareLayoutExpanded flips.
     */
    private void toggleShareLayout() {
        final boolean expand = !mShareLayoutExpanded;

        int collapsedTarget = expand ? 0 : mPostEditorBaseDivider.getBottom() + 1;
        TopMarginAnimation expandAnim = new TopMarginAnimation(mSharingLayout, collapsedTarget, !expand);

        // The media icons and the sharing-to label swap places in each state.
        mMediaSelectorLayout.setVisibility(expand ? View.GONE : View.VISIBLE);
        mSharingToLabel.setVisibility(expand ? View.VISIBLE : View.GONE);
        if (expand) {
            mIncludesLayout.setVisibility(View.GONE);

            // Hide keyboard when sharing layout opens
            hideKeyboard();
        } else { // collapsing
            // Hide selection layout as it's not animated, so we don't want
            // it to show briefly as the layout is collapsing
            mSharingSelectionLayout.setVisibility(View.GONE);
        }
        expandAnim.setDuration(200);
        expandAnim.setInterpolator(new DecelerateInterpolator());
        expandAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Flipped here, after the animation, so showSharingSelectionLayout sees the
                // expanded state it requires.
                mShareLayoutExpanded = !mShareLayoutExpanded;
                // Change arrow image once animation finishes
                mSharingArrowImage.setImageResource(
                        expand ? R.drawable.sharing_down_arrow : R.drawable.sharing_up_arrow);

                // If teams have not loaded yet, the teams response shows the selection layout
                // instead.
                if (expand) {
                    if (mTeamsDataLoaded) {
                        // Show layout when animation ends
                        showSharingSelectionLayout();
                    } else {
                        // Load teams data when layout opens
                        loadTeamsData();
                    }

                } else {
                    // Collapsing brings the includes row back with a fade.
                    fadeIn(mIncludesLayout);
                    mIncludesLayout.setVisibility(View.VISIBLE);
                }

            }
        });
        mSharingLayout.startAnimation(expandAnim);
    }

    /**
     * Shown only while expanded, so a teams response that arrives while the layout is collapsed
     * does not reveal it.
     */
    private void showSharingSelectionLayout() {
        if (mShareLayoutExpanded) {
            fadeIn(mSharingSelectionLayout);
            mSharingSelectionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Challenge posts need no teams, so the team section is hidden and marked as loaded. Otherwise
     * the user's teams are requested, and each becomes a PostTeamButtonLayout whose CheckView
     * joins the share machine, followed by a 1dp divider. A team matching mSelectedTeam is checked
     * and passed through updateState. An empty list hides the team section; a failed request shows
     * a toast, leaves mTeamsDataLoaded false and still reveals the selection layout.
     */
    private void loadTeamsData() {
        if (mChallengeId > 0) {
            mTeamsHeader.setVisibility(View.GONE);
            mMyTeamsLayout.setVisibility(View.GONE);
            mMyTeamsDivider.setVisibility(View.GONE);
            mTeamsDataLoaded = true;
        } else {
            ApiHttpManager.ResponseListener<TeamsResponse> listener = new ApiHttpManager.ResponseListener<TeamsResponse>(this) {
                @Override
                public void onDataUpdate(ApiResponse<TeamsResponse> res) {
                    if (res.isSuccessful() && res.getData().getTeams() != null) {
                        if (res.getData().getTeams().size() > 0) {
                            mTeamsHeader.setVisibility(View.VISIBLE);
                            mMyTeamsLayout.setVisibility(View.VISIBLE);
                            mMyTeamsLayout.removeAllViews();
                            for (Team team : res.getData().getTeams()) {
                                PostTeamButtonLayout teamButton = new PostTeamButtonLayout(CreatePostActivity.this, team);

                                // Registration can immediately disable and uncheck the team when
                                // ONLY_ME is already checked.
                                mShareMachine.registerOption(teamButton.getCheckView());

                                teamButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PostTeamButtonLayout button = (PostTeamButtonLayout) v;
                                        button.toggleChecked();
                                        // Toggling goes through updateState, which unchecks the
                                        // other teams and can switch privacy for a secret team.
                                        mShareMachine.updateState(button.getCheckView());
                                    }
                                });

                                mMyTeamsLayout.addView(teamButton);
                                mMyTeamsLayout.addView(LayoutInflater.from(CreatePostActivity.this)
                                        .inflate(R.layout.post_share_divider),
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        DimHelper.get().convertDPToPixels(1));

                                teamButton.restoreLayoutParams();

                                if (mSelectedTeam != null && team.getId() == mSelectedTeam.getId()) {
                                    teamButton.getCheckView().setValue(true);
                                    mShareMachine.updateState(teamButton.getCheckView());
                                }
                            }
                            mMyTeamsLayout.requestLayout();

                            showSharingSelectionLayout();
                        } else {
                            mTeamsHeader.setVisibility(View.GONE);
                            mMyTeamsLayout.setVisibility(View.GONE);
                        }

                        mTeamsDataLoaded = true;
                    } else {
                        Utils.makeCenterToast(CreatePostActivity.this, getString(R.string.create_post_error_load_teams));

                        showSharingSelectionLayout();
                    }

                    stopLoadingIndicator();
                }
            };
            this.startLoadingIndicator();
            TeamController.requestMyTeams(listener, 30, 1);
        }
    }

    /**
     * Only the privacy rows are created here; team options come from loadTeamsData.
     */
    private void setOptionClickListeners() {
        // Privacy options
        setOptionClickListener(mEveryoneLayout, mEveryoneCheckmark, OptCategory.PRIVACY, OptType.EVERYONE);
        setOptionClickListener(mFollowersLayout, mFollowersCheckmark, OptCategory.PRIVACY, OptType.FOLLOWERS);
        setOptionClickListener(mOnlyMeLayout, mOnlyMeCheckmark, OptCategory.PRIVACY, OptType.ONLY_ME);
    }

    /**
     * Wraps one option in a CheckView, with EVERYONE the only one checked at start, registers it,
     * and keeps it in the button's tag for the click handler. A privacy click can only check, so a
     * checked privacy option stays checked; other categories toggle. Every click then runs
     * updateState.
     */
    private void setOptionClickListener(View button, View checkmark, OptCategory cat, OptType type) {
        // Create a checkview object to track state
        CheckView cv = new CheckView(cat, type, button, checkmark, (type == OptType.EVERYONE));

        // Register option in the state machine
        mShareMachine.registerOption(cv);

        // Attach checkview to field for easy access
        button.setTag(cv);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckView cv = (CheckView) v.getTag();

                if (cv.getCategory() == OptCategory.PRIVACY) {
                    cv.setValue(true);
                } else {
                    cv.setValue(cv.getValue() ? false : true);
                }

                mShareMachine.updateState(cv);
            }
        });
    }

    /**
     * Starts the fade-in animation; callers set the view to VISIBLE right after.
     */
    private void fadeIn(View view) {
        Animation animFadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.post_include_fade_in);
        view.startAnimation(animFadeIn);
    }

    /**
     * Messages hide the type selector. For other posts the hint depends on the type and on whether
     * this is a challenge post, four cases in all, and any type other than accomplishment is
     * treated like thought.
     */
    private void renderType() {
        if (mPost.isMessage()) {
            mPostTypesLayout.setVisibility(View.GONE);
        } else {
            mPostTypesLayout.setVisibility(View.VISIBLE);
            if (mPost.isAccomplishment()) {
                if (mChallengeId <= 0) {
                    mPostEditorField.setHint(getString(R.string.create_post_what_have_you_done));
                } else {
                    mPostEditorField.setHint(getString(R.string.create_post_respond_to_challenge));
                }

                mPostTypeAccomplishmentLabel.setSelected(true);
                mPostTypeThoughtLabel.setSelected(false);
            } else {
                if (mChallengeId <= 0) {
                    mPostEditorField.setHint(getString(R.string.create_post_whats_on_your_mind));
                } else {
                    mPostEditorField.setHint(getString(R.string.create_post_ask_about_challenge));
                }

                mPostTypeAccomplishmentLabel.setSelected(false);
                mPostTypeThoughtLabel.setSelected(true);
            }
        }
    }

    /**
     * A failed upload with a bitmap still present is retried first. That sets mUploadInProgress,
     * so this submit is held as pending. While uploading, only the pending flag and spinner are
     * set, and the upload success handler calls back here.
     */
    private void submitPost() {
        // Try uploading media before submission if previous upload failed and user still has media
        if (mUploadFailed && mPost.getMediaBitmap() != null) {
            requestMediaUpload();
        }

        if (mUploadInProgress) {
            mSubmitPending = true;
            startLoadingIndicator();
        } else {
            LkEvents.log("CreatePostActivity", "Submitting post.", LkEvents.BREADCRUMB);
            String postBody = mPostEditorField.getText().toString();
            // The last getWithLength() characters, the mention watcher's with-text, are cut from
            // the body before the checks. For example, "Ran 5k with Ann" with a 9-character
            // trailer " with Ann" leaves "Ran 5k".
            if (postBody != null) {
                postBody = postBody.substring(0, postBody.length() - mMentionWatcher.getWithLength());
            } else {
                postBody = "";
            }
            // The body must contain non-whitespace, and nothing happens while an earlier submit is
            // in flight. A body over 160 characters after the cut is refused with a toast, and
            // both flags are reset.
            if (!mSubmittingPost && postBody.trim().length() >= 1) {
                mSubmittingPost = true;
                if (postBody.length() > 160) {
                    mSubmittingPost = false;
                    mSubmitPending = false;
                    Utils.makeCenterToast(CreatePostActivity.this, getString(R.string.create_post_error_post_too_long));
                } else {
                    mPost.setBody(postBody);

                    // The list starts empty, so it is always sent holding the single value -1.
                    List<Integer> sharingWith = new ArrayList<Integer>();
                    if (sharingWith.size() == 0) sharingWith.add(Integer.valueOf(-1));
                    mPost.setSharingWith(sharingWith);
                    // Mentions are taken from the watcher when the post is sent, separately from
                    // the body text.
                    mPost.setMentions(mMentionWatcher.getPostMentions());

                    CreatePostRequest postRequest = new CreatePostRequest();
                    postRequest.setPost(mPost);


                    // Every outcome clears both submit flags. On success the returned post is
                    // synced locally, RESULT_OK with its id is set on the parent activity when
                    // there is one (otherwise on this one), and the activity finishes. On error
                    // the server's message is shown when data came back, or a toast and a log
                    // entry for an exception.
                    ApiHttpManager.ResponseListener<PostResponse> listener = new ApiHttpManager.ResponseListener<PostResponse>(CreatePostActivity.this) {
                        @Override
                        public void onDataUpdate(ApiResponse<PostResponse> postResponse) {
                            mSubmittingPost = false;
                            mSubmitPending = false;

                            if (postResponse.isSuccessful()) {
                                Post post =  PostManager.syncPost(postResponse.getData().getPost());
                                Intent intent = new Intent();
                                intent.putExtra(RESULT_POST_ID, post.getId());

                                if (getParent() == null) {
                                    CreatePostActivity.this.setResult(Activity.RESULT_OK, intent);
                                } else {
                                    getParent().setResult(Activity.RESULT_OK, intent);
                                }

                                finish();
                            } else {
                                if (postResponse.getData() != null) {
                                    Utils.showErrorMessage(CreatePostActivity.this, getString(R.string.create_post_error_creating), postResponse.getData().getError().getMessage());
                                } else if (postResponse.getEx() != null) {
                                    Utils.makeCenterToast(CreatePostActivity.this, "Unable to create post!");
                                    LkLog.e("CREATE POST", "Error creating post: "+postResponse.getEx().getMessage(), postResponse.getEx());
                                }
                                LkEvents.log("CreatePostActivity", "Error submitting post.", LkEvents.BREADCRUMB);
                                stopLoadingIndicator();
                            }
                        }

                        @Override
                        public void onCancel() {
                            mSubmittingPost = false;
                            mSubmitPending = false;
                            stopLoadingIndicator();
                        }

                        @Override
                        public void onNoResponse() {
                            mSubmittingPost = false;
                            mSubmitPending = false;
                            stopLoadingIndicator();
                        }
                    };

                    hideKeyboard();
                    // Progress reporting is switched on only when a bitmap is attached.
                    if (mPost.getMediaBitmap() != null) {
                        listener.setProgressReportMode(true);
                    }
                    startLoadingIndicator();

                    PostController.create(postRequest, listener);
                }
            }
        }
    }

    /**
     * Hiding is posted to the view's queue so it runs after the focus change has been handled.
     */
    private void setKeyboardHideOnUnfocus(View v) {
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (!focused) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            CreatePostActivity.this.hideKeyboard();
                        }
                    });
                }
            }
        });
    }

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard in place if the user opened it explicitly.
     */
    private void hideKeyboard() {
        InputMethodManager kb = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        kb.hideSoftInputFromWindow(mPostEditorField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Shows or hides the preview based on mPost's bitmap. A bitmap clears any link attachment and
     * renders it away; renderAttachment's empty branch does not call back here, so the two methods
     * cannot loop. The loading indicator is stopped in both cases.
     */
    private void renderMediaPreview() {
        mMediaPreviewImage.setImageBitmap(mPost.getMediaBitmap());

        if (mPost.getMediaBitmap() == null) {
            mMediaLayout.setVisibility(View.GONE);
            // Without media the tag-friends icon returns, because renderAttachment hides it while
            // a bitmap exists.
            mTagFriendsIconImage.setVisibility(View.VISIBLE);

            mCameraIconImage.setSelected(false);
            // Hide clear label
            mMediaClearImage.setVisibility(View.GONE);
            mMediaClearImage.setOnClickListener(null);
        } else {
            hideKeyboard();
            mPost.setAttachment(null);
            renderAttachment();

            mCameraIconImage.setSelected(true);

            mMediaLayout.setVisibility(View.VISIBLE);

            // Render media preview and show clear label
            mMediaClearImage.setVisibility(View.VISIBLE);

            mMediaClearImage.setOnClickListener(mMediaClearListener);
        }

        stopLoadingIndicator();
    }

    /**
     * Only the mentions request code is handled here; every other result goes to the media
     * selector to finish a pick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_MENTIONS_LIST) {
            if (resultCode == Activity.RESULT_OK && data != null
                    && data.hasExtra(RESULT_MENTIONS_LIST)) {
                mMentionWatcher.importWithMentions(
                        data.getStringArrayListExtra(RESULT_MENTIONS_LIST));
            }
        } else {

            // Handle state change for media uploader
            mUploader.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null bitmap shows an error and leaves mPost as it was. A real bitmap is stored and
     * uploaded at once, before the preview is rendered. The start-loading and stop-loading
     * callbacks swap the loader and the media layout.
     */
    private MediaSelector.OnMediaSelectListener getMediaUploadListener() {
        return new MediaSelector.OnMediaSelectListener() {
            @Override
            public void onMediaSelect(Bitmap bitmap) {
                mMediaPreviewImage.setImageBitmap(null);
                mMediaLoader.setVisibility(View.GONE);
                if (bitmap == null) {
                    Utils.makeCenterToast(CreatePostActivity.this, getString(R.string.generic_unable_to_upload_image));
                    LkEvents.log("Image Uploads", "Create Post bitmap upload is null.", LkEvents.ERROR);
                } else {
                    mPost.setMediaBitmap(bitmap);
                    requestMediaUpload();
                }

                renderMediaPreview();
            }

            @Override
            public void onStartLoading() {
                mMediaLoader.setVisibility(View.VISIBLE);
                mMediaLayout.setVisibility(View.GONE);
            }

            @Override
            public void onStopLoading() {
                mMediaLoader.setVisibility(View.GONE);
                mMediaLayout.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Uploads mPost's bitmap as "post_media". The old token is cleared first, so only the token
     * returned for this bitmap ends up in the request. Success stores the new token and resumes a
     * pending submit; failure shows retry and resets the submit flags.
     */
    private void requestMediaUpload() {
        ApiHttpManager.ResponseListener<MediaUploadResponse> listener = new ApiHttpManager.ResponseListener<MediaUploadResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<MediaUploadResponse> res) {
                mUploadInProgress = false;
                // Pivot for the scale animations: half the measured height, used for both axes.
                float center = mMediaUploadImage.getMeasuredHeight() / 2f;
                if (res != null && res.isSuccessful()) {
                    mPost.setMedia(res.getData().getMediaUpload().getToken());

                    // Grows the checkmark from 20% to full size around its center over 400 ms.
                    // Setting the percentage to 0 first also ends the pulse loop, whose handlers
                    // continue only at 100 or more.
                    ScaleAnimation growAnim = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, center, center);
                    growAnim.setDuration(400);
                    growAnim.setInterpolator(new DecelerateInterpolator());

                    mMediaUploadImage.setPercentage(0);
                    mMediaUploadImage.setImageResource(R.drawable.white_checkmark);
                    mMediaUploadImage.clearAnimation();
                    mMediaUploadImage.startAnimation(growAnim);

                    // Resume submit if pending
                    if (mSubmitPending) {
                        submitPost();
                    }
                } else {
                    // Marks the failure so the next submit retries, and clears the pending and
                    // submitting flags so the user can submit again.
                    mUploadFailed = true;
                    Utils.makeCenterToast(CreatePostActivity.this, "Unable to upload image");

                    mMediaRetryLabel.setVisibility(View.VISIBLE);
                    mMediaUploadImage.setPercentage(0);
                    mSubmitPending = false;
                    mSubmittingPost = false;
                    stopLoadingIndicator();
                }
            }

            @Override
            public void onReportProgress(int progressPct) {
                // Progress is ignored once the upload is no longer in progress.
                if (mUploadInProgress) {
                    mMediaUploadImage.setPercentage(progressPct);

                    // If we've hit 100% shrink the indicator and start pulsing
                    if (progressPct >= 100) {
                        // At 100% with no response yet, the indicator shrinks from full size to
                        // 20% after a 400 ms delay, then alternates between 20% and 40% every 400
                        // ms for as long as the percentage stays at 100 or more.
                        float center = mMediaUploadImage.getMeasuredHeight() / 2f;

                        final ScaleAnimation pulseInAnim = new ScaleAnimation(0.2f, 0.4f, 0.2f, 0.4f, center, center);
                        pulseInAnim.setDuration(400);
                        pulseInAnim.setInterpolator(new DecelerateInterpolator());
                        pulseInAnim.setFillAfter(true);

                        final ScaleAnimation pulseOutAnim = new ScaleAnimation(0.4f, 0.2f, 0.4f, 0.2f, center, center);
                        pulseOutAnim.setDuration(400);
                        pulseOutAnim.setInterpolator(new DecelerateInterpolator());
                        pulseOutAnim.setFillAfter(true);

                        pulseInAnim.setAnimationListener(new Animation.AnimationListener() {
                           @Override
                           public void onAnimationStart(Animation animation) {}

                           @Override
                           public void onAnimationEnd(Animation animation) {
                               // Keep going if still at 100%
                               if (mMediaUploadImage.getPercentage() >= 100) {
                                   mMediaUploadImage.startAnimation(pulseOutAnim);
                               }
                           }

                           @Override
                           public void onAnimationRepeat(Animation animation) {}
                        });

                        pulseOutAnim.setAnimationListener(new Animation.AnimationListener() {
                           @Override
                           public void onAnimationStart(Animation animation) {}

                           @Override
                           public void onAnimationEnd(Animation animation) {
                               // Keep going if still at 100%
                               if (mMediaUploadImage.getPercentage() >= 100) {
                                   mMediaUploadImage.startAnimation(pulseInAnim);
                               }
                           }

                           @Override
                           public void onAnimationRepeat(Animation animation) {}
                        });

                        ScaleAnimation shrinkAnim = new ScaleAnimation(1f, 0.2f, 1f, 0.2f, center, center);
                        shrinkAnim.setDuration(400);
                        shrinkAnim.setInterpolator(new DecelerateInterpolator());
                        shrinkAnim.setFillAfter(true);
                        shrinkAnim.setStartOffset(400);

                        shrinkAnim.setAnimationListener(new Animation.AnimationListener() {
                           @Override
                           public void onAnimationStart(Animation animation) {}

                           @Override
                           public void onAnimationEnd(Animation animation) {
                               // Start pulsing after shrink ends
                               mMediaUploadImage.startAnimation(pulseInAnim);
                           }

                           @Override
                           public void onAnimationRepeat(Animation animation) {}
                        });

                        mMediaUploadImage.startAnimation(shrinkAnim);
                    }
                }
            }

            @Override
            public void onCancel() {
                stopLoadingIndicator();
            }

            // No response resets the submit flags, shows retry and stops the spinner.
            @Override
            public void onNoResponse() {
                mUploadInProgress = false;
                mSubmitPending = false;
                mSubmittingPost = false;
                mMediaRetryLabel.setVisibility(View.VISIBLE);
                Utils.makeCenterToast(CreatePostActivity.this, "Unable to upload image");
                stopLoadingIndicator();
            }
        };

        mMediaRetryLabel.setVisibility(View.GONE);
        mUploadInProgress = true;
        mUploadFailed = false;
        mMediaUploadImage.clearAnimation();
        mMediaUploadImage.setPercentage(0);
        mMediaUploadImage.setImageBitmap(null);
        mPost.setMedia(null);
        listener.setProgressReportMode(true);

        // Cancel any pending uploads
        ApiHttpManager.getTaskManager().cancelTasks(this);

        MediaController.upload(listener, new MediaUpload(mPost.getMediaBitmap(), "post_media"));
    }

    /**
     * Sends the link to the server for parsing; mAttachmentListener shows the result and stops the
     * spinner started here.
     */
    private void parseAttachment(String link) {
        startLoadingIndicator();
        PostController.parseAttachment(mAttachmentListener, link);
    }

    /**
     * Showing an attachment clears the bitmap and token and renders the empty preview, then hides
     * the camera icon. Clearing the attachment brings back the camera icon and, if a bitmap
     * exists, hides the tag-friends icon.
     */
    private void renderAttachment() {
        if (mPost.getAttachment() == null) {
            mAttachmentLayout.setVisibility(View.GONE);

            if (mPost.getMediaBitmap() != null) {
                mTagFriendsIconImage.setVisibility(View.GONE);
            }
            mTagFriendsIconImage.setSelected(false);
            mCameraIconImage.setVisibility(View.VISIBLE);
            mAttachmentClearImage.setOnClickListener(null);
        } else {
            hideKeyboard();

            if (mPost.getAttachment().getImageUrl() != null) {
                // The thumbnail loads only when the parser supplied an image URL.
                LkImageLoader.get().displayImageLoadable(new ImageLoadable(mPost.getAttachment().getImageUrl(), this.mAttachmentThumbImage));
            }

            // Both the uploaded token and the bitmap are cleared here.
            mPost.setMedia(null);
            mPost.setMediaBitmap(null);
            renderMediaPreview();

            mCameraIconImage.setVisibility(View.GONE);

            mAttachmentLayout.setVisibility(View.VISIBLE);

            mTagFriendsIconImage.setSelected(true);
            mTagFriendsIconImage.setVisibility(View.VISIBLE);

            mAttachmentTitleLabel.setText(mPost.getAttachment().getTitle());
            mAttachmentDescLabel.setText(mPost.getAttachment().getDescription());

            mAttachmentClearImage.setOnClickListener(mClearAttachmentListener);
        }
    }


    /**
     * Updates the stored current user and reapplies loadInitialState on success; failed responses
     * change nothing.
     */
    private void refreshCurrentUser(){
        ApiHttpManager.ResponseListener<UserResponse> userListener = new ApiHttpManager.ResponseListener<UserResponse>(this){
            @Override
            public void onDataUpdate(ApiResponse<UserResponse> userResponse) {
                if(userResponse.isSuccessful() && userResponse.getData().getUser() != null){
                    CurrentUser.update(userResponse.getData().getUser());
                    mShareMachine.loadInitialState();
                }
            }
        };
        UserController.requestMe(userListener);
    }


    // Object used to track the state of a checkable option
    public static class CheckView {
        private OptCategory category;
        private OptType type;
        private View button;
        private View checkmark;
        private Boolean value;

        public CheckView(OptCategory category, OptType type, View button, View checkmark, Boolean value) {
            this.category = category;
            this.type = type;
            this.button = button;
            this.checkmark = checkmark;
            this.value = value;
        }

        public OptCategory getCategory() {
            return category;
        }

        public OptType getType() {
            return type;
        }

        public View getButton() {
            return button;
        }

        public View getCheckmark() {
            return checkmark;
        }

        public Boolean getValue() {
            return value;
        }

        /**
         * Updates the value and the checkmark together; INVISIBLE keeps the checkmark's space in
         * the row. The value must not be null, because it is unboxed.
         */
        public void setValue(Boolean value) {
            this.value = value;
            checkmark.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
            checkmark.invalidate();
        }

        /**
         * A disabled option looks selected and is not enabled. removeValue also unchecks it, but
         * does not run updateState.
         */
        public void disable(boolean removeValue) {
            button.setEnabled(false);
            button.setSelected(true);
            if (removeValue) {
                setValue(false);
            }
        }

        public void enable() {
            button.setEnabled(true);
            button.setSelected(false);
        }
    }


    /**
     * An inner class because it writes mPost and the activity's labels and indicator images. opts
     * holds every registered option in order, privacy rows first and teams as they load;
     * selectedTeamOpt is the checked team or null.
     */
    public class SharingStateMachine {
        List<CheckView> opts = new ArrayList<CheckView>();
        CheckView selectedTeamOpt = null;

        /**
         * A team option added while ONLY_ME is checked starts disabled and unchecked, matching
         * what updateTeamsState does when ONLY_ME is chosen.
         */
        public void registerOption(CheckView cv) {
            opts.add(cv);

            if (cv.getCategory() == OptCategory.TEAMS) {
                CheckView onlyMeOpt = findOpt(OptType.ONLY_ME);
                if (onlyMeOpt != null && onlyMeOpt.getValue()) {
                    cv.disable(true);
                }
            }
        }

        /**
         * Runs from onCreate and again after the current user refreshes. A message with a
         * recipient checks ONLY_ME and names the recipient on its row. A challenge disables
         * ONLY_ME and teams, and a PARTICIPANTS challenge also disables everyone and checks the
         * members row. It relies on findOpt finding the privacy rows, so it must run after
         * initShareLayout.
         */
        public void loadInitialState() {
            // Set to 'Only me' if messaging
            if (mPost.isMessage() && mPost.getRecipient() != null) {
                CheckView onlyMeOpt = findOpt(OptType.ONLY_ME);
                onlyMeOpt.setValue(true);
                mShareMachine.updateState(onlyMeOpt);

                mOnlyMeLabel.setText(getString(R.string.create_post_only_recipient) + mPost.getRecipient().getFirstName());
            }

            if (mChallengeId > 0) {
                CheckView onlyMeOpt = findOpt(OptType.ONLY_ME);
                onlyMeOpt.disable(true);

                // Disable teams
                setEnabled(OptCategory.TEAMS, false, true);

                if (mChallengeVisibility == ChallengeBase.Visibility.PARTICIPANTS) {
                    // Set to 'Challenge members'
                    CheckView everyoneOpt = findOpt(OptType.EVERYONE);
                    everyoneOpt.disable(true);

                    CheckView followersOpt = findOpt(OptType.FOLLOWERS);
                    followersOpt.setValue(true);
                    mShareMachine.updateState(followersOpt);
                }
            }
        }

        /**
         * Privacy is applied before teams. Both halves can call updateState again for secret-team
         * rules, so one change may pass through several rounds.
         */
        public void updateState(CheckView cv) {
            updatePrivacyState(cv);
            updateTeamsState(cv);
        }

        /**
         * A checked privacy option unchecks the others and sets the visibility and indicator icon.
         * FOLLOWERS maps to TEAM_MEMBERS with a team chosen, FOLLOWERS without one, and
         * CHALLENGE_PARTICIPANTS in a challenge; ONLY_ME maps to ONLY_ME; anything else maps to
         * EVERYONE. The team test uses selectedTeamOpt as it is when this runs, before
         * updateTeamsState changes it.
         */
        private void updatePrivacyState(CheckView cv) {
            if (cv != null) {
                if (cv.getCategory() == OptCategory.PRIVACY) {
                    // Disable all other privacy opts when one is checked
                    for (CheckView opt : opts) {
                        // Only process privacy opts
                        if (opt.getCategory() == OptCategory.PRIVACY) {
                            if (cv.getButton() != opt.getButton()) {
                                // Disable all options not selected
                                opt.setValue(false);
                            }
                        }
                    }

                    int newResId = R.drawable.sharing_icon_world;
                    switch (cv.getType()) {
                        case FOLLOWERS:
                            newResId = R.drawable.sharing_icon_followers;
                            // Only an id of exactly -1 counts as outside a challenge here.
                            if (mChallengeId == -1) {
                                mPost.setVisibility(selectedTeamOpt != null ? PostBase.Visibility.TEAM_MEMBERS : PostBase.Visibility.FOLLOWERS);
                            } else {
                                mPost.setVisibility(PostBase.Visibility.CHALLENGE_PARTICIPANTS);
                            }
                            break;
                        case ONLY_ME:
                            newResId = R.drawable.sharing_icon_lock;
                            mPost.setVisibility(PostBase.Visibility.ONLY_ME);
                            break;
                        default:
                            newResId = R.drawable.sharing_icon_world;
                            mPost.setVisibility(PostBase.Visibility.EVERYONE);
                            break;
                    }

                    mPrivacyIndicatorImage.setImageResource(newResId);
                } else if (cv.getCategory() == OptCategory.TEAMS && cv.getValue()
                        && ((PostTeamButtonLayout) cv.getButton()).isSecretTeam()) {
                    // Secret teams may only share with team members
                    CheckView onlyTeam = findOpt(OptType.FOLLOWERS);
                    onlyTeam.setValue(true);
                    updateState(onlyTeam);
                }
            }
        }

        /**
         * A team change sets the request's team id (-1 when unchecked or in a challenge) and
         * unchecks every other team. It then shows the checked team's icon with the members label,
         * or hides the icon. A privacy change outside a challenge disables and clears teams for
         * ONLY_ME, enables them otherwise, and drops a secret team when EVERYONE is picked.
         */
        private void updateTeamsState(CheckView cv) {
            if (cv != null) {
                if (cv.getCategory() == OptCategory.TEAMS) {
                    boolean hasSelection = false;

                    if (cv.getValue() && mChallengeId == -1) {
                        Team team = ((PostTeamButtonLayout) cv.getButton()).getTeam();
                        mPost.setTeamId(team.getId());
                    } else {
                        mPost.setTeamId(-1);
                    }

                    // Only allow one team select
                    for (CheckView opt : opts) {
                        // Only process team opts
                        if (opt.getCategory() == OptCategory.TEAMS) {
                            if (cv.getButton() != opt.getButton()) {
                                // Disable all other teams when one is checked
                                opt.setValue(false);
                            }
                            // hasSelection ends true only if some team, normally cv itself, is
                            // still checked.
                            hasSelection |= opt.getValue();
                        }
                    }

                    if (hasSelection) {
                        PostTeamButtonLayout teamButton = (PostTeamButtonLayout) cv.getButton();
                        mTeamIndicatorImage.setVisibility(View.VISIBLE);
                        mTeamIndicatorImage.setImageBitmap(teamButton.getIconBitmap());
                        mFollowersLabel.setText(getString(R.string.create_post_team_members));
                        selectedTeamOpt = cv;
                    } else {
                        mTeamIndicatorImage.setVisibility(View.GONE);
                        mFollowersLabel.setText(getString(R.string.create_post_followers));
                        selectedTeamOpt = null;
                    }
                } else if (cv.getCategory() == OptCategory.PRIVACY) {
                    if (mChallengeId > 0) {
                        // Challenge posts keep teams disabled, as loadInitialState left them.
                        return;
                    }

                    if (cv.getType() == OptType.ONLY_ME) {
                        mTeamIndicatorImage.setVisibility(View.GONE);

                        // Disable teams options
                        setEnabled(OptCategory.TEAMS, false, true);

                        mPost.setTeamId(-1);

                        mFollowersLabel.setText(getString(R.string.create_post_followers));
                    } else {
                        // Enable teams options
                        setEnabled(OptCategory.TEAMS, true, true);
                    }

                    // Secret teams only may share with team members
                    // but we need a team selected
                    if (cv.getType() == OptType.EVERYONE && selectedTeamOpt != null &&
                            ((PostTeamButtonLayout) selectedTeamOpt.getButton()).isSecretTeam()) {
                        // Unchecking the team and running it through updateState again clears its
                        // indicator, the team id and selectedTeamOpt.
                        selectedTeamOpt.setValue(false);
                        updateState(selectedTeamOpt);
                    }
                }
            }
        }

        /**
         * enable ignores removeValues; disabling with removeValues set also unchecks each option.
         */
        private void setEnabled(OptCategory category, boolean enabled, boolean removeValues) {
            for (CheckView opt : opts) {
                // Process only opts of the given category
                if (opt.getCategory() == category) {
                    if (enabled) {
                        opt.enable();
                    } else {
                        opt.disable(removeValues);
                    }
                }
            }
        }

        /**
         * Linear search that returns the first option of the given type, or null when none is
         * registered.
         */
        private CheckView findOpt(OptType type) {
            for (CheckView view : opts) {
                if (view.getType() == type) {
                    return view;
                }
            }
            return null;
        }
    }
}
