/*
 * Shows one user's profile. The top is a two-page swipeable header with name, avatar, location and
 * an action button on one page and the bio on the other. Below it sit shortcut buttons, a compose
 * bar and a paged list of that user's posts. onCreate builds the list with its header and footer
 * views, decides which touch gestures belong to the header scroller, the list or pull-to-refresh,
 * and then calls requestUser. That response merges into mUser, re-renders and schedules
 * requestPosts(true); later pages load from onScroll. render is the one place that copies User
 * fields into the views, and it runs again on every notification from the observed mUser. When the
 * activity is opened with the moderation extra, the activity result and an overlay record whether
 * a moderation action was taken.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.adapters.PostsAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ActivityFeedController;
import com.dalnomex.android.api.controllers.OffenseController;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.PostsResponse;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.datamanagers.PostManager;
import com.dalnomex.android.datamanagers.UserManager;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.ModerationOverlayView;
import com.dalnomex.android.views.NoResultsView;
import com.dalnomex.android.views.OptimizedImageView;
import com.dalnomex.android.views.ProfileListView;
import com.dalnomex.android.views.ProfilePicDialog;
import com.dalnomex.android.views.ProfileSnappingScrollView;
import com.dalnomex.android.views.SnappingHorizontalScrollView;
import com.dalnomex.android.views.UserModerationOverlayView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.holoeverywhere.widget.Toast;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Acts as its own list scroll listener, refresh listener and loading indicator. Paging,
 * pull-to-refresh and the menu spinner therefore all route through this one instance.
 */
public class ProfileActivity extends Activity implements AbsListView.OnScrollListener,
        LkActivity.OnRefreshListener, LoadingIndicator {

    /**
     * Intent extra keys read in onCreate; getStartIntent writes all four. The user id is an int
     * extra, and onCreate falls back to 0 when it is absent.
     */
    public static final String EXTRA_ACTIVITY_ID = "activityId";
    public static final String EXTRA_USER_ID     = "userId";
    public static final String EXTRA_FULL_NAME   = "fullName";
    public static final String EXTRA_IS_MODERATION  = "isModeration";
    /**
     * Request code for the compose screen. onActivityResult matches it and inserts the returned
     * post at the top of the list.
     */
    public static final int NEW_POST_RESULT = 1;

    private ProfilePicDialog mProfilePicDialog;

    private PostsAdapter  mPostsAdapter;
    private RelativeLayout mRelationshipStatusLayout;
    private TextView       mRelationshipMessageLabel;
    private Button         mRelationshipAcceptButton;
    private Button         mRelationshipDenyButton;
    private ProfileListView mPostsListView;
    private View           mPicturesButtonLayout;
    private View           mTeamsButtonLayout;
    private View           mConnectionsButtonLayout;
    private View           mBadgesButtonLayout;
    private OptimizedImageView mCoverPhotoImage;
    private OptimizedImageView mCoverPhotoBlurredImage;
    private OptimizedImageView mCoverDefaultImage;
    private ProfileSnappingScrollView mHeaderScrollView;
    private View               mHeaderPageIndicator1Image;
    private View               mHeaderPageIndicator2Image;
    private View               mProfileHeaderView;
    private View               mNewPostHeaderView;
    private View               mMessageLayout;
    private View               mPictureLayout;
    private TextView           mMessageLabel;
    private ProfileSnappingScrollView.TitlePageViewHolder mTitlePageHolder;
    private ProfileSnappingScrollView.DescPageViewHolder  mDescPageHolder;

    private View            mLoadingFooter;
    private NoResultsView   mEmptyFooter;
    /**
     * Holds the moderation permission from the last user response. The user response may arrive
     * before or after the menu exists, so onCreateOptionsMenu reads this flag as the settings
     * item's starting visibility.
     */
    private boolean         mShowSettingsPending = false;
    /**
     * Guard so only one posts request is in flight. It is set in requestPosts and cleared in both
     * onDataUpdate and onNoResponse.
     */
    private boolean         mPostsRequestInProgress = false;
    /**
     * Set from the pagination meta of each successful response. While true, scroll-driven requests
     * return early, but requestPosts(true) still goes through.
     */
    private boolean         mAtEndOfPostsList = false;
    /**
     * Stops render from reloading the avatar on every pass. resumeFragment clears it when the
     * current user was stale, so the picture loads again.
     */
    private boolean         mProfileImageRendered = false;

    /**
     * Starts at -1 so the first onScroll call, with firstVisibleItem 0, already counts as forward
     * movement.
     */
    private int    mCurrentFirstVisible = -1;

    private MenuRefreshItem mRefreshItem;

    private PullToRefreshLayout mPullToRefreshLayout;
    private PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Cached measured height of the profile header. A value of 0 or below tells getHeaderHeight to
     * measure again; onConfigurationChanged sets it to -1.
     */
    private int mHeaderHeight;
    private boolean mIsHeaderScrollable = false;
    private boolean mHeaderDataDisplayed = false;
    /**
     * Set by render when there is no usable cover and never cleared in this class. While true,
     * getUserListener starts the posts request with no delay instead of 200 ms.
     */
    private boolean mUseDefaultBackground = false;
    /**
     * Lets fadeHeader and unfadeHeader each run their animations only once per state change, even
     * though scroll callbacks call them repeatedly.
     */
    private boolean mBackgroundIsFading = false;
    private AccelerateInterpolator mFadeInterpolator;

    private MenuItem mSettingsItem;

    private User mUser;

    /**
     * Start point of the current touch. Only the pull-to-refresh verifier writes these, on
     * ACTION_DOWN, and the list's intercept listener reuses the same values.
     */
    private float mLastX;
    private float mLastY;


    /**
     * mSourceIsOffense records that the screen was opened from moderation. mIsInitialOffenseLoad
     * makes the first posts response open the overlay; showModeration clears it when it inflates
     * the overlay.
     */
    private boolean mSourceIsOffense;
    private boolean mIsInitialOffenseLoad;
    private UserModerationOverlayView mModerationOverlay;

    /**
     * Kept in a field so onDestroy can remove the same Observer instance that onCreate added to
     * mUser.
     */
    private Observer userChangeObserver;

    /**
     * Feed filter passed to every PostController.requestAll call. Nothing in this class changes it
     * from "all".
     */
    private String mFeed = "all";

    /**
     * Builds the intent that onCreate reads. showModeration travels as EXTRA_IS_MODERATION, and a
     * null activityId means no feed item is marked read.
     */
    public static Intent getStartIntent(Context ctx, int userId, String fullName, String activityId, boolean showModeration) {
        return new Intent(ctx, ProfileActivity.class)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_FULL_NAME, fullName)
                .putExtra(EXTRA_ACTIVITY_ID, activityId)
                .putExtra(EXTRA_IS_MODERATION, showModeration);
    }

    public static void start(Context ctx, int userId, String fullName, String activityId, boolean showModeration){
        ctx.startActivity(getStartIntent(ctx, userId, fullName, activityId, showModeration));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("ProfileActivity","Init.",LkEvents.BREADCRUMB);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.posts_list);

        // When CurrentUser.get(true) is null, setup stops here. The layout is already set, but the
        // list, headers, mUser and listeners stay unassigned.
        if (CurrentUser.get(true) == null) {
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The interpolator must exist before renderActionBarBackground runs, because it turns the
        // header's scroll fraction into action bar alpha.
        mFadeInterpolator = new AccelerateInterpolator();
        initFadingActionBar();


        mRefreshItem = new MenuRefreshItem();

     // setup activity
        Intent intent = getIntent();
        // Opening from an activity-feed entry marks that entry as read. The null listener means no
        // response is handled here.
        if (intent.getStringExtra(EXTRA_ACTIVITY_ID) != null) {
            String activityID = intent.getStringExtra(EXTRA_ACTIVITY_ID);
            ActivityFeedController.markItemAsRead(null, activityID);
        }

        // OFFENSE_UNMODERATED is set up front, so the caller gets it even when nothing is
        // moderated. onModerated replaces it with OFFENSE_MODERATED.
        mSourceIsOffense = intent.getBooleanExtra(EXTRA_IS_MODERATION, false);
        if (mSourceIsOffense) {
            setResult(OffensesActivity.OFFENSE_UNMODERATED);
            mIsInitialOffenseLoad = true;
        }

        // Starts from a User holding only the id from the intent, default 0, as passed through
        // UserManager.syncUser. The name from the intent is set right away, via Utils.toUnempty,
        // so the first render has a title before the network reply arrives.
        mUser = UserManager.syncUser(new User(intent.getIntExtra(EXTRA_USER_ID, 0)));
        mUser.setFullName(Utils.toUnempty(intent.getStringExtra(EXTRA_FULL_NAME)));

        mProfilePicDialog = new ProfilePicDialog(this);

        mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
        mPullToRefreshAttacher.setRefreshBarStyling(new ColorDrawable(getResources().getColor(R.color.black_opaque_1a)), getResources().getColor(R.color.white));
        // Pull-to-refresh may start unless a move belongs to the header scroller. The DOWN event
        // records the start point that isInteractingWithScrollViews later compares against.
        mPullToRefreshAttacher.setOnVerifyPullToRefreshListener(new PullToRefreshAttacher.OnVerifyPullToRefreshListener() {
            @Override
            public boolean onVerify(MotionEvent ev) {
                boolean scrollable = true;
                if ( ev.getAction() == MotionEvent.ACTION_DOWN ) {
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                } else if ( ev.getAction() == MotionEvent.ACTION_MOVE ) {
                    scrollable = !isInteractingWithScrollViews(ev);
                }

                return scrollable;
            }
        });

        // Both headers are inflated without a parent because the list adds them as header views.
        // The "h" tag lets renderActionBarBackground tell whether the list's top child is the
        // profile header.
        mProfileHeaderView = getLayoutInflater().inflate(R.layout.profile_header, null);
        mNewPostHeaderView = getLayoutInflater().inflate(R.layout.new_post_buttons, null);
        mProfileHeaderView.setTag("h");
        if (mUser == null) {
            mUser = CurrentUser.get(true);
        }

        mLoadingFooter = getLayoutInflater().inflate(R.layout.dot_loader_progressbar, null);
        mLoadingFooter.setTag("loading");

        // 10 dp of padding on every side around the empty-list message. Its text stays blank until
        // requestPosts picks a message.
        mEmptyFooter = (NoResultsView)getLayoutInflater().inflate(R.layout.empty_text, null, false);
        int emptyMessagePadding = DimHelper.get().convertDPToPixels(10);
        mEmptyFooter.setPadding(emptyMessagePadding, emptyMessagePadding, emptyMessagePadding, emptyMessagePadding);
        mEmptyFooter.setText("");
        mEmptyFooter.setTag("empty");

        mPostsRequestInProgress = false;
        mAtEndOfPostsList = false;

        // Must run after both headers are inflated and before render, which writes to the views
        // looked up here.
        initViews();

        mPostsListView = (ProfileListView)findViewById(android.R.id.list);
        mPostsListView.setBackgroundResource(R.color.app_bg);
        mPostsListView.setDivider(null);
        // The profile header is added first so it sits above the compose bar. The posts follow,
        // then whichever footers are attached.
        mPostsListView.addHeaderView(mProfileHeaderView);
        mPostsListView.addHeaderView(mNewPostHeaderView);
        // Both footers are added before setAdapter and removed just after it. This lets later
        // addFooterView and removeFooterView calls work on Android versions that only take footers
        // added before the adapter is set.
        mPostsListView.addFooterView(mLoadingFooter);
        mPostsListView.addFooterView(mEmptyFooter);

        // First render uses only what mUser holds now, usually just the name from the intent.
        // Header height and padding can settle before posts arrive.
        render();
        // 4 dp on the sides and bottom and 2 dp on top for the compose bar.
        int pad = DimHelper.get().convertDPToPixels(4);
        int tPad = DimHelper.get().convertDPToPixels(2);
        mNewPostHeaderView.setPadding(pad,tPad,pad,pad);

        // The adapter starts empty; requestPosts fills it.
        mPostsAdapter = new PostsAdapter(this, new ArrayList<Post>(), mPostsListView, false);
        mPostsListView.setAdapter(mPostsAdapter);
        mPostsListView.setOnScrollListener(this);


        if(mPostsListView.getAdapter() != null){
            mPostsListView.removeFooterView(mLoadingFooter);
            mPostsListView.removeFooterView(mEmptyFooter);
        }

        // Pulling the header scroller to its edge shows the sharp cover and hides the header text.
        // Any other scroll position, or any list scroll, restores them.
        mHeaderScrollView.setOnScrollChangedListener(new SnappingHorizontalScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if ( mHeaderScrollView.isPulledToEdge() ) {
                    fadeHeader();
                } else {
                    unfadeHeader();
                }
            }
        });

        // The header has two pages. Page 0 selects the first indicator, and any other page selects
        // the second.
        mHeaderScrollView.setOnPageChangedListener(new SnappingHorizontalScrollView.OnPageChangedListener() {
            @Override
            public void onPageChanged(int pageId, int totalPages) {
                if ( pageId == 0 ) {
                    mHeaderPageIndicator1Image.setSelected(true);
                    mHeaderPageIndicator2Image.setSelected(false);
                } else {
                    mHeaderPageIndicator1Image.setSelected(false);
                    mHeaderPageIndicator2Image.setSelected(true);
                }
            }
        });

        // On a move the header scroller claims, the listener returns 0, otherwise -1.
        // ProfileListView decides what these codes mean; dispatch always gets -1.
        mPostsListView.setMotionEventListener(new ProfileListView.ListMotionEventListener() {
            @Override
            public short onInterceptMotionEvent(MotionEvent ev) {
                short intercept = -1;
                if (ev.getAction() == MotionEvent.ACTION_MOVE){
                    boolean interactingWithScrollViews = isInteractingWithScrollViews(ev);
                    if (interactingWithScrollViews) {
                        intercept = 0;
                    }
                }
                return intercept;
            }

            @Override
            public short onDispatchMotionEvent(MotionEvent ev) {
                return -1;
            }
        });

        // Re-renders the header on every notification from mUser, whatever changed.
        userChangeObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                render();
            }
        };
        mUser.addObserver(userChangeObserver);

        // Starts the load chain: the user response renders the header and then schedules the first
        // posts request.
        requestUser();
    }

    /**
     * Looks up child views in the two inflated headers. The "accept" and "deny" tags are the
     * action strings the relationship click listener sends to UserController.updateConnection.
     */
    private void initViews() {
        mRelationshipStatusLayout = (RelativeLayout) mProfileHeaderView.findViewById(R.id.profile_relationship_status_layout);
        mRelationshipMessageLabel = (TextView) mProfileHeaderView.findViewById(R.id.profile_relationship_message_label);
        mRelationshipAcceptButton = (Button) mProfileHeaderView.findViewById(R.id.profile_relationship_accept_button);
        mRelationshipAcceptButton.setTag("accept");
        mRelationshipDenyButton = (Button) mProfileHeaderView.findViewById(R.id.profile_relationship_deny_button);
        mRelationshipDenyButton.setTag("deny");
        mPicturesButtonLayout = mProfileHeaderView.findViewById(R.id.profile_button_pictures_layout);
        mTeamsButtonLayout = mProfileHeaderView.findViewById(R.id.profile_button_teams_layout);
        mConnectionsButtonLayout = mProfileHeaderView.findViewById(R.id.profile_button_connections_layout);
        mBadgesButtonLayout = mProfileHeaderView.findViewById(R.id.profile_button_badges_layout);
        mCoverPhotoImage = (OptimizedImageView) mProfileHeaderView.findViewById(R.id.profile_cover_photo_image);
        mCoverPhotoBlurredImage = (OptimizedImageView) mProfileHeaderView.findViewById(R.id.profile_cover_photo_blurred_image);
        mCoverDefaultImage = (OptimizedImageView) mProfileHeaderView.findViewById(R.id.profile_cover_default_image);
        mHeaderScrollView = (ProfileSnappingScrollView) mProfileHeaderView.findViewById(R.id.profile_header_snap_scrollview);
        mHeaderPageIndicator1Image = mProfileHeaderView.findViewById(R.id.profile_header_page_indicator_1_image);
        mHeaderPageIndicator2Image = mProfileHeaderView.findViewById(R.id.profile_header_page_indicator_2_image);
        mMessageLayout = mNewPostHeaderView.findViewById(R.id.new_post_share_layout);
        mPictureLayout = mNewPostHeaderView.findViewById(R.id.new_post_picture_layout);
        mMessageLabel = (TextView) mNewPostHeaderView.findViewById(R.id.new_post_share_label);
    }

    /**
     * When viewing someone else, the current user is refreshed too. If the moderation overlay is
     * open it is collapsed first, and the user request waits 350 ms so the two don't overlap.
     */
    @Override
    public void onRefresh() {
        if(mUser != null && !CurrentUser.get(true).getId().equals(mUser.getId())) CurrentUser.refresh();
        if (mModerationOverlay != null && mModerationOverlay.isExpanded()) {
            hideModeration();
            mModerationOverlay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestUser();
                }
            }, 350);
        }else{
            requestUser();
        }

    }

    /**
     * Analytics session calls are wrapped so that any exception from them does not stop the
     * activity's start or stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        } catch (Exception ex) { }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception ex) { }
    }

    @Override
    public void onResume(){
        LkEvents.log("ProfileActivity","Resumed.",LkEvents.BREADCRUMB);
        super.onResume();
        resumeFragment();
    }

    /**
     * When CurrentUser.refreshIfStale reports a refresh, the avatar flag is cleared so the next
     * render reloads the picture. The pull-to-refresh layout is attached again on each resume; a
     * null layout is ignored.
     */
    private void resumeFragment(){
        if(CurrentUser.refreshIfStale()){
            mProfileImageRendered = false;
            requestUser();
        }
        setPullToRefreshLayout(mPostsListView.getPullToRefreshLayout());
    }

    @Override
	public void onDestroy(){
        if(mUser != null)
            mUser.deleteObserver(userChangeObserver);
		super.onDestroy();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case NEW_POST_RESULT: {
                // handle posting
                if (resultCode == RESULT_OK) {
                    // 0 stands for no post id. The post is inserted only if PostManager returns it
                    // with a body; otherwise nothing changes, not even a redraw.
                    int postId = data != null ? data.getIntExtra("postId", 0) : 0;
                    if (data != null && postId > 0) {
                        Post post = PostManager.getPost(postId);
                        if (post != null && post.getBody() != null) {
                            mPostsAdapter.insert(post,0);
                            mPostsListView.removeFooterView(mEmptyFooter);
                        }
                    } else {
                        mPostsAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case PostsAdapter.UPDATE_POST: {
                // remove the returned post, or refresh all posts
                if (resultCode == RESULT_OK) {
                    // -1 means no id came back. Only the first post with a matching id is removed,
                    // and the empty footer returns if that emptied the list.
                    int updatedPostId = -1;
                    if (data != null) {
                        updatedPostId = data.getIntExtra("postId", -1);
                    }
                    if (updatedPostId != -1) {
                        for (int i = 0; i < mPostsAdapter.getCount(); i++) {
                            Post post = mPostsAdapter.getItem(i);
                            if (post.getId().intValue() == updatedPostId) {
                                mPostsAdapter.remove(post);
                                break;
                            }
                        }
                        if (mPostsAdapter.getCount() == 0) {
                            mPostsListView.addFooterView(mEmptyFooter);
                        }
                    } else {
                        mPostsAdapter.getPostObserver().update(null, null);
                    }
                }
                break;
            }
        }
	}


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page only while scrolling forward and near the end. Example:
        // firstVisibleItem 10 and visibleItemCount 5 give 10 + 10 = 20; with totalItemCount 20 a
        // request is made. The total counts headers and footers too. requestPosts drops the call
        // if one is already running or the last page has been reached.
        if(firstVisibleItem > mCurrentFirstVisible
                // and we are within two screens of the end
                && (firstVisibleItem + visibleItemCount * 2) >= totalItemCount
                // and there are items
                && visibleItemCount > 0) {
            requestPosts(false);
        }

        mCurrentFirstVisible = firstVisibleItem;

        // Redraws whichever cover is showing so its parallax offset, enabled in render, follows
        // the list scroll.
        if (mCoverDefaultImage.getVisibility() == View.VISIBLE ) {
            mCoverDefaultImage.invalidate();
        } else {
            mCoverPhotoBlurredImage.invalidate();
        }

        // Any list scroll restores the header text and recomputes the action bar alpha from the
        // header's new position.
        unfadeHeader();
        renderActionBarBackground();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Delayed image loads run only once scrolling stops, and the adapter is told the scroll
        // state so it can hold back work while moving.
        if (scrollState == SCROLL_STATE_IDLE) {
            LkImageLoader.get().processDelayQueue();
            if(mPostsAdapter != null) mPostsAdapter.setIsScrolling(false);
        } else if(mPostsAdapter != null) mPostsAdapter.setIsScrolling(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mPostsAdapter != null) {
            mPostsAdapter.adjustMediaHeight();
        }
        render();
        mHeaderHeight = -1;
        initFadingActionBar();
        renderActionBarBackground();
    }



    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Up navigation builds a fresh task with LkActivity only when it is not already running,
        // then finishes this screen either way. Other items return false.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, LkActivity.class);
                if (!LkApplication.isLKActivityRunning()){
                    TaskStackBuilder.create(this)
                            .addNextIntent(upIntent)
                            .startActivities();
                }
                finish();
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // The settings item starts with the visibility the last user response decided. Its action
        // view toggles the moderation overlay: a second tap collapses it.
        mRefreshItem.initialize(menu, this);
        mRefreshItem.setLRPadding(7);
        mSettingsItem = menu.add("Settings");
        mSettingsItem.setActionView(R.layout.settings_button);
        mSettingsItem.setVisible(mShowSettingsPending);
        mSettingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mSettingsItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeration();
            }
        });
        return true;
    }

    @Override
    public void onBackPressed(){
        // Back collapses an open moderation overlay before it is allowed to close the activity.
        if (mModerationOverlay != null && mModerationOverlay.isExpanded()) {
            hideModeration();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startLoadingIndicator() {
        mRefreshItem.setLoadingState(true);
    }

    @Override
    public void stopLoadingIndicator() {
        // Also ends any pull-to-refresh in progress, so one stop call covers both the menu spinner
        // and the pull gesture.
        mRefreshItem.setLoadingState(false);
        // Let the PullToRefreshLayout know that we're done
        if ( mPullToRefreshAttacher != null ) mPullToRefreshAttacher.setRefreshComplete();
    }

    /**
     * A pull on the list calls onRefresh, the same path as the refresh menu item.
     */
    public void setPullToRefreshLayout(PullToRefreshLayout pullToRefreshLayout) {
        if (pullToRefreshLayout != null) {
            mPullToRefreshLayout = pullToRefreshLayout;
            // Give the PullToRefreshLayout the PullToRefreshAttacher,
            // and the OnRefreshListener
            mPullToRefreshLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    onRefresh();
                }
            });
        }
    }

    /**
     * Safe to call repeatedly. Page holders are created once, the avatar loads once per
     * mProfileImageRendered cycle, and the cover reloads only when its URL changes. Click
     * listeners and texts are re-applied on each pass.
     */
    private void render() {
        if ( mTitlePageHolder == null ) {
            mTitlePageHolder = mHeaderScrollView.addTitleView();
            mTitlePageHolder.secondaryLabel.setVisibility(View.GONE); // empty for profile activity
            mTitlePageHolder.actionButton.setVisibility(View.VISIBLE);
        }

        if ( mDescPageHolder == null ) {
            mDescPageHolder = mHeaderScrollView.addDescriptionView();
        }

        mHeaderScrollView.enableOverscroll();
        mHeaderScrollView.refreshPageIndicators();

        // set profile picture
        if ( mUser.getProfileImage() != null && mUser.getProfileImage().getLargeUrl() != null && ! mProfileImageRendered)
        {
            mProfileImageRendered = true;

            ImageLoadable il = new ImageLoadable(mUser.getProfileImage().getLargeUrl(), mTitlePageHolder.avatarImage);
            il.setFadeDelay(100);
            LkImageLoader.get().displayImageLoadable(il);
        }

        // set header background
        if ( mUser.getCover() != null && mUser.getCover().getMediumUrl() != null &&
                ! mUser.getCover().getMediumUrl().contains("missing"))
        {
            // only re-render when cover is changed
            if (! mUser.getCover().getMediumUrl().equals(mCoverPhotoBlurredImage.getTag())) {
                mCoverDefaultImage.setVisibility(View.GONE);
                mCoverPhotoBlurredImage.setUseParallax(true);
                mCoverPhotoImage.setUseParallax(true);

                // The last argument is true only on the first cover load, when the tag is still
                // null. The sharp cover loads hidden, and fadeHeader reveals it when the header is
                // pulled to its edge.
                LkImageLoader.get().displayImageLoadable(
                        new ImageLoadable(
                                mUser.getCover().getMediumBlurredUrl(),
                                mCoverPhotoBlurredImage, 0, false, (mCoverPhotoBlurredImage.getTag() == null ? true : false)));

                mCoverPhotoImage.setVisibility(View.INVISIBLE);
                LkImageLoader.get().displayImageLoadable(
                        new ImageLoadable(
                                mUser.getCover().getMediumUrl(),
                                mCoverPhotoImage, 0, false, false));

                // toggle for fading
                mCoverPhotoBlurredImage.setTag(mUser.getCover().getMediumUrl());
            }
        } else {
            // No usable cover: the default image is shown and the posts request later runs with no
            // delay.
            mUseDefaultBackground = true;
            mCoverDefaultImage.setVisibility(View.VISIBLE);
            mCoverDefaultImage.setUseParallax(true);
        }

        // Listeners are attached on every render. Each reads mUser when clicked, so it uses the
        // latest merged data.
        mPicturesButtonLayout.setOnClickListener(getPicturesClickListener());
        mTeamsButtonLayout.setOnClickListener(getTeamsClickListener());
        mConnectionsButtonLayout.setOnClickListener(getConnectionsClickListener());
        mBadgesButtonLayout.setOnClickListener(getBadgesClickListener());

        mTitlePageHolder.titleLabel.setText(mUser.getFullName());
        // The location line is hidden when it is missing or empty so it leaves no blank row.
        if ( mUser.getLocation() != null && mUser.getLocation().getText().length() > 0 ) {
            mTitlePageHolder.tertiaryLabel.setText(mUser.getLocation().getText());
            mTitlePageHolder.tertiaryLabel.setVisibility(View.VISIBLE);
        } else {
            mTitlePageHolder.tertiaryLabel.setVisibility(View.GONE);
        }

        // bio
        if ( mUser.getProfile() != null && mUser.getProfile().trim().length() > 0) {
            String bioText = mUser.getProfile().trim().replace("\n", "<br/>");
            mDescPageHolder.descLabel.setText(Html.fromHtml(bioText));
            Utils.linkify(mDescPageHolder.descLabel);
            mDescPageHolder.descLabel.setLinkTextColor(getResources().getColor(R.color.white));
        } else {
            mDescPageHolder.descLabel.setText(
                    Html.fromHtml(String.format(getResources().getString(R.string.profile_no_bio), mUser.getFirstName()))
            );
        }

        renderNewPostLayout();
        renderRelationship();
    }

    /**
     * Fades the action bar in as the profile header scrolls away. With header height 600 and the
     * top child at -300, scrollY is 300 and the ratio is 0.5. The default AccelerateInterpolator
     * squares that to 0.25, and 255 - round(63.75) gives alpha 191. When the top child is not the
     * header, the alpha is fully opaque.
     */
    private void renderActionBarBackground() {
        if (mPostsListView.getChildCount() == 0) return;

        int scrollY = Math.max(0, getHeaderHeight() + mPostsListView.getChildAt(0).getTop());

        if ( scrollY >= 0 && "h".equals(mPostsListView.getChildAt(0).getTag()) ) {
            setActionBarAlpha(Math.max(0, 255 - Math.round(255 * mFadeInterpolator.getInterpolation((1f * scrollY/getHeaderHeight())))));
        } else {
            // more than header
            setActionBarAlpha(255);
        }

    }

    /**
     * Each shortcut opens a related list for the profile's user id, reading mUser when clicked.
     */
    private View.OnClickListener getPicturesClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoGridActivity.start(ProfileActivity.this, mUser.getId(), mUser.getFirstName());
            }
        };
    }

    private View.OnClickListener getTeamsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullTeamListActivity.start(ProfileActivity.this, mUser.getId(), -1, mUser.getFirstName(), null, null);
            }
        };
    }

    private View.OnClickListener getConnectionsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectionsActivity.start(ProfileActivity.this, mUser.getId(), mUser.getFullName(), "all");
            }
        };
    }

    private View.OnClickListener getBadgesClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BadgesActivity.start(ProfileActivity.this, mUser.getId(), mUser.getFirstName());
            }
        };
    }

    /**
     * The compose bar is visible for every profile; only other users' profiles relabel it as send
     * message. The picture entry is tagged, and getNewPostClickListener turns a non-null tag into
     * the final true argument.
     */
    private void renderNewPostLayout() {
        if(!CurrentUser.get(true).getId().equals(mUser.getId())) {
            mMessageLabel.setText(getResources().getString(R.string.profile_send_message));
            mNewPostHeaderView.setVisibility(View.VISIBLE);
        } else {
            mNewPostHeaderView.setVisibility(View.VISIBLE);
        }

        mMessageLayout.setOnClickListener(getNewPostClickListener());
        mPictureLayout.setTag("picture");
        mPictureLayout.setOnClickListener(getNewPostClickListener());
    }

    /**
     * Composing is allowed on your own profile or on one you follow; otherwise a dialog explains
     * that you must follow first. Inside the allowed branch, publicPost is true only on your own
     * profile. A followed user therefore gets a "message" post aimed at their id with the hint
     * text.
     */
    private View.OnClickListener getNewPostClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPostHint = getResources().getString(R.string.profile_write_message);

                if(mUser.isFollowedByMe() || mUser.getId().equals(CurrentUser.get(true).getId())) {
                    final boolean publicPost = CurrentUser.get(true).getId().equals(mUser.getId())
                            || !mUser.isFollowedByMe() ? true : false;

                    Intent newPostIntent = CreatePostActivity.getStartIntent(
                            ProfileActivity.this,
                            (publicPost ? null : "message"),
                            -1,
                            (publicPost ? -1 : mUser.getId()),
                            (publicPost ? null : newPostHint),
                            -1, null, null, view.getTag() != null ? true : false
                    );

                    startActivityForResult(newPostIntent, NEW_POST_RESULT);
                } else {
                    String followToMsg = String.format(
                            getResources().getString(R.string.profile_follow_to_message),
                            mUser.getFullName()
                    );
                    Utils.showLkDialog(
                            ProfileActivity.this,
                            getResources().getString(R.string.generic_sorry),
                            followToMsg
                    );
                }
            }
        };
    }

    private void renderRelationship() {
        // On your own profile the action button opens the editor. On others it shows follow,
        // following or request sent, and its tag carries the action to send: "follow" by default,
        // "unfollow" when followed or pending.
        String relationActionText;
        String postButtonAction;
        // edit button for current user
        if(this.mUser.getId().equals(CurrentUser.get(true).getId())){
            mTitlePageHolder.actionButton.setVisibility(View.VISIBLE);
            mTitlePageHolder.actionButton.setText(getResources().getString(R.string.generic_edit));
            mTitlePageHolder.actionButton.setOnClickListener(getEditButtonClickListener());
            mRelationshipMessageLabel.setText(getResources().getString(R.string.profile_your_profile));
        } else {
            int bgImage = R.drawable.button_mediumgrey;
            relationActionText = getResources().getString(R.string.profile_follow);
            postButtonAction = "follow";
            if ( mUser.isFollowedByMe() ) {
                relationActionText = getResources().getString(R.string.profile_following);
                postButtonAction = "unfollow";
            } else if ( mUser.isFollowedByMe("pending") ) {
                relationActionText = getResources().getString(R.string.profile_request_sent);
                postButtonAction = "unfollow";
                bgImage = R.drawable.button_grey;
            }

            mTitlePageHolder.actionButton.setVisibility(View.VISIBLE);
            mTitlePageHolder.actionButton.setText(relationActionText);
            mTitlePageHolder.actionButton.setTag(postButtonAction);
            Utils.setBackgroundResource(mTitlePageHolder.actionButton, bgImage);
            mRelationshipMessageLabel.setText(mUser.getRelationshipMessage());

            mTitlePageHolder.actionButton.setOnClickListener(getRelationshipButtonClickListener());
        }

        // show the status layout if there is a pending request
        if(mUser.isFollowingMe("pending")){
            mRelationshipStatusLayout.setVisibility(View.VISIBLE);
            mRelationshipAcceptButton.setVisibility(View.VISIBLE);
            mRelationshipAcceptButton.setOnClickListener(getRelationshipButtonClickListener());
            mRelationshipDenyButton.setVisibility(View.VISIBLE);
            mRelationshipDenyButton.setOnClickListener(getRelationshipButtonClickListener());
        } else {
            mRelationshipStatusLayout.setVisibility(View.GONE);
            mRelationshipAcceptButton.setVisibility(View.INVISIBLE);
            mRelationshipAcceptButton.setOnClickListener(null);
            mRelationshipDenyButton.setVisibility(View.INVISIBLE);
            mRelationshipDenyButton.setOnClickListener(null);
        }
    }

    private View.OnClickListener getEditButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditProfileActivity.start(ProfileActivity.this);
            }
        };
    }

    /**
     * The action comes from the clicked view's tag: "follow" or "unfollow" from the action button,
     * "accept" or "deny" from the status buttons. The reply goes through getUserListener, which
     * merges, re-renders and reloads posts. Logging errors are swallowed.
     */
    private View.OnClickListener getRelationshipButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = (String) view.getTag();
                startLoadingIndicator();
                UserController.updateConnection(getUserListener(), mUser.getId(), action);
                try {
                    Map<String,String> data = new HashMap<String,String>();
                    data.put("Action",action);
                    LkEvents.log("Update Relationship",action, data,LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);
                }catch(Exception ex){}
            }
        };
    }

    /**
     * Decides whether a move belongs to the header scroller, judged from the DOWN point. A mostly
     * horizontal move counts when it began inside the header's visible rectangle. Example: DOWN at
     * (100,200) and MOVE at (160,220) give dx 60 > dy 20, so it is horizontal. A vertical move
     * also needs the scroller to report it can scroll in that direction; mLastY > current Y means
     * the finger moved up.
     */
    private boolean isInteractingWithScrollViews(MotionEvent ev) {
        Rect headerBoundsRect = new Rect();
        mHeaderScrollView.getGlobalVisibleRect(headerBoundsRect);

        // A header scrolled off screen has a visible height of 0, so neither branch claims the
        // gesture then.
        if ( Math.abs(ev.getX() - mLastX) > Math.abs(ev.getY() - mLastY)) {
            // horizontal movement, check if header bounds contains mLastY
            return headerBoundsRect != null
                    && headerBoundsRect.height() > 0
                    && mLastY > headerBoundsRect.top
                    && mLastY < headerBoundsRect.bottom;
        } else {
            // vertical movement, check if down/up direction is scrollable
            return mHeaderScrollView.requiresVerticalScrolling(mLastY > ev.getY())
                    && headerBoundsRect != null
                    && headerBoundsRect.height() > 0
                    && mLastY > headerBoundsRect.top
                    && mLastY < headerBoundsRect.bottom;
        }
    }

    /**
     * The measured height is 0 before the first layout, so this keeps measuring until a positive
     * value can be cached.
     */
    private int getHeaderHeight() {
        if ( mHeaderHeight <= 0 ) {
            mHeaderHeight = mProfileHeaderView.getMeasuredHeight();
        }
        return mHeaderHeight;
    }

    /**
     * The sharp cover fades in over 300 ms while the header text fades out and is then hidden. The
     * page indicators disappear at once. The flag makes repeated calls do nothing until
     * unfadeHeader runs.
     */
    private void fadeHeader() {
        if ( ! mBackgroundIsFading ) {
            mBackgroundIsFading = true;

            mCoverPhotoImage.invalidate(); // refresh before fading
            mCoverPhotoImage.setVisibility(View.VISIBLE);

            Animation backgroundUnstretchAnimation = AnimationUtils.loadAnimation(
                    CONTEXT, R.anim.fade_in);
            backgroundUnstretchAnimation.setDuration(300);
            backgroundUnstretchAnimation.setInterpolator(new DecelerateInterpolator());
            backgroundUnstretchAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // fade title and other overlayed text
            Animation titleFadeAnimation = AnimationUtils.loadAnimation(
                    CONTEXT, R.anim.fade_out);
            titleFadeAnimation.setDuration(300);
            titleFadeAnimation.setInterpolator(new DecelerateInterpolator());
            titleFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHeaderScrollView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            mHeaderPageIndicator1Image.setVisibility(View.INVISIBLE);
            mHeaderPageIndicator2Image.setVisibility(View.INVISIBLE);
            mCoverPhotoImage.startAnimation(backgroundUnstretchAnimation);
            mHeaderScrollView.startAnimation(titleFadeAnimation);
        }
    }

    /**
     * The reverse of fadeHeader over 400 ms. The header text is made visible before its fade-in
     * starts, and the sharp cover is hidden only once its fade-out ends.
     */
    private void unfadeHeader() {
        if ( mBackgroundIsFading ) {
            mBackgroundIsFading = false;

            Animation backgroundUnstretchAnimation = AnimationUtils.loadAnimation(
                    CONTEXT, R.anim.fade_out);
            backgroundUnstretchAnimation.setDuration(400);
            backgroundUnstretchAnimation.setInterpolator(new DecelerateInterpolator());
            backgroundUnstretchAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCoverPhotoImage.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            mHeaderScrollView.setVisibility(View.VISIBLE);
            Animation titleUnfadeAnimation = AnimationUtils.loadAnimation(
                    CONTEXT, R.anim.fade_in);
            titleUnfadeAnimation.setDuration(400);
            titleUnfadeAnimation.setInterpolator(new DecelerateInterpolator());
            titleUnfadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            mHeaderPageIndicator1Image.setVisibility(View.VISIBLE);
            mHeaderPageIndicator2Image.setVisibility(View.VISIBLE);
            mCoverPhotoImage.startAnimation(backgroundUnstretchAnimation);
            mHeaderScrollView.startAnimation(titleUnfadeAnimation);
        }
    }

    /**
     * Replaces the reference only; no observer is registered on the new User here.
     */
    public void setUser(User user){
        mUser = user;
    }

    /**
     * Each call builds a new response listener. The spinner is stopped inside that listener once
     * the reply is handled.
     */
    public void requestUser(){
         startLoadingIndicator();
        UserController.request(getUserListener(), mUser.getId());
    }

    public void becomeTestUser(){
    }

    /**
     * On success the reply merges into mUser and the header re-renders; on failure a toast is
     * shown. Either way the settings visibility and avatar click are updated, and the first posts
     * page is requested after 0 ms with the default background or 200 ms with a cover.
     */
    private ApiHttpManager.ResponseListener<UserResponse> getUserListener() {
        return new ApiHttpManager.ResponseListener<UserResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<UserResponse> userResponseApiResponse) {
                if (userResponseApiResponse.isSuccessful() &&
                        userResponseApiResponse.getData() != null &&
                        userResponseApiResponse.getData().getUser() != null
                   ) {
                    mUser.merge(userResponseApiResponse.getData().getUser());
                    render();
                } else {
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.profile_error_retrieving_user), Toast.LENGTH_LONG).show();
                }

                // Update settings button visibility
                mShowSettingsPending = mUser.canModerate();
                if(mSettingsItem != null) {
                    if(mShowSettingsPending) mSettingsItem.setVisible(true);
                    else mSettingsItem.setVisible(false);
                }

                mTitlePageHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog shows the original-size avatar URL, read when tapped.
                        mProfilePicDialog.show(mUser.getProfileImage().getOriginalUrl(), view); // showing profile picture
                    }
                });

                mPostsListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestPosts(true);
                    }
                }, (mUseDefaultBackground ? 0 : 200));

                stopLoadingIndicator();
            }
        };
    }

    /**
     * Only one posts request runs at a time. After a response flags the last page, a request for a
     * further page returns at once. replaceCurrent asks for the first page and swaps the list on success.
     */
    public void requestPosts(boolean replaceCurrent){
        if(mPostsRequestInProgress || (mAtEndOfPostsList && !replaceCurrent)) return;

        // The flag is set before the request is sent so scroll callbacks arriving meanwhile return
        // early at the guard above.
        mPostsRequestInProgress = true;
        // isReplacingCurrentPosts reports the replaceCurrent value given to this listener, so a
        // late first-page reply still clears the list.
        PostsResponse.Listener listener = new PostsResponse.Listener( replaceCurrent, this) {
            @Override
            public void onDataUpdate(ApiResponse<PostsResponse> postsResponseApiResponse) {
                mPostsRequestInProgress = false;
                if (postsResponseApiResponse != null) {
                    if (postsResponseApiResponse.isSuccessful()) {
                        if (isReplacingCurrentPosts()) {
                            mPostsAdapter.clear();
                        }
                        // Recorded on every successful reply. A first-page reply can therefore
                        // reset the end flag that an older last page had set.
                        mAtEndOfPostsList = postsResponseApiResponse.getData().getMeta().getPagination().getIsLastPage();
                        // An empty first page shows the no-posts message with the user's first
                        // name in place of the list.
                        if (isReplacingCurrentPosts() && postsResponseApiResponse.getData().getPosts().size() < 1) {
                            mPostsAdapter.clear();
                            mEmptyFooter.setText(
                                    String.format(
                                            getResources().getString(R.string.profile_no_post_yet),
                                            mUser.getFirstName()
                                    )
                            );
                            mPostsListView.addFooterView(mEmptyFooter);
                            mPostsAdapter.notifyDataSetChanged();
                        } else {
                            for (Post post : postsResponseApiResponse.getData().getPosts()) {
                                mPostsAdapter.add(post);
                            }
                            mPostsListView.removeFooterView(mEmptyFooter);
                        }
                        // After a replace the list jumps back to the first post, so the user does
                        // not stay scrolled deep into the old results.
                        if (isReplacingCurrentPosts() && mPostsAdapter.getCount() > 0) {
                            mPostsListView.setSelection(0);
                        }
                    } else {
                        // Only a failed first-page load changes the footer. A 403 for a user you
                        // don't follow shows the follow prompt; other errors leave the list as it
                        // was.
                        if (isReplacingCurrentPosts()) {
                            if (postsResponseApiResponse.getData().getError().getCode().equals(403) && mUser != null && !mUser.isFollowedByMe()) {
                                mEmptyFooter.setText(String.format(
                                        getResources().getString(R.string.profile_follow_x),
                                        mUser.getFirstName()
                                ));
                                mPostsListView.addFooterView(mEmptyFooter);
                            }
                            mPostsAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // When opened from moderation, the first reply, successful or not, opens the
                // overlay. showModeration clears the flag as it inflates it, so later pages don't
                // reopen it.
                if (mSourceIsOffense && mIsInitialOffenseLoad) {
                    showModeration();
                }
                // remove loading footer
                mPostsListView.removeFooterView(mLoadingFooter);

                stopLoadingIndicator();
            }

            // Clears the guard when nothing came back so a later scroll or refresh can try again.
            @Override
            public void onNoResponse() {
                mPostsRequestInProgress = false;
                mPostsListView.removeFooterView(mLoadingFooter);
                stopLoadingIndicator();
            }
        };

        // The loading footer shows while the request runs and the empty message is taken down.
        // Both reply paths remove the loading footer again.
        mPostsListView.addFooterView(mLoadingFooter);
        mPostsListView.removeFooterView(mEmptyFooter);
        startLoadingIndicator();

        // A replace or an empty adapter asks for the first page. Otherwise the id of the last post
        // held, for example 57, is passed so the server continues from there.
        if (replaceCurrent || mPostsAdapter.getCount() <= 0) {
            PostController.requestAll(listener, mUser.getId(), mFeed);
        } else {
            PostController.requestAll(listener, mUser.getId(), mFeed, mPostsAdapter.getItem(mPostsAdapter.getCount()-1).getId());
        }
    }

    /**
     * Inflates the overlay from its ViewStub on first use. After that, a call while expanded just
     * collapses it. Each opening re-initializes the overlay for this user and sets a fresh
     * moderated listener.
     */
    private void showModeration() {
        if ( mModerationOverlay == null ) {
            ViewStub moderationViewStub = (ViewStub) findViewById(R.id.profile_moderation_stub);
            moderationViewStub.inflate();
            mModerationOverlay = (UserModerationOverlayView) findViewById(R.id.profile_moderation_layout);
            mIsInitialOffenseLoad = false;
        } else if ( mModerationOverlay != null && mModerationOverlay.isExpanded() ) {
            hideModeration();
            return;
        }

        mModerationOverlay.initialize(this, OffenseController.TargetType.USER, mUser.getId());
        mModerationOverlay.setOnModeratedListener(new ModerationOverlayView.OnModeratedListener() {
            @Override
            public void onModerated(OffenseController.TargetType targetType, int targetId, String result) {
                // A moderation action taken after opening from moderation reports
                // OFFENSE_MODERATED to the caller.
                if ( mSourceIsOffense ) setResult(OffensesActivity.OFFENSE_MODERATED);
            }
        });

        Utils.hideKeyboard(mModerationOverlay);
        if (!mModerationOverlay.isExpanded()) {
            // toggleModeration flips the overlay, so the same call opens a collapsed overlay here
            // and closes an open one in hideModeration.
            mModerationOverlay.toggleModeration(false);
        } else {
            hideModeration();
        }
    }

    /**
     * Collapses only; it does nothing when the overlay was never inflated or is already collapsed.
     */
    private void hideModeration() {
        if ( mModerationOverlay != null && mModerationOverlay.isExpanded() ) {
            mModerationOverlay.toggleModeration(false);
        }
    }
}
