/*
 * Shows a paged list of posts for the user's chosen feed, with a row of active challenges above
 * it. The list's header views hold the new-post buttons, the challenge pager and the feed filter,
 * and loading or empty footers are added and removed around each request. Loading runs in a fixed
 * order: resume or first selection picks the feed, setFeed loads challenges, and a successful or
 * failed challenge response then reloads posts. Scrolling near the end requests the next page,
 * keyed by the last loaded post's ID. The chosen feed key is stored per user in SharedPreferences
 * and read back on resume.
 */
package com.dalnomex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnomex.android.ChallengeCellRenderer;
import com.dalnomex.android.ChallengesActivity;
import com.dalnomex.android.CreatePostActivity;
import com.dalnomex.android.CurrentUser;
import com.dalnomex.android.DimHelper;
import com.dalnomex.android.LkActivity;
import com.dalnomex.android.LkApplication;
import com.dalnomex.android.LkEvents;
import com.dalnomex.android.LkImageLoader;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.R;
import com.dalnomex.android.adapters.PostsAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ChallengeController;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.models.ChallengeBase;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.UserBase;
import com.dalnomex.android.api.models.responses.ChallengesResponse;
import com.dalnomex.android.api.models.responses.PostsResponse;
import com.dalnomex.android.datamanagers.PostManager;
import com.dalnomex.android.views.ChallengePager;
import com.dalnomex.android.views.NoResultsView;
import com.dalnomex.android.views.ProfileListView;
import com.dalnomex.android.views.RoundedListDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.holoeverywhere.app.Dialog;

/**
 * Fragment class used to render the various feeds.
 *
 * @see LkFragment
 * @see AbsListView.OnScrollListener
 */
public class FeedFragment extends LkFragment implements AbsListView.OnScrollListener, LkActivity.OnRefreshListener{
    /**
     * Request code for CreatePostActivity; onActivityResult checks it to insert the new post at
     * the top of the list.
     */
    public static final int REQUEST_NEW_POST = 1;
    /**
     * Static, so the last posts response is shared by every FeedFragment in the process and
     * outlives view recreation; requestPosts skips the cache once it is non-null.
     */
    private static ApiResponse<PostsResponse> mPostsResponse;
    private final int PER_PAGE = 20;

    private View mFeedView;
    private ProfileListView mPostsListView;
    private LinearLayout mChallengeHeaderView;
    private ChallengePager mChallengePager;
    private PostsAdapter mPostsAdapter;
    private UserBase.KeyVal mFeed;
    private View mPictureLayout;
    private View mShareLayout;
    private TextView mAwesomeBarPointsEarnedLabel;
    private TextView mAwesomeBarPointsToGiveLabel;
    private LayoutInflater mInflater;
    /**
     * First visible list position, saved in onStop.
     */
    protected int mPostsLVIndex=0;
    /**
     * Starts at -1 so that the first onScroll call, with firstVisibleItem 0, counts as scrolling
     * down.
     */
    private int mCurrentFirstVisible = -1;

    //New Header
    private View mNewPostHeader;
    private View mNewPostsLayout;
    private View mFilterHeader;
    private View mFilterLayout;
    private View mFilterButtonLayout;
    private View mFilterLeftLine;
    private Dialog mFeedDialog;
    private TextView mFilterTV;
    private NoResultsView mEmptyFooter;
    private boolean mAreChallengesScrolling;
    private View mLoadingFooter;

    /**
     * Kept outside the views so onCreateView can show the new-posts banner again after the view is
     * recreated.
     */
    private boolean mHasNewPosts = false;
    /**
     * Guards requestPosts so only one posts request is in flight; cleared by either listener
     * callback and by setFeed.
     */
    private boolean mPostsRequestInProgress = false;
    /**
     * Set when the server reports the last page; cleared by any replacing request.
     */
    private boolean mAtEndOfList = false;
    /**
     * ID of the first non-sponsored post from the latest replacing load, or -1 if none has loaded
     * yet.
     */
    private int mNewestPostId = -1;
    /**
     * False until the first feed has been set; setFeed then loads challenges first, and after that
     * it loads posts directly.
     */
    private boolean mInitialized = false;
    /**
     * Set when onResume runs before an activity is attached, so that onAttach can run the resume
     * logic later.
     */
    private boolean mResumePending = false;
    /**
     * Last pointer positions from the list's motion listener, used to find the direction of a
     * move.
     */
    private float mLastX;
    private float mLastY;


    public FeedFragment() {
        //Empty Constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LkEvents.log("FeedFragment", "Init.", LkEvents.BREADCRUMB);

        super.onCreateView(inflater, container, savedInstanceState);

        this.mInflater = inflater;
        mPostsRequestInProgress = false;
        mAtEndOfList = false;


        mFeedView = inflater.inflate(R.layout.fragment_feed, container, false);
        // Footers are inflated once and reused; their tags let other code tell loading and empty
        // rows apart.
        mLoadingFooter = inflater.inflate(R.layout.dot_loader_progressbar, null);
        mLoadingFooter.setTag("loading");
        //Empty View
        mEmptyFooter = (NoResultsView)inflater.inflate(R.layout.empty_text, null, false);
        int spacer = DimHelper.get().convertDPToPixels(10);
        mEmptyFooter.setPadding(spacer,spacer,spacer,spacer);
        mEmptyFooter.setText("There are no posts to display.");
        mEmptyFooter.setTag("empty");

        mNewPostHeader = inflater.inflate(R.layout.new_post_buttons, null);
        mNewPostsLayout = mNewPostHeader.findViewById(R.id.new_posts_layout);

        mFilterHeader = inflater.inflate(R.layout.feed_filter_header, null);
        mFilterLayout = mFilterHeader.findViewById(R.id.feed_filter_layout);
        mFilterButtonLayout = mFilterHeader.findViewById(R.id.feed_filter_button_layout);
        mFilterButtonLayout.setOnClickListener(getFilterClickListener());
        mFilterLeftLine = mFilterHeader.findViewById(R.id.feed_filter_left_line);
        mFilterTV = (TextView) mFilterHeader.findViewById(R.id.feed_filter_label);

        mChallengeHeaderView = (LinearLayout) LayoutInflater.from(getLKActivity()).inflate(R.layout.challenge_scroll_header, mPostsListView, false);

        //challenge scroll listeners and adapters
        mChallengePager = (ChallengePager)mChallengeHeaderView.findViewById(R.id.team_challenge_pager);

        mPostsListView = (ProfileListView) mFeedView.findViewById(R.id.feed_list);
        mPostsListView.setOnScrollListener(this);
        mPostsAdapter = new PostsAdapter(getLKActivity(), new ArrayList<Post>(), mPostsListView,false);
        mPostsListView.setRecyclerListener(mPostsAdapter.getRecyclerListener());

        // Headers are added in display order: the new-post buttons, then the challenge pager, then
        // the feed filter.
        mPostsListView.addHeaderView(mNewPostHeader);
        mPostsListView.addHeaderView(mChallengeHeaderView);
        mPostsListView.addHeaderView(mFilterHeader);

        mPostsListView.addFooterView(mLoadingFooter);
        mPostsListView.addFooterView(mEmptyFooter);
        mPostsListView.setAdapter(mPostsAdapter);

        mPostsListView.setAdapter(mPostsAdapter);

        // The footers are added before the adapter is set and then removed right away, so both
        // start hidden; the request methods add them back when needed.
        if (mPostsListView.getAdapter() != null){
            mPostsListView.removeFooterView(mLoadingFooter);
            mPostsListView.removeFooterView(mEmptyFooter);
        }

        //Prevent touches on the challenge pager from moving to the Viewpager.
        mPostsListView.setMotionEventListener(new ProfileListView.ListMotionEventListener() {
            @Override
            public short onDispatchMotionEvent(MotionEvent e) {
                // Records the Y of every dispatched event, which isInteractingWithChallenges
                // compares against the next move.
                mLastY = e.getY();
                return -1;
            }

            @Override
            public short onInterceptMotionEvent(MotionEvent ev) {
                // Returns -1 when no choice is made, 1 when a leftward move starts on the pager's
                // last page, and 0 when a horizontal move lands over the pager.
                short result = -1;
                //consume/forward right swipe if interacting with challenge rail view.
                if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    //scrolling last item going right-> left
                    if (mChallengePager.getAdapter() != null &&
                            mChallengePager.getAdapter().getCount() - 1 == mChallengePager.getCurrentItem()
                            && ev.getX() < mLastX) {
                        result = 1;
                        LkLog.d("INTERCEPTING TOUCH", "");
                    } else if (isInteractingWithChallenges(ev)){
                        result = 0;
                    }
                }

                // Updated after the checks so they compare against the previous event's X.
                mLastX = ev.getX();
                return result;
            }

            private boolean isInteractingWithChallenges(MotionEvent ev){
                // True only when the pager is visible, the move is more horizontal than vertical,
                // and the last Y plus 54dp falls inside the pager's on-screen rectangle. For
                // example, with the rectangle from 300 to 600 px, a last Y of 280 and a density of
                // 2, the shifted point is 280 + 108 = 388, which is inside, so the result is true.
                if (mChallengePager.getVisibility() == View.VISIBLE) {
                    if (Math.abs(ev.getX() - mLastX) > Math.abs(ev.getY() - mLastY)) {
                        Rect rect = new Rect();
                        mChallengePager.getGlobalVisibleRect(rect);
                        float challengeScrollViewOffsetTooltipHeight = mLastY + DimHelper.get().convertDPToPixels(54);
                        if (rect != null && rect.height() > 0 &&
                                challengeScrollViewOffsetTooltipHeight > rect.top && challengeScrollViewOffsetTooltipHeight < rect.bottom) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        //Track whether the challenge pager is mid-scroll.
        mChallengePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A non-zero offset means the pager sits between two pages.
                mAreChallengesScrolling = (positionOffset != 0);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Applies the stored flag to the newly inflated banner view.
        if (mHasNewPosts) {
            setHasNewPosts(true);
        } else {
            setHasNewPosts(false);
        }

        mAwesomeBarPointsEarnedLabel = (TextView) mFeedView.findViewById(R.id.feed_awesome_bar_points_earned_label);
        mAwesomeBarPointsToGiveLabel = (TextView) mFeedView.findViewById(R.id.feed_awesome_bar_points_to_give_label);
        // Redraws the points bar each time the current-user observable notifies.
        CurrentUser.get(true).addObserver(currentUserObserver);


        mShareLayout = mNewPostHeader.findViewById(R.id.new_post_share_layout);
        mShareLayout.setOnClickListener(getNewPostListener());

        mPictureLayout = mNewPostHeader.findViewById(R.id.new_post_picture_layout);
        // The tag marks this button as the picture option; getNewPostListener passes whether the
        // tapped view has a tag.
        mPictureLayout.setTag("picture");
        mPictureLayout.setOnClickListener(getNewPostListener());

        return mFeedView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            //Returning from create post
            case REQUEST_NEW_POST:
                if(resultCode == Activity.RESULT_OK){
                    // An ID of 0 or a missing extra means there is no specific post, so the
                    // adapter is only refreshed.
                    int newPostId = 0;
                    if(data != null){
                        newPostId = data.getIntExtra("postId", 0);
                    }

                    if(data != null && newPostId>0){
                        Post post = PostManager.getPost(newPostId);
                        // The post is inserted only if PostManager holds it with a body.
                        if(post != null && post.getBody() != null){
                            mPostsAdapter.insert(post, 0);
                        }
                    } else {
                        mPostsAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case PostsAdapter.UPDATE_POST:
                if(resultCode == Activity.RESULT_OK){
                    // A post ID in the result means that post was deleted, so it is found by a
                    // linear scan and removed. Without an ID, the adapter's post observer is fired
                    // with nulls so it can refresh.
                    int deletedPostId = data != null ? data.getIntExtra(PostsAdapter.RESULT_POST_ID, -1) : -1;

                    if(deletedPostId != -1){
                        for(int i = 0; i < mPostsAdapter.getCount(); i++){
                            Post post = mPostsAdapter.getItem(i);
                            if(post.getId() == deletedPostId){
                                mPostsAdapter.remove(post);
                                break;
                            }
                        }
                    } else {
                        mPostsAdapter.getPostObserver().update(null, null);
                    }
                }
                break;
            case ChallengeCellRenderer.REQUEST_DATA_UPDATED:
                if (resultCode == Activity.RESULT_OK){
                    // Only the challenges change here, so posts are not reloaded.
                    requestChallenges(false);
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mPostsLVIndex = mPostsListView.getFirstVisiblePosition();
    }

    @Override
    public void onRefresh() {
        // Passing true chains a replacing posts reload once the challenge response arrives.
        requestChallenges(true);
        // Hides the banner, since this refresh loads the newest posts.
        setHasNewPosts(false);
        CurrentUser.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a scroll flag that a page change interrupted by pausing may have left set.
        mAreChallengesScrolling = false;
        LkEvents.log("FeedFragment", "Resumed.", LkEvents.BREADCRUMB);
        
        // The resume logic needs the activity; without one it is deferred to onAttach through
        // mResumePending.
        if(getActivity() != null) {
            LkEvents.log("FeedFragment", "FeedFragment not attached to activity yet. Rescheduling resume logic to occur on onAttach().", LkEvents.BREADCRUMB);
            resumeFragment();
        } else {
            mResumePending = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (mResumePending) {
            resumeFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the observer added in onCreateView and resumeFragment, so the user object no
        // longer calls into a detached fragment.
        if(getActivity() != null && CurrentUser.get(false) != null) {
            CurrentUser.get(false).deleteObserver(currentUserObserver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(mPostsAdapter != null){
            // Media heights depend on screen width, so they are adjusted whenever the
            // configuration changes.
            mPostsAdapter.adjustMediaHeight();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSelected() {
        // On the first selection the resume logic runs by hand so the feed loads; the flag stops
        // it from running again.
        if(!mInitialized) {
            onResume();
            mInitialized = true;
        }

        if(getLKActivity() != null) {
            getLKActivity().setCurrentFragment(LkActivity.FragmentName.FEED, this, mPostsListView.getPullToRefreshLayout());
            // Index 0 is the feed's page in the activity's indicator, matching the selected-tab
            // check in resumeFragment.
            getLKActivity().getPageIndicator().setIndicator(0, false);
        }
    }

    @Override
    public void onActiveSelected() {
        if(mPostsListView != null && mPostsListView.getCount() > 0) {
            try {
                // Posted so the jump to the top happens after any pending layout; any error is
                // ignored.
                mPostsListView.post(new Runnable(){
                    @Override
                    public void run(){
                        mPostsListView.setSelection(0);
                    }
                });
            } catch (Exception e) {
                //No handling required
            }
        }
    }


    public void setHasNewPosts(boolean newPosts) {
        mHasNewPosts = newPosts;

        if (newPosts) {
            mNewPostsLayout.setVisibility(View.VISIBLE);
            // Tapping the banner shows the pull-to-refresh spinner and runs onRefresh, which hides
            // the banner again.
            mNewPostsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getLKActivity().getPullToRefreshAttacher().setRefreshing(true);
                    FeedFragment.this.onRefresh();
                }
            });
        } else {
            mNewPostsLayout.setVisibility(View.GONE);
        }
    }

    public void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    /**
     * Resolves the feed to show, first from the saved key and then from the user's first feed. For
     * example, with a saved key of "friends" and feeds [all, friends], friends is chosen; a key
     * matching no feed leaves mFeed as it was, or falls back to index 0 if it was null. Any
     * exception is swallowed, and the resume is retried on the next attach only when the fragment
     * is detached with no activity.
     */
    private void resumeFragment() {
        mResumePending = false;
        
        try {
            User user = CurrentUser.get(false);
            user.addObserver(currentUserObserver);
            CurrentUser.refreshIfStale();
            String selectedFeed = getCurrentFeed();
            if (selectedFeed != null && user.getFeeds()!=null) {
                for (int i=0; i<user.getFeeds().size();i++){
                    if (user.getFeeds().get(i).getKey().equals(selectedFeed)){
                        mFeed = user.getFeeds().get(i);
                        break;
                    }
                }
            } else if (user.getFeeds()!=null && user.getFeeds().size()>0){
                mFeed = user.getFeeds().get(0);
            }

            if (mFeed==null){
                mFeed = user.getFeeds().get(0);
            }

            // Loads data only on the first resume; later resumes keep the list as it is.
            if (!mInitialized) {
                setFeed(mFeed);
                mInitialized = true;
            }
            
            // Registers as the current fragment only when the feed tab is the one showing.
            if (getLKActivity().getSelectedTab() == 0) {
                getLKActivity().setCurrentFragment(LkActivity.FragmentName.FEED, this, mPostsListView.getPullToRefreshLayout());
            }
        } catch (Exception e) {
            if (this.isDetached() && getActivity() == null) {
                mResumePending = true;
            }
        }
    }
    
    private LkActivity getLKActivity() {
        return (LkActivity)getActivity();
    }
    
    private void renderAwesomeBar() {
        // Shows this week's points earned and today's giveable points in the bar labels.
        User currentUser = CurrentUser.get(true);
        mAwesomeBarPointsEarnedLabel.setText(currentUser.getKrazePoints().getThisWeek().toString());
        mAwesomeBarPointsToGiveLabel.setText(currentUser.getRewardPoints().getGiveableToday().toString());
    }

    private View.OnClickListener getNewPostListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last argument is true only for the tagged picture button and false for the
                // share button.
                Intent newPostIntent = CreatePostActivity.getStartIntent(getActivity(), null,-1,-1,null,-1,null,null,view.getTag() != null);
                startActivityForResult(newPostIntent, REQUEST_NEW_POST);
            }
        };
    }

    public void setFeed(UserBase.KeyVal feed) {
        // Reloads only when the feed is new to the fragment, differs by key from the current feed,
        // or the list is empty; choosing the same non-empty feed again does nothing.
        if(feed != null && (!mInitialized || !mFeed.getKey().equals(feed.getKey()) || mPostsAdapter.getCount() < 1)) {
            mFeed = feed;
            mFilterTV.setText(feed.getName());
            // Cleared so the guard in requestPosts does not block the load for the new feed.
            mPostsRequestInProgress = false;
            if (mPostsAdapter != null){
                mPostsAdapter.clear();
            } 
            // The first load goes through requestChallenges, which requests posts once its
            // response arrives; after that, posts are reloaded directly.
            if (!mInitialized){
                requestChallenges(true);
            } else {
                requestPosts(0, true);
            }
            // Saves the key so getCurrentFeed picks this feed on the next resume.
            setCurrentFeed(LkApplication.get(), feed.getKey());
        }
    }

    private Observer currentUserObserver = new Observer() {
        @Override
        public void update(Observable obs, Object data) {
            renderAwesomeBar();
        }
    };

    //Check as we scroll if the post list needs more records
    @Override
    public void onScroll(AbsListView lw, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {

        // Loads the next page only while scrolling downward and within two screens of the end. For
        // example, with 5 visible rows, first visible 12 and 22 total rows including headers and
        // footers, 10 + 12 = 22 >= 22, so a request is made.
        if(firstVisibleItem > mCurrentFirstVisible && visibleItemCount*2 + firstVisibleItem >= totalItemCount && visibleItemCount > 0) {
            requestPosts(0, false);
        }
        
        mCurrentFirstVisible = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Delayed image loads are processed only once scrolling stops, and the adapter is told
        // whether the list is moving.
        if(scrollState == SCROLL_STATE_IDLE) {
            LkImageLoader.get().processDelayQueue();
            if(mPostsAdapter != null) {
                mPostsAdapter.setIsScrolling(false);
            }
        } else {
            if(mPostsAdapter != null) {
                mPostsAdapter.setIsScrolling(true);
            }
        }
    }

    private void requestPosts(int throttleTime, final boolean replaceCurrent) {
        requestPosts(throttleTime, replaceCurrent, false);
    }

    //Request more posts from the server and handle the response.
    private void requestPosts(int throttleTime, final boolean replaceCurrent, boolean onResume) {
        // The onResume flag adds a connection check; when it is false, the request goes ahead even
        // offline.
        if(getActivity() != null && (ApiHttpManager.isConnectionAvailable() || !onResume)) {
            if(replaceCurrent) {
                mAtEndOfList = false;
            }

            //Only load another page if there is not another page loading and if there are more pages to load
            if(!mPostsRequestInProgress && !mAtEndOfList) {
                mPostsRequestInProgress = true;
                try {
                    getLKActivity().startLoadingIndicator();
                } catch(Exception e) {
                    //No handling required
                }
                // The cache is used only until some response has been stored in the shared static
                // field.
                boolean useCache = mPostsResponse != null ? false : true;
                PostsResponse.Listener listener = new PostsResponse.Listener(replaceCurrent, getActivity()) {
                    @Override
                    public void onDataUpdate(ApiResponse<PostsResponse> response) {
                        // Stored before the success check, so a failed response also counts as
                        // received and turns off the cache for later requests.
                        mPostsResponse = response;
                        mPostsRequestInProgress = false;

                        if(mPostsResponse != null && mPostsResponse.isSuccessful()) {
                            if(mPostsResponse.isSuccessful()) {
                                //When replacing, clear the posts and reset the page indicator
                                if(isReplacingCurrentPosts()){
                                    mPostsAdapter.clear();
                                    getLKActivity().getPageIndicator().setIndicator(0, false);
                                }

                                // The end flag stops onScroll from requesting pages past the last
                                // one.
                                if(mPostsResponse.getData().getMeta().getPagination().getIsLastPage()) {
                                    mAtEndOfList = true;
                                }

                                if(mPostsResponse.getData().getPosts().size() > 0) {
                                    List<Post> posts = mPostsResponse.getData().getPosts();

                                    //Save the ID of the newest non-sponsored post
                                    if(replaceCurrent){
                                        // A sponsored first post is skipped, so the second post's
                                        // ID is used. A single sponsored post leaves the stored ID
                                        // unchanged.
                                        if (!posts.get(0).isSponsoredPost()){
                                            mNewestPostId = posts.get(0).getId();
                                        } else if (posts.size()>1){
                                            mNewestPostId = posts.get(1).getId();
                                        }
                                    }

                                    Post syncedPost;
                                    for (int i = 0; i < posts.size(); i++) {
                                        // Each post goes through PostManager before it is added,
                                        // so the adapter holds the managed instance.
                                        syncedPost = PostManager.syncPost(posts.get(i));
                                        mPostsAdapter.add(syncedPost);
                                    }
                                    mPostsListView.removeFooterView(mEmptyFooter);
                                } else {
                                    // An empty page shows the "no posts" footer.
                                    mPostsListView.addFooterView(mEmptyFooter);
                                }

                                if(isReplacingCurrentPosts()) {
                                    mPostsListView.setSelection(0);
                                }
                            }
                        }  else {
                            getLKActivity().showErrorMessage(getResources().getString(R.string.generic_sorry),getResources().getString(R.string.feed_error_load_feed));
                        }

                        // The loading footer is removed on every outcome.
                        mPostsListView.removeFooterView(mLoadingFooter);

                        try {
                            getLKActivity().stopLoadingIndicator();
                        } catch(Exception e) {
                            //No handling required.
                        }
                    }

                    @Override
                    public void onNoResponse() {
                        super.onNoResponse();
                        mPostsRequestInProgress = false;
                        mPostsListView.removeFooterView(mLoadingFooter);
                        try {
                            getLKActivity().stopLoadingIndicator();
                        } catch(Exception e) {
                            //No handling required.
                        }
                    }
                };

                // Shows the spinner row during the request and hides any earlier empty notice.
                mPostsListView.addFooterView(mLoadingFooter);
                mPostsListView.removeFooterView(mEmptyFooter);

                if(!replaceCurrent && mPostsAdapter.getCount() > 0) {
                    // Paging also refreshes the current user, and the last loaded post's ID serves
                    // as the cursor for the next page.
                    CurrentUser.refresh();

                    //Request the next page, starting from the last loaded post
                    PostController.requestAll(
                            listener,
                            mFeed.getKey(),
                            mPostsAdapter.getItem(mPostsAdapter.getCount()-1).getId().intValue()
                    );
                } else {
                    // A replacing load, or a load into an empty list, asks for the first page with
                    // the cache flag and throttle time.
                    PostController.requestAll(
                            listener,
                            mFeed.getKey(),
                            useCache,
                            throttleTime
                    );
                }
            }
        }
    }

    private void requestChallenges(final boolean refreshPosts){
        ApiHttpManager.ResponseListener<ChallengesResponse> listener = new ApiHttpManager.ResponseListener<ChallengesResponse>(getLKActivity()){

            @Override
            public void onDataUpdate(ApiResponse<ChallengesResponse> response) {

                // A failed response, or one with no items, hides the pager just as an empty list
                // does.
                if (response.isSuccessful() && response.getData().getItems().size() > 0) {
                    mChallengePager.setVisibility(View.VISIBLE);
                    mChallengePager.setChallenges(response.getData().getItems(), -1, ChallengesActivity.SourceType.ME);
                    mChallengePager.notifyDataSetChanged();

                    LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams)mFilterLeftLine.getLayoutParams());
                    // The filter's left line is 16dp wide when challenges show and 8dp when they
                    // are hidden.
                    layoutParams.width = DimHelper.get().convertDPToPixels(16);
                } else {
                    LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams)mFilterLeftLine.getLayoutParams());
                    layoutParams.width = DimHelper.get().convertDPToPixels(8);
                    mChallengePager.setVisibility(View.GONE);
                }

                // The filter row stays hidden until the first challenge response arrives.
                mFilterLayout.setVisibility(View.VISIBLE);

                if (refreshPosts) {
                    // The posts reload starts 200 ms after the challenge response is handled.
                    mPostsListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestPosts(0,true);
                        }
                    },200);
                }

                mPostsListView.removeFooterView(mLoadingFooter);
            }

            @Override
            public void onNoResponse() {
                mPostsListView.removeFooterView(mLoadingFooter);
            }
        };

        mPostsListView.addFooterView(mLoadingFooter);
        ChallengeController.requestAll(listener,ChallengeBase.State.ACTIVE.getJsonValue(),5,1);
    }

    public View.OnClickListener getFilterClickListener(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showFeedDialog();
            }
        };
    }

    private void showFeedDialog(){
        // Builds one row per user feed, with a check mark on the current feed; tapping a row
        // closes the dialog, relabels the filter and switches to that feed through setFeed. If the
        // user has no feed list, the dialog opens with no rows.
        List<View> views = new ArrayList<>();
        final List<UserBase.KeyVal> feeds = CurrentUser.get(true).getFeeds();
        if (feeds!=null) {
            for (int i = 0; i < feeds.size(); i++) {
                final UserBase.KeyVal feed = feeds.get(i);
                View view =  LayoutInflater.from(getActivity()).inflate(R.layout.feed_filter_list_item, null);
                TextView label = (TextView) view.findViewById(R.id.feed_list_item_label);
                ImageView checkbox = (ImageView) view.findViewById(R.id.feed_list_item_checkmark_image);
                label.setText(feed.getName());
                checkbox.setVisibility(feed.getKey().equals(mFeed.getKey()) ? View.VISIBLE : View.INVISIBLE);
                
                view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        RoundedListDialog.dismissOpenDialog();
                        mFilterTV.setText(feed.getName());
                        setFeed(feed);
                    }
                });
                views.add(view);
            }
        }

        RoundedListDialog.show(getActivity(), views, 6);
    }
    
    /**
     * Get the users currently selected feed their ID or null.
     *
     * @return Returns a string id of the last feed we sent data for or null
     */
    public String getCurrentFeed() {
        // Returns null if there is no stored value or if any step throws, such as reading the
        // current user; the caller then falls back to the first feed.
        String sRet = null;
        try {
            User user = CurrentUser.get(true);
            SharedPreferences sp = LkApplication.get().getSharedPreferences("com.dalnomex.android", 0);
            // The key includes the user ID, so each account on the device keeps its own selection.
            sRet = sp.getString("com.dalnomex.android." + user.getId() + ".currentfeed", null);
        } catch(Exception je) {
            //No error Handling Required
        }

        return sRet;
    }

    /**
     * Store on disk the currently selected feed
     */
    public void setCurrentFeed(Context context, String key) {
        try {
            User user = CurrentUser.get(true);
            SharedPreferences sp = context.getSharedPreferences("com.dalnomex.android", 0);
            // commit writes synchronously, so the value is on disk before this method returns.
            sp.edit()
                    .putString("com.dalnomex.android." + user.getId() + ".currentfeed", key)
                    .commit();
        } catch (Exception e) {
            LkLog.e("NEW INSTALL STATUS", "Error setting pref: " +  e.getMessage(), e);
        }
    }

    /**
     * Remains -1 until a replacing load returns a non-sponsored post in its first two positions.
     */
    public int getNewestPostId(){
        return mNewestPostId;
    }
}
