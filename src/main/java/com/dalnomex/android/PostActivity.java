package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.adapters.CommentsAdapter;
import com.dalnomex.android.adapters.PostsAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ActivityFeedController;
import com.dalnomex.android.api.controllers.CommentController;
import com.dalnomex.android.api.controllers.OffenseController;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.models.Comment;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.CommentResponse;
import com.dalnomex.android.api.models.responses.CommentsResponse;
import com.dalnomex.android.api.models.responses.PostResponse;
import com.dalnomex.android.datamanagers.PostManager;
import com.dalnomex.android.views.LkListView;
import com.dalnomex.android.views.MentionEditText;
import com.dalnomex.android.views.ModerationOverlayView;
import com.dalnomex.android.views.PostModerationOverlayView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.Toast;

public class PostActivity extends Activity implements LoadingIndicator {

    public static final String EXTRA_POST_ID = "postId";
    public static final String EXTRA_REFERENCES_COMMENT = "referencesComment";
    public static final String EXTRA_REFERENCES_COMMENT_BY_USER = "referencesCommentByUser";
    public static final String EXTRA_ACTIVITY_ID = "activityId";
    public static final String EXTRA_IS_HIGH_FIVE = "isHighFive";

    private final static String TAG = "com.dalnomex.android.PostActivity";

    /**
     * The listener for new comment response
     */
    private ApiHttpManager.ResponseListener<CommentResponse> mNewCommentListener;
    /**
     * The listener for get post response
     */
    private ApiHttpManager.ResponseListener<PostResponse> mPostListener;
    /**
     * The get comments listener for getting comments
     */
    private ApiHttpManager.ResponseListener<CommentsResponse> mCommentsListener;
    /**
     * The TextWatcher listener for the new comment text field
     */
    private TextWatcher mNewCommentEditTextWatcher;
    /**
     * The TextWatcher listener for handling the mentions in the comment text
     */
    private MentionTextWatcher mMentionWatcher;
    /**
     * The OnEditorActionListener listener for the new comment edittext
     */
    private TextView.OnEditorActionListener mCommentKeyListener;
    /**
     * The click listener for the new comment send image
     */
    private View.OnClickListener mCommentSendListener;
    /**
     * The new comment send image
     */
    private ImageView mNewCommentSendImage;
    /**
     * The new comment the user is entering
     */
    private MentionEditText mNewCommentEditText;
    /**
     * The linear layout that displays the mention results.
     */
    private LinearLayout mMentionResultsLayout;
    /**
     * The CommentsAdapter adapter
     */
    private CommentsAdapter mCommentsAdapter;
    private PostsAdapter mPostsAdapter;
    /**
     * The comments ListView
     */
    private LkListView mCommentsList;
    private Observer mPostObserver;
    /**
     * The footer view shows a "loading dots" image
     */
    private View mLoadingFooter;
    private View mSpacingFooter;
    private View mPostView;
    private PostModerationOverlayView mModerationOverlay;
    private boolean mSubmittingComment = false;
    private boolean mCommentsRequestInProgress = false;
    //Whether moderation is enabled and displayed
    private boolean mIsModeration = false;
    //Whether this item was sent here from an offense request
    private boolean mSourceIsOffense = false;
    //Whether this is the initial load of an offense item
    private boolean mIsInitialOffenseLoad = false;
    private boolean mIsAutoScroll = false;
    //The index of the current comment being moderated
    private int mCurrentModIndex = -1;
    private int mPostId = -1;
    private boolean mIsRefreshing = false;
    private int mScrollToComment = -1;
    private int mScrollToCommentUserId = -1;
    private String mActivityId = null;
    private Comment mModeratedComment;
    /**
     * The Post object that will be used in the list
     */
    private Post mPost;
    /**
     * The post refresh menu item
     */
    private MenuRefreshItem mRefreshItem;
    /**
     * The result of what happened with an offense item, in string format.
     */
    private String mModerationResult = null;

    /**
     * Returns an Intent for starting PostActivity.
     *
     * @param context    The activity or application context
     * @param postId     The post ID
     * @param commentId  The comment ID to scroll to (optional)
     * @param isHighFive Whether the source for the new post activity intent is high five notification  signaling that all comments should be cleared. (optional)
     */
    public static Intent getStartIntent(Context context, int postId, int commentId, int commentByUserId, boolean isHighFive, String activityId, boolean isModeration) {
        // The moderation flag uses the literal key "isModeration", which onCreate and onNewIntent
        // read directly. Comment and user IDs of -1 mean no reference.
        return new Intent(context, PostActivity.class).putExtra(EXTRA_POST_ID, postId).putExtra(EXTRA_REFERENCES_COMMENT, commentId).putExtra(EXTRA_REFERENCES_COMMENT_BY_USER, commentByUserId).putExtra(EXTRA_ACTIVITY_ID, activityId).putExtra(EXTRA_IS_HIGH_FIVE, isHighFive).putExtra("isModeration", isModeration);
    }

    /**
     * Starts the PostActivity.
     * @param context The activity or application context
     * @param postId The post ID
     * @param commentId The comment ID to scroll to (optional)
     * @param isHighFive Whether the source for the new post activity intent is high five notification  signaling that all comments should be cleared. (optional)
     */
    public static void start(Context context, int postId, int commentId, int commentByUserId, boolean isHighFive, String activityId, boolean isModeration) {
    	context.startActivity(getStartIntent(context, postId, commentId, commentByUserId, isHighFive, activityId, isModeration));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("PostActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_comments);

        // On API 11 and up, clipping is turned off on the root view and on the comments list, so
        // children can draw outside their own bounds.
        if(Build.VERSION.SDK_INT >= 11) {
        	ViewGroup vg = (ViewGroup) findViewById(android.R.id.content).getRootView();
            vg.setClipChildren(false);
            vg = (ViewGroup) findViewById(R.id.comments_list);
            vg.setClipChildren(false);
        }
    
        mRefreshItem = new MenuRefreshItem();
        mLoadingFooter = getLayoutInflater().inflate(R.layout.dot_loader_progressbar);
        mSpacingFooter = new View(this);
        // A zero-width 250dp spacer is later wrapped as the last footer. It adds blank space below
        // the last comment.
        mSpacingFooter.setLayoutParams(new ViewGroup.LayoutParams(0, DimHelper.get().convertDPToPixels(250)));

        initListeners();

        // The observer rebinds the existing header view in place whenever the post changes. It
        // does nothing until the post is in the adapter and the header has been built.
        mPostObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                //If mPostsAdapter does not yet contain the post (as in, it hasn't
                //yet added a post to its list, then don't continue.
            	if(mPostsAdapter.getCount() > 0) {
	                if(mPostView != null){
	                	mPostsAdapter.getView(0, mPostView, mCommentsList);
	                }
            	}
            }
        };

        Intent intent = getIntent();

        // Detail view mode with moderation results kept renders the single post as the list
        // header.
        mPostsAdapter = new PostsAdapter(this, new ArrayList<Post>(), null, false);
        //Enable detail view mode
        mPostsAdapter.setDetailViewMode(true);
        mPostsAdapter.setClearModerationResults(false);
        mPostsAdapter.setModerateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //The button is for the post, not a comment.
                PostActivity.this.showModeration(false, -1, true);
            }
        });

        //Get the intent parameter 'postId' and do what we can at this point
        mPostId = intent.getIntExtra(EXTRA_POST_ID, 0);
        if(intent.hasExtra(EXTRA_REFERENCES_COMMENT)){
            mScrollToComment = intent.getIntExtra(EXTRA_REFERENCES_COMMENT, -1);
        }
        if(intent.hasExtra(EXTRA_REFERENCES_COMMENT_BY_USER)){
            mScrollToCommentUserId = intent.getIntExtra(EXTRA_REFERENCES_COMMENT_BY_USER, -1);
        }
        mSourceIsOffense = intent.getBooleanExtra("isModeration", false);
        mIsModeration = mSourceIsOffense;
        //Set the 'normal' result flag. This gets updated once the item is moderated
        if(mSourceIsOffense){
            // Offense-sourced entries start with result OFFENSE_UNMODERATED and only ever change to
            // OFFENSE_MODERATED. The RESULT_OK updates elsewhere are skipped for them.
            this.setResult(OffensesActivity.OFFENSE_UNMODERATED);
            mIsInitialOffenseLoad = true;
        }

        // Auto-scroll is enabled only for a referenced comment ID. A user-only reference just
        // scrolls once, with no retry.
        if(mScrollToComment > -1){
            mIsAutoScroll = true;
        }
        if(intent.getStringExtra(EXTRA_ACTIVITY_ID) != null){
            mActivityId = intent.getStringExtra(EXTRA_ACTIVITY_ID);
            // The read marking is sent with no listener, so its result is ignored.
            ActivityFeedController.markItemAsRead(null, mActivityId);
        }

        //Sync a placeholder post holding just the post ID with the locally known data
        mPost = new Post(mPostId);
        mPost.setDataComplete(false);
        mPost = PostManager.syncPost(mPost);
        mPost.addObserver(mPostObserver);
        // A post already complete in local data is shown and its comments requested right away.
        // The API request below still refreshes it.
        if(mPost.isDataComplete()) {
            //It's OK to add the post to the adapter now.
            mPostsAdapter.add(mPost);
            initCommentsList();
            requestCommentsIfMore();
        }

        //Request the post from the API
        requestPost(false);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        mMentionResultsLayout = (LinearLayout) findViewById(R.id.comments_mention_results_layout);
        mNewCommentEditText = (MentionEditText) findViewById(R.id.comments_new_comment_field);
        mNewCommentEditText.setOnEditorActionListener(mCommentKeyListener);
        mNewCommentEditText.addTextChangedListener(mNewCommentEditTextWatcher);
        mMentionWatcher = new MentionTextWatcher(mNewCommentEditText, mMentionResultsLayout);
        mNewCommentEditText.addTextChangedListener(mMentionWatcher);
        mNewCommentSendImage = (ImageView) findViewById(R.id.comments_new_comment_send_image);
        mNewCommentSendImage.setOnClickListener(mCommentSendListener);
        mNewCommentSendImage.setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for REMOVE_COMMENT that carry a targetId remove a comment.
        if(data != null && requestCode == CommentsAdapter.REMOVE_COMMENT){
            if(resultCode == Activity.RESULT_OK){
                int commentId = data.getIntExtra("targetId", -1);
                if(commentId == -1) return;
                //Remove the returned comment from the list
                for(int i = 0; i < mCommentsAdapter.getCount(); i++){
                    Comment comment = mCommentsAdapter.getItem(i);
                    if(comment != null && comment.getId() == commentId){
                        mCommentsAdapter.remove(comment);
                        mCommentsAdapter.notifyDataSetChanged();
                        //Make it clear that something has changed to the parent activity
                        if(!mSourceIsOffense) this.setResult(Activity.RESULT_OK);
                        if(mCommentsAdapter.getCount() == 0){
                            // Once the last comment is gone, the post header is told so.
                            mPostsAdapter.setAllCommentsRemoved(true);
                            mPostsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LkEvents.log("PostActivity", "Resumed.", LkEvents.BREADCRUMB);


        // The post is reloaded only when the current user data was refreshed as stale.
        if(CurrentUser.refreshIfStale()){
            requestPost(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
    }

    @Override
    public void onNewIntent(Intent intent) {
        LkEvents.log("PostActivity", "Received new intent.", LkEvents.BREADCRUMB);

        //Do simple check to see if it's the same postId as the current post.
        //If not, start a new activity with this intent's extras.
        Intent commentsIntent = new Intent(this, PostActivity.class);
        commentsIntent.putExtras(intent.getExtras());

        //Referenced comment
        if(intent.hasExtra(EXTRA_REFERENCES_COMMENT)){
            mScrollToComment = intent.getIntExtra(EXTRA_REFERENCES_COMMENT, -1);
        }
        //Referenced comment by user
        if(intent.hasExtra(EXTRA_REFERENCES_COMMENT_BY_USER)){
            mScrollToCommentUserId = intent.getIntExtra(EXTRA_REFERENCES_COMMENT_BY_USER, -1);
        }
        //ActivityId reference
        if(intent.getStringExtra(EXTRA_ACTIVITY_ID) != null){
            mActivityId = intent.getStringExtra(EXTRA_ACTIVITY_ID);
            ActivityFeedController.markItemAsRead(null, mActivityId);
        }
        // The moderation flag is replaced from every new intent and reads false when the extra is
        // absent.
        mIsModeration = intent.getBooleanExtra("isModeration", false);
        // Moderation is reopened only when the intent carries the flag and the loaded post can be
        // moderated.
        if(mPost != null && mPost.canModerate() && mIsModeration && intent.hasExtra("isModeration")){
            this.showModeration(mScrollToComment > -1, -1, true);
        }
        // A missing post ID reads as 0, the same default as in onCreate.
        if(mPostId == commentsIntent.getIntExtra(EXTRA_POST_ID, 0)){
            //High five: clear the comments before reloading
            if(intent.getBooleanExtra(EXTRA_IS_HIGH_FIVE, false)){
                if(mCommentsAdapter != null){
                    mCommentsAdapter.clear();
                }
            }
            //Reload the same post
            requestPost(false);
        }
        else startActivity(commentsIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Analytics failures are swallowed so they never break the activity lifecycle.
        try {
            // Start a Flurry session
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        } catch(Exception ex) {
            //catch all just in case
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        try {
            // End the Flurry session
            FlurryAgent.onEndSession(this);
        } catch(Exception ex) {
            //catch all just in case
        }
    }

    @Override
    public void onDestroy() {
        if (mPost != null) mPost.deleteObserver(mPostObserver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            //Try to go to the user profile view. If it's a message, it should
            //get sent to the recipient.
        	User user = null;
        	Intent upIntent = null;
            // An empty adapter means the post never loaded. With no author or recipient to go to,
            // up just finishes.
            if(mPostsAdapter.getCount() < 1) {
                //It means that the post isn't loaded, so as a backup measure
                //with no extra user details to go on, just finish().
                finish();
                break;
            }
            // Up leads to the recipient's profile for a message and to the author's profile
            // otherwise.
            if(mPost.isMessage()) user = mPost.getRecipient();
            else user = mPost.getAuthor();
            upIntent = ProfileActivity.getStartIntent(this, user.getId(), user.getFullName(), null, false);
            // A fresh back stack of main screen and then profile is built only when LkActivity is
            // not running. Otherwise this only finishes and returns to the existing stack.
            if(!LkApplication.isLKActivityRunning()) {
    	        TaskStackBuilder
    	        	.create(this)
    	        	.addNextIntent(new Intent(this, LkActivity.class))
    	            .addNextIntent(upIntent)
    	            .startActivities();
            }
        	finish();
            if(mModerationResult != null) mPost.setModerationResults(mModerationResult);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
            //Both this and onBackPressed have similar hideModeration() code.
            //If you change it here, make sure to change it in the other area.
            @Override
            public void onRefresh() {
                // An expanded overlay is hidden first, and the refresh starts 350 ms later.
                if(mModerationOverlay != null && mModerationOverlay.isExpanded()){
                    hideModeration();
                    mModerationOverlay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestPost(true);
                        }
                    }, 350);
                }
                else requestPost(true);
            }
        });
        mRefreshItem.setLRPadding(7);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an expanded moderation overlay instead of leaving.
        if(mModerationOverlay != null && mModerationOverlay.isExpanded())
            hideModeration();
        else {
            super.onBackPressed();
            //Pass the moderation result on to the post model
            if(mModerationResult != null) mPost.setModerationResults(mModerationResult);
        }
    }

    /**
     * LoadingIndicator method.
     */
    @Override
    public void startLoadingIndicator(){
        mRefreshItem.setLoadingState(true);
    }

    /**
     * LoadingIndicator method.
     */
    @Override
    public void stopLoadingIndicator(){
        mRefreshItem.setLoadingState(false);
    }

    /**
     * Initialize listeners
     */
    private void initListeners(){
        mPostListener = new ApiHttpManager.ResponseListener<PostResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<PostResponse> res) {
                // On failure the cached post, if any, stays on screen and only a toast is shown.
                if(!res.isSuccessful() || res.getData() == null || res.getData().getPost() == null) {
                    Toast.makeText(PostActivity.this, getString(R.string.post_error_retrieving_post), Toast.LENGTH_LONG).show();
                }
                else {
                    //Make sure to sync it in case information has changed
                    mPost = PostManager.syncPost(res.getData().getPost());
                    //Observe the synced post and add it to the adapter if it isn't there yet.
                    if(mPost.countObservers() == 0) {
                        mPost.addObserver(mPostObserver);
                    }
                    // The posts adapter holds at most the one post, and everything else reads it
                    // at index 0.
                    if(mPostsAdapter.getCount() == 0){
                        mPostsAdapter.add(mPost);
                    }
                    // When the post was not complete locally, the comments list is built on the
                    // first successful load.
                    if(mCommentsList == null) initCommentsList();
                    //Reload all comments on refresh, otherwise only fetch missing ones
                    if(mIsRefreshing) requestComments();
                    else requestCommentsIfMore();
                }

                // These are reset on both the success and the error path.
                mIsRefreshing = false;
                mLoadingFooter.setVisibility(View.GONE);
                stopLoadingIndicator();
            }

            @Override
            public void onNoResponse() {
                mIsRefreshing = false;
                mLoadingFooter.setVisibility(View.GONE);
                stopLoadingIndicator();
            }
        };

        mNewCommentEditTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled only while no submit is pending and the field has text.
                mNewCommentSendImage.setEnabled(!mSubmittingComment && mNewCommentEditText.getText().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mCommentKeyListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the Enter key only on key down, so one press sends once. Returning
                // true consumes every editor action, including the key up.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    submitComment();
                }
                return true;
            }
        };

        mCommentSendListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        };

        mNewCommentListener = new ApiHttpManager.ResponseListener<CommentResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<CommentResponse> res) {
                // The field is re-enabled before the result is checked, so it unlocks after
                // success, failure and no response alike.
                mSubmittingComment = false;
                mNewCommentEditText.setEnabled(true);

                if(!res.isSuccessful() || res.getData() == null || res.getData().getComment() == null) {
                    if(!res.isSuccessful()) {
                        LkLog.e(TAG, "Error creating comment: " + res.getEx().getMessage(), res.getEx());
                    }
                    else if(res.getData() != null && res.getData().getError() != null) {
                        LkLog.e(TAG, "Error creating comment: " + res.getData().getError().getMessage());
                    }
                    Toast.makeText(PostActivity.this, getString(R.string.post_error_creating_comment), Toast.LENGTH_LONG).show();
                }
                else {
                    mCommentsAdapter.add(res.getData().getComment());
                    //Increase the comment count on the post
                    mPost.setCommentsCount(mPostsAdapter.getItem(0).getCommentsCount() + 1);
                    mPost.getComments().add(res.getData().getComment());
                    mPost.setCommentedByMe(true);
                    mPost.notifyObservers();
                    //There is a comment again
                    mPostsAdapter.setAllCommentsRemoved(false);
                    mPostsAdapter.notifyDataSetChanged();
                    if(!mSourceIsOffense) PostActivity.this.setResult(Activity.RESULT_OK);
                    //Clear text field
                    mNewCommentEditText.setText("");
                    hideKeyboard();
                    //Scroll to the latest comment
                    mCommentsList.setSelection(mCommentsAdapter.getCount() - 1);
                }
                stopLoadingIndicator();
            }

            @Override
            public void onNoResponse() {
                mSubmittingComment = false;
                mNewCommentEditText.setEnabled(true);
                stopLoadingIndicator();
            }
        };

        mCommentsListener = new ApiHttpManager.ResponseListener<CommentsResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<CommentsResponse> res) {
                mCommentsRequestInProgress = false;

                int commentModerationIndex = -1;
                if(!res.isSuccessful() || res.getData() == null || res.getData().getComments() == null) {
                    if(!res.isSuccessful()) {
                        LkLog.e(TAG, "Exception while getting comments: " + res.getEx().getMessage(), res.getEx());
                    }
                    else if(res.getData() != null && res.getData().getError() != null) {
                        LkLog.e(TAG, "Error while getting comments: " + res.getData().getError().getMessage());
                    }
                    Toast.makeText(PostActivity.this, getString(R.string.post_error_retrieving_comments), Toast.LENGTH_LONG).show();
                }
                else {
                    List<Comment> newComments = res.getData().getComments();
                    //Reverse the order the comments are returned in
                    Collections.reverse(newComments);
                    mCommentsAdapter.clear();
                    for(int i = 0; i < newComments.size(); i++) {
                        Comment comment = newComments.get(i);
                        mCommentsAdapter.add(comment);

                        //Remember the index of the comment to moderate
                        if(mIsModeration && comment.getId().equals(mScrollToComment)){
                            commentModerationIndex = i;
                        }
                    }
                }

                // Runs on the error path too, with index -1, so showModeration then looks up the
                // comment by ID itself.
                if(mPost != null && mPost.canModerate() && mIsModeration && mIsInitialOffenseLoad){
                    //Initial offense load: show the moderation once the comments are loaded
                    PostActivity.this.showModeration(mScrollToComment > -1, commentModerationIndex, false);
                }
                mLoadingFooter.setVisibility(View.GONE);
                // The scroll waits 200 ms so the list has time to lay out the new rows.
                mCommentsList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToCommentPosition();
                    }
                }, 200);
                stopLoadingIndicator();
            }

            @Override
            public void onNoResponse() {
                mLoadingFooter.setVisibility(View.GONE);
                stopLoadingIndicator();
            }
        };
    }

    /**
     * Method that sets scroll states for automatic scrolling usage.
     * @param scrollState The scroll state
     */
    private void setScrollStateChanged(int scrollState) {
        // The adapter is told whether the list is moving, meaning any state other than idle.
        if(mCommentsAdapter != null)
            mCommentsAdapter.setIsScrolling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        boolean pendingEndAutoScroll = false;
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            LkLog.d("PostActivity", "No longer scrolling.");
            //Special - scroll to a specific comment position based on comment ID
            if(mScrollToComment > -1 && mIsAutoScroll){
                // Auto-scroll ends only once the target comment's row is fully on screen, which
                // means its visible rect height equals its measured height. Until then, every idle
                // state triggers another scroll attempt.
                for(int i = 0; i < mCommentsList.getChildCount(); i++) {
                    View child = mCommentsList.getChildAt(i);
                    if(child.getTag() instanceof CommentsAdapter.CommentViewHolder){

                        CommentsAdapter.CommentViewHolder cvh = (CommentsAdapter.CommentViewHolder)child.getTag();
                        if(cvh.commentId == mScrollToComment){
                            try {
                                //Check whether the target comment is fully visible
                                Rect visRect = new Rect();
                                child.getGlobalVisibleRect(visRect);
                                if(visRect.height() == child.getMeasuredHeight()){
                                    //We're looking good
                                    LkLog.d("PostActivity", "Found it. Looking good.");

                                    pendingEndAutoScroll = true;
                                }
                            } catch(Throwable ex) {
                                LkEvents.log("PostActivityScroller", ex.getMessage(), ex, LkEvents.ERROR);
                            }
                        }
                    }
                }
                // This scrolls once more even when the target was just found fully visible,
                // because the flag is cleared only afterwards.
                if(mIsAutoScroll){
                    LkLog.d("PostActivity", "TRYING TO SCROLL AGAIN");
                    scrollToCommentPosition();
                }
                if(pendingEndAutoScroll){
                    mIsAutoScroll = false;
                }
            }
        }
        else LkLog.d("PostActivity", "Scrolling.");
    }

    /**
     * Initializes the comments list
     */
    private void initCommentsList(){
        if(mPost != null){
            //Fetch the layout as a view
            mPostView = mPostsAdapter.getView(0, null, mCommentsList);

            // mPostView is built above while mCommentsList may still be null, so the first header
            // view is inflated without a parent.
            mCommentsList = (LkListView) findViewById(R.id.comments_list);
            //A blank spacer view is appended to the very bottom of the list.
            FrameLayout spaceFooterWrapper = new FrameLayout(this);
            spaceFooterWrapper.addView(mSpacingFooter);
            //Add headers and footers here
            mCommentsList.addHeaderView(mPostView, null, true);
            mCommentsList.setHeaderDividersEnabled(false);
            mCommentsList.addFooterView(mLoadingFooter);
            mCommentsList.addFooterView(spaceFooterWrapper);

            // Below API 11 the list halts a fling once its last row is fully visible. mStopped
            // makes this happen once per arrival at the end and is reset as soon as the end is no
            // longer visible.
            if(Build.VERSION.SDK_INT < 11){
                mCommentsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    private boolean mStopped = false;

                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        setScrollStateChanged(scrollState);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                        if(firstVisibleItem + visibleItemCount == totalItemCount && !mStopped &&
                                totalItemCount > 0){
                            View lastChild = mCommentsList.getChildAt(mCommentsList.getChildCount() - 1);

                            if(lastChild != null){
                                //Check whether the last child is fully visible
                                Rect visRect = new Rect();
                                lastChild.getGlobalVisibleRect(visRect);
                                if(visRect.height() == lastChild.getMeasuredHeight()){
                                    //Halt the fling at the end of the list
                                    LkLog.d(TAG, "Trying to halt fling");
                                    ListUtils.FlingUtil.stop(mCommentsList);
                                    mStopped = true;
                                }
                            }
                        }
                        else {
                            mStopped = false;
                        }
                    }
                });
            }
            else {
                mCommentsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        setScrollStateChanged(scrollState);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                    }
                });
            }

            //Create the comments adapter
            mCommentsAdapter = new CommentsAdapter(this, new ArrayList<Comment>(), mPostsAdapter.getItem(0), true);
            mCommentsAdapter.setUseResult(true);
            mCommentsAdapter.setModerateClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The moderate button's tag holds the comment's adapter index.
                    int index = (Integer)v.getTag();
                    PostActivity.this.showModeration(true, index, true);
                }
            });
            // Keeps the header's "all comments removed" flag in step with the adapter's count
            // after every change.
            mCommentsAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    mPostsAdapter.setAllCommentsRemoved(mCommentsAdapter.getCount() == 0);
                    mPostsAdapter.notifyDataSetChanged();
                }
            });
            mCommentsList.setAdapter(mCommentsAdapter);
            
            mLoadingFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Show/hide the ModerationOverlayView on the feed
     * @param isComment Whether the moderation is for a comment. Set to false to show the post moderation
     * @param moderationIndex The index of the comment in the adapter to show (-1 to look it up by the referenced comment ID)
     * @param doScroll Whether the list should scroll to the target position or not
     */
    private void showModeration(final boolean isComment, final int moderationIndex, final boolean doScroll){
        // The overlay stub is inflated once, on first use.
        if(mModerationOverlay == null){
            ((ViewStub)findViewById(R.id.comments_moderation_stub)).inflate();
            mModerationOverlay = (PostModerationOverlayView)findViewById(R.id.comments_moderation_layout);
        }
        else if(mModerationOverlay != null && mModerationOverlay.isExpanded()){
            //Take it down first and then wait to bring it back up.
            this.hideModeration();
            //Show the moderation again if it is for another item than the current one.
            if(moderationIndex != mCurrentModIndex){
                mCommentsList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PostActivity.this.showModeration(isComment, moderationIndex, doScroll);
                    }
                }, 400);
            }
            return;
        }
        // Showing moderation ends the initial offense load, so comment loads no longer reopen it.
        mIsModeration = true;
        mIsInitialOffenseLoad = false;
        //Only show moderation layout if the adapter contains the one being moderated.
        int commentIndex = moderationIndex;
        if(isComment){
            // An index at or past the adapter size shows nothing. An index of -1 is looked up by
            // the referenced comment ID, and if no comment matches, nothing is shown.
            if(mCommentsAdapter.getCount() <= commentIndex) return;
            if(commentIndex == -1){
                for(int i = 0; i < mCommentsAdapter.getCount(); i++) {
                    if(mCommentsAdapter.getItem(i).getId().equals(mScrollToComment)){
                        commentIndex = i;
                        break;
                    }
                }
            }
            if(commentIndex == -1) return;
        }

        if(isComment){
            //Remember the index of the comment being moderated
            mCurrentModIndex = commentIndex;
            mModeratedComment = mCommentsAdapter.getItem(commentIndex);
            // Retargets the scroll to the moderated comment, so scrollToCommentPosition below
            // marks and scrolls to it.
            mScrollToComment = mModeratedComment.getId();
            if(mModeratedComment != null){
                mModerationOverlay.initialize(this, OffenseController.TargetType.COMMENT, mScrollToComment, mModeratedComment.getAuthor().getId());
            }
        }
        else {
            //Post moderation: no comment is targeted
            mModerationOverlay.initialize(this, OffenseController.TargetType.POST, mPost.getId(), mPost.getAuthor().getId());
            mScrollToComment = -1;
            // The post header is redrawn in place with its moderation-in-progress state.
            if(!mModerationOverlay.isExpanded()){
                mPostsAdapter.setModerationInProgress(true);
                if(mPostView != null)
                    mPostsAdapter.getView(0, mPostView, mCommentsList);
            }
        }

        mModerationOverlay.setOnModeratedListener(new ModerationOverlayView.OnModeratedListener(){

            @Override
            public void onModerated(OffenseController.TargetType targetType, int targetId, String moderationResult) {
                // Only a post moderation result is kept. It is handed to the post model when the
                // activity is left through back or up.
                if(targetType == OffenseController.TargetType.POST){
                    mModerationResult = moderationResult;
                }
                if(targetType == OffenseController.TargetType.POST &&
                        mPost.needsModeration()){
                    //Remove the moderate item on the adapter immediately
                    mPost.setNeedsModeration(false);
                    mPostsAdapter.getView(0, mPostView, mCommentsList);
                }
                else if(targetType == OffenseController.TargetType.COMMENT &&
                        mModeratedComment != null){
                    mModeratedComment.setIsModerated(true);
                    mCommentsAdapter.notifyDataSetChanged();
                }
                //Make it clear that something has changed to the parent activity, after the
                //adapter's own result
                if(mSourceIsOffense) PostActivity.this.setResult(OffensesActivity.OFFENSE_MODERATED);
            }
        });
        Utils.hideKeyboard(mModerationOverlay);

        if(!mModerationOverlay.isExpanded()){
            mModerationOverlay.toggleModeration(false);
            //Scroll to the moderated comment if requested.
            if(doScroll) scrollToCommentPosition();
        }
        else {
            hideModeration();
        }
    }

    /**
     * Do the following actions to hide a moderation
     */
    private void hideModeration(){
        if(mModerationOverlay != null && mModerationOverlay.isExpanded()){
            // Clearing the flag makes later scrolls highlight the target rather than mark it as
            // being moderated.
            mIsModeration = false;
            mPostsAdapter.setModerationInProgress(false);
            if(mPostView != null)
                mPostsAdapter.getView(0, mPostView, mCommentsList);
            if(mModeratedComment != null){
                //Clear the moderation state of the comment
                mModeratedComment.setIsBeingModerated(false);
                mCommentsAdapter.notifyDataSetChanged();
            }

            mModerationOverlay.toggleModeration(false);
        }
    }

    /**
     * Hides the keyboard for entry of the new comment
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNewCommentEditText.getWindowToken(), 0);
    }

    /**
     * Retrieves a post based on the current ID.
     * @param forceRefresh Whether to forcefully refresh and override old data.
     */
    private void requestPost(boolean forceRefresh){
        mIsRefreshing = forceRefresh;
        startLoadingIndicator();
        mLoadingFooter.setVisibility(View.VISIBLE);
        // The offense-source flag goes along with every post request.
        PostController.request(mPostListener, mPostId, mSourceIsOffense);
    }

    /**
     * Submits a new comment to the API. It requires that a post be loaded.
     */
    private void submitComment() {
        LkEvents.log("PostActivity", "Submitting comment.", LkEvents.BREADCRUMB);

        // Ignores presses while a submit is pending and when the field is empty.
        if(mSubmittingComment || mNewCommentEditText.getText().length() < 1) return;

        mSubmittingComment = true;
        startLoadingIndicator();
        mNewCommentSendImage.setEnabled(false);
        mNewCommentEditText.setEnabled(false);

        Comment comment = new Comment();
        comment.setBody(mNewCommentEditText.getText().toString());
        comment.setMentions(mMentionWatcher.getPostMentions());
        // Requires the post to be in the adapter at index 0.
        comment.setPostId(mPostsAdapter.getItem(0).getId());

        CommentController.create(mNewCommentListener, comment);
    }

    /**
     * Gets comments only if needed
     */
    private void requestCommentsIfMore(){
        // The comments count may be null, in which case no comments are requested here.
        if(!mCommentsRequestInProgress &&
                mPostsAdapter.getItem(0).getCommentsCount() != null &&
                mPostsAdapter.getItem(0).getCommentsCount() > mCommentsAdapter.getCount()){
            //The post has more comments than the adapter holds, so fetch them.
            requestComments();
        }
        else if(mPost != null && mPost.canModerate() && mIsModeration && mIsInitialOffenseLoad){
            //All comments are loaded; show the moderation layout for the referenced offense.
            this.showModeration(mScrollToComment > -1, -1, true);
        }
        else {
            scrollToCommentPosition();
        }
    }

    /**
     * Retrieves comments based on the current post ID.
     */
    private void requestComments(){
        mLoadingFooter.setVisibility(View.VISIBLE);
        startLoadingIndicator();
        CommentController.requestAll(mCommentsListener, mPostsAdapter.getItem(0).getId(), false);
    }

    /**
     * Scrolls to a comment based on the position index selected in local adapter.
     */
    private void scrollToCommentPosition(){
        //Offset from the top of the list
        int offset = DimHelper.get().convertDPToPixels(35);

        // A referenced comment ID takes priority over a referenced user. In moderation the comment
        // is marked as being moderated, and otherwise it is highlighted.
        if(mScrollToComment != -1){
            for(int i = 0; i < mCommentsAdapter.getCount(); i++) {
                Comment comment = mCommentsAdapter.getItem(i);
                if(comment.getId().intValue() == mScrollToComment){
                    if(mIsModeration){
                        comment.setIsBeingModerated(true);
                        mModeratedComment = comment;
                        mCommentsAdapter.notifyDataSetChanged();
                    }
                    else {
                        comment.setHighlighted(true);
                        mCommentsAdapter.notifyDataSetChanged();
                    }

                    // Once the target is more than 10 rows down during an auto-scroll, the list
                    // jumps there with setSelectionFromTop instead of animating, and that jump
                    // alone ends the auto-scroll.
                    if(mIsAutoScroll && i > 10){
                        //We're at 10+ comments down, just set the selection on the list.
                        mCommentsList.setSelectionFromTop(i, offset);
                        mIsAutoScroll = false;
                    }
                    else if(i + 1 <= mCommentsList.getCount() - 1){
                        //Add one for the post header item, as long as it stays within the list.
                        mCommentsList.smoothScrollToPositionOffset(i + 1, offset);
                    }
                    else {
                        mCommentsList.smoothScrollToPositionOffset(i, offset);
                    }
                    return;
                }
            }
        }
        //Otherwise scroll to a comment by the referenced user.
        else if(mScrollToCommentUserId != -1){
            //Start from the bottom to find the latest comment by that user.
            for(int i = mCommentsAdapter.getCount() - 1; i >= 0; i--) {
                Comment comment = mCommentsAdapter.getItem(i);
                if(comment.getAuthor().getId().intValue() == mScrollToCommentUserId){
                    comment.setHighlighted(true);
                    if(i + 1 <= mCommentsList.getCount() - 1){
                        mCommentsList.smoothScrollToPositionOffset(i + 1, offset);
                    }
                    else {
                        mCommentsList.smoothScrollToPositionOffset(i, offset);
                    }
                    return;
                }
            }
        }
    }
}
