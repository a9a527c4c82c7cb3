package com.dalnomex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.Cache;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.UserBase;
import com.dalnomex.android.api.models.responses.PostsResponse;
import com.dalnomex.android.api.models.responses.TeamsResponse;
import com.dalnomex.android.fragments.FeedFragment;
import com.dalnomex.android.fragments.LkFragment;
import com.dalnomex.android.fragments.MeFragment;
import com.dalnomex.android.fragments.TeamsFragment;
import com.urbanairship.push.PushManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.app.AlertDialog;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class LkActivity extends Activity implements LoadingIndicator, ApiHttpManager.NoResponseListener {

    public enum FragmentName {
        FEED(0, "Feed"),
        TEAMS(1, "Teams"),
        ME(2, "Me");

        private int id;
        private String name;

        FragmentName(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int id() { return id; }
        public String formattedName() { return name; }

        /**
         * Returns null for an id that matches no constant.
         */
        public static FragmentName valueOf(int fragmentNameId) {
            for (FragmentName fromVal : FragmentName.values()) {
                if (fromVal.id() == fragmentNameId) {
                    return fromVal;
                }
            }
            return null;
        }
    }
    
    public interface OnRefreshListener extends ActionBarListener {
        public void onRefresh();
    }

    public interface OnAddListener extends ActionBarListener {
        public void onAdd();
    }

    public interface ActionBarListener {}
    
    // Fragments
	private FeedFragment mFeedFragment;
    private TeamsFragment mTeamsListFragment;
	private MeFragment mMeFragment;
    private FragmentName mCurrentFragmentName;

    // State
    private boolean mLoggingOut = false;
    private Boolean mIsScreenOrientationPortrait = true;

	// Pager
	private ViewPager mPager;
    private LKPagerAdapter mPagerAdapter;
    private LkPageIndicator mPagerIndicator;
    public static final int NUM_PAGES = 3;
    public static final int HOME_TAB_INDEX = 0;
    public static final int TEAMS_TAB_INDEX = 1;
    public static final int ME_TAB_INDEX = 2;

    // Header
    private ImageView mSearchImage;
    private ImageView mMoreImage;
    private PullToRefreshAttacher mPullToRefreshAttacher;
    private PullToRefreshLayout mPullToRefreshLayout;
    private OnRefreshListener mRefreshListener;
    
    // Push Checkers
    private ScheduledThreadPoolExecutor mTeamCheckExecutor;
    private ScheduledThreadPoolExecutor mPostCheckExecutor;
    private Observer mUnreadUpdateObserver;
    
    public static void start(Context startingActivity) {
        startingActivity.startActivity(new Intent(startingActivity, LkActivity.class));
    }

    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("LKActivity", "Init.", LkEvents.BREADCRUMB);

        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lk);
        sendBroadcast(new Intent("com.android.dalnomex.FINISH_SIGNUP"));

        // Init lk_pager
        mPager = (ViewPager) findViewById(R.id.lk_pager);
        mPagerIndicator = (LkPageIndicator) findViewById(R.id.lk_pager_indicator);
		mPagerAdapter = new LKPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // With three pages, a limit of 2 keeps every page within reach of the current one, so no
        // tab's fragment is destroyed while swiping.
        mPager.setOffscreenPageLimit(2);
        mPagerIndicator.setViewPager(mPager, HOME_TAB_INDEX);
        mPagerIndicator.setUnderlineWidthPct(0.7f);
        mPagerIndicator.setInactiveAlpha(0.7f);
        mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(final int position) {
                // getItem returns the cached fragment from the lazy getters rather than a new
                // instance.
                LkFragment selectedFrag = (LkFragment) mPagerAdapter.getItem(position);
                selectedFrag.onSelected();
                mPagerIndicator.setIndicator(position, false);
            }
        });

        // Init header views
        mSearchImage = (ImageView) findViewById(R.id.lk_search_image);
        mMoreImage = (ImageView) findViewById(R.id.lk_more_image);
        mSearchImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserSearchActivity.start(LkActivity.this);
            }
        });
        mMoreImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMoreDialog();
            }
        });
        
        // Init pull to refresh
        mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
        
        // Logout on null user
        mLoggingOut = logoutOnNullUser();

        // Send APID
        if (!mLoggingOut) {
            // Without an APID the notification check is broadcast. Otherwise, if the user's
            // hasMobile preference is not true, a partial user with only the id and that
            // preference is sent.
            if ((PushManager.shared().getAPID() == null)
                    || (PushManager.shared().getAPID().length() <= 0)) {
                broadcastNotificationCheck();
            } else if ((CurrentUser.get(true).getPreferences() == null)
                    || (CurrentUser.get(true).getPreferences().getHasMobile() == null)
                    || (!CurrentUser.get(true).getPreferences().getHasMobile())) {
                User me = new User();
                UserBase.Preferences preferences = new UserBase.Preferences();
                me.setId(CurrentUser.get(true).getId());
                preferences.setHasMobile(true);
                me.setPreferences(preferences);
                UserController.updateMe(null, me);
            }

            // Initialize message alerts
            mUnreadUpdateObserver = new Observer() {
                public void update(Observable observable, Object data) {
                    // A null update is ignored. A positive count lights the Me tab and refreshes
                    // the Me fragment only while another tab is showing. Zero or below clears the
                    // tab.
                    if (data != null) {
                        Integer newCount = ((Integer) data);
                        if (newCount > 0) {
                            mPagerIndicator.setIndicator(ME_TAB_INDEX, true);
                            if (mPager.getCurrentItem() != ME_TAB_INDEX) {
                                getMeFragment().onRefresh();
                            }
                        } else {
                            mPagerIndicator.setIndicator(ME_TAB_INDEX, false);
                        }
                    }
                }
            };
            LkApplication.UnreadDataCountTracker activityCountTracker = LkApplication.get().getActivityCountTracker();
            activityCountTracker.addObserver(mUnreadUpdateObserver);
            // Sets the count to its current value so that, if setCount notifies observers, the new
            // observer shows the unread state straight away.
            activityCountTracker.setCount(activityCountTracker.getCount());
            LkApplication.setIsLKActivityRunning(true);
            // The router's tag reaches a fresh instance here, a running one through onNewIntent.
            onNewIntent(getIntent());
        }
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        LkApplication.get().getActivityCountTracker().deleteObserver(mUnreadUpdateObserver);
        LkApplication.setIsLKActivityRunning(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("selectedTab", getSelectedTab());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The tab is restored only when it was saved. The default is the home tab.
        if (savedInstanceState.containsKey("selectedTab")) {
            int selectedTab = savedInstanceState.getInt("selectedTab", HOME_TAB_INDEX);
            mPager.setCurrentItem(selectedTab);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to visible fragments. The Me fragment never receives them.
        if (mFeedFragment != null && mFeedFragment.isVisible()) {
            mFeedFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (mTeamsListFragment != null && mTeamsListFragment.isVisible()) {
            mTeamsListFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNoResponse() {
        stopLoadingIndicator();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics failures are ignored so they cannot stop the activity from starting.
        try {
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // stop FlurryAPI
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onResume() {
        LkEvents.log("LKActivity", "Resumed.", LkEvents.BREADCRUMB);
        super.onResume();
        startTeamsActivityCheck();
        startPostsActivityCheck();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shut down first so the old threads stop, then drop the references. A shut-down executor
        // rejects new tasks, so the next onResume must get freshly built executors from the
        // getters.
        getTeamCheckExecutor().shutdown();
        getPostCheckExecutor().shutdown();
        clearExecutors();
    }

    @Override
    public void onNewIntent(Intent intent) {
        final String tag = intent.getStringExtra("tag");
        if (tag != null) {
            processIntentData(tag);
        }
    }

    private void processIntentData(String tag) {
        // An empty tag returns to the home tab. onNewIntent never passes null here.
        if (tag != null && tag.length() > 0) {
            showTagFeed("#" + tag);
        } else {
            mPager.setCurrentItem(HOME_TAB_INDEX);
        }
    }

	@Override
	public void startLoadingIndicator() {
	}
	
	@Override
	public void stopLoadingIndicator() {
        if (mPullToRefreshAttacher != null && mPullToRefreshAttacher.isRefreshing()) {
            mPullToRefreshAttacher.setRefreshComplete();
        }
	}

    @Override
    public void onConfigurationChanged(Configuration _newConfig) {
        super.onConfigurationChanged(_newConfig);
        if (_newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Only a real flip from the stored orientation is passed on. The flag starts as
            // portrait, so the first landscape change always triggers. Other orientations are
            // ignored.
            if (mIsScreenOrientationPortrait == false) {
                refreshFragmentOrientation(true, _newConfig);
            }
        }
        else if (_newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mIsScreenOrientationPortrait == true) {
                refreshFragmentOrientation(false, _newConfig);
            }
        }
    }

    public void refreshFragmentOrientation (Boolean isScreenOrientationPortrait_, Configuration newConfig_) {
        mIsScreenOrientationPortrait = isScreenOrientationPortrait_;

        // Only the feed fragment receives the change, and only while it is the current fragment.
        if (mCurrentFragmentName == FragmentName.FEED && mFeedFragment != null) {
            mFeedFragment.onConfigurationChanged(newConfig_);
        }
    }
    
    /* Public Methods */
    public void setCurrentFragment(FragmentName fragmentName, ActionBarListener refreshListener, PullToRefreshLayout pullLayout) {
        mCurrentFragmentName = fragmentName;
        setActionBarListener(refreshListener);
        setPullToRefreshLayout(pullLayout);
    }

    public void setActionBarListener(ActionBarListener listener) {
        // Any listener that is not an OnRefreshListener, such as OnAddListener, disables
        // pull-to-refresh.
        mRefreshListener = (listener instanceof OnRefreshListener) ? (OnRefreshListener) listener : null;
        mPullToRefreshAttacher.setEnabled(mRefreshListener != null);
    }

    public void setPullToRefreshLayout(PullToRefreshLayout refreshLayout) {
        // A null layout keeps the previously attached layout.
        if (refreshLayout != null) {
            mPullToRefreshLayout = refreshLayout;
            mPullToRefreshLayout.setPullToRefreshAttacher(mPullToRefreshAttacher,
                    new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
                public void onRefreshStarted(View view) {
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefresh();
                    }
                }
            });
        }
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }

    public LkPageIndicator getPageIndicator() {
        return mPagerIndicator;
    }

    public int getSelectedTab() {
        return mPager.getCurrentItem();
    }

    public void showTagFeed(String tag) {
        CurrentUser.get(true).getFeeds().add(new UserBase.KeyVal(tag, tag));
        getFeedFragment().setCurrentFeed(LkApplication.get(), tag);
        getFeedFragment().setInitialized(false);
        // Selecting the tab that is already current fires no page change, so the feed is resumed
        // directly.
        if (mPager.getCurrentItem() == HOME_TAB_INDEX) {
            getFeedFragment().onResume();
        }
        mPager.setCurrentItem(HOME_TAB_INDEX);
    }

	public void showErrorMessage(String title, String message) {
	    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(LkActivity.this);
	    dlgAlert.setMessage(message);
	    dlgAlert.setTitle(title);
	    dlgAlert.setCancelable(false);
	    dlgAlert.setPositiveButton(getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	    AlertDialog alertDialog = dlgAlert.create();
	    alertDialog.show();
	}
    
    /**
     * Returns true when it starts a logout, and onCreate then skips the push and unread setup.
     */
    public boolean logoutOnNullUser() {
        if (CurrentUser.get(false) == null) {
            LkEvents.log("LKActivity", "Logging out on null user.", LkEvents.BREADCRUMB);
            CurrentUser.logout(LkActivity.this, true);
            return true;
        }
        return false;
    }
    
    private void broadcastNotificationCheck() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalnomex.android.NOTIFICATION_CHECK");
        sendBroadcast(broadcastIntent);
    }
    
    //* The Fragment Pager Adapter *//
    private class LKPagerAdapter extends FragmentPagerAdapter implements LkPageIndicator.SlipPagerAdapter {
        
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
        
        public LKPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            LkFragment fragment = null;
            switch (position) {
                case HOME_TAB_INDEX:
                    fragment = getFeedFragment();
                    break;
                case TEAMS_TAB_INDEX:
                    fragment = getTeamsListFragment();
                    break;
                case ME_TAB_INDEX:
                    fragment = getMeFragment();
                    break;
                // Out-of-range positions fall back to the feed fragment.
                default:
                    fragment = getFeedFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        public int getTabRes(int tabPosition) {
            switch (tabPosition) {
                case HOME_TAB_INDEX:
                    return R.drawable.lk_tab_home_icon;
                case TEAMS_TAB_INDEX:
                    return R.drawable.lk_tab_teams_icon;
            }
            // Any position other than home or teams gets the Me icon.
            return R.drawable.lk_tab_me_icon;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case HOME_TAB_INDEX:
                    return "Home";
                case TEAMS_TAB_INDEX:
                    return "Teams";
                case ME_TAB_INDEX:
                    return "Me";
            }
            return "";
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Holds only the fragments the pager currently has instantiated. Entries are removed
            // in destroyItem.
            registeredFragments.put(position, fragment);
            return fragment;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }
        
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
        
    }
    
    /* Lazy getters */
    private FeedFragment getFeedFragment() {
        // A fragment restored by the FragmentManager is reused before a new one is built, so the
        // pager and this field refer to the same instance.
        if (mFeedFragment == null) {
            mFeedFragment = (FeedFragment) findFragment(FeedFragment.class);
            if (mFeedFragment == null) {
                mFeedFragment = new FeedFragment();
            }
        }
        return mFeedFragment;
    }
    
    private TeamsFragment getTeamsListFragment() {
        if (mTeamsListFragment == null) {
            mTeamsListFragment = (TeamsFragment) findFragment(TeamsFragment.class);
            if (mTeamsListFragment == null) {
                mTeamsListFragment = new TeamsFragment();
            }
        }
        return mTeamsListFragment;
    }
    
    private MeFragment getMeFragment() {
        if (mMeFragment == null) {
            mMeFragment = (MeFragment) findFragment(MeFragment.class);
            if (mMeFragment == null) {
                mMeFragment = new MeFragment();
            }
        }
        return mMeFragment;
    }
    
    private <T> Fragment findFragment(Class<T> fragType) {
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                // Matches only the exact class, so subclasses are not found. The first match wins.
                if (frag.getClass().equals(fragType)) {
                    return frag;
                }
            }
        }
        return null;
    }
    
    /* Notifications */
    private ScheduledThreadPoolExecutor getTeamCheckExecutor() {
        if (mTeamCheckExecutor == null) {
            // Two threads per checker. A new executor is built only after clearExecutors has
            // dropped the old one.
            mTeamCheckExecutor = new ScheduledThreadPoolExecutor(2);
        }
        return mTeamCheckExecutor;
    }

    private ScheduledThreadPoolExecutor getPostCheckExecutor() {
        if (mPostCheckExecutor == null) {
            mPostCheckExecutor = new ScheduledThreadPoolExecutor(2);
        }
        return mPostCheckExecutor;
    }

    private void clearExecutors() {
        mTeamCheckExecutor = null;
        mPostCheckExecutor = null;
    }

    private void startTeamsActivityCheck() {
        // The first teams check runs after one second and the first posts check runs at once. Each
        // then repeats 120 seconds after the previous run finishes.
        getTeamCheckExecutor().scheduleWithFixedDelay(new Runnable() { // Teams Check
            public void run() { checkTeamsActivity(); }
        }, 1, 120, TimeUnit.SECONDS);
    }

    private void startPostsActivityCheck() {
        getPostCheckExecutor().scheduleWithFixedDelay(new Runnable() {
            public void run() { checkPostsActivity(); }
        }, 0, 120, TimeUnit.SECONDS);
    }
    
    private void checkTeamsActivity() {
        TeamController.requestMyTeams(new ApiHttpManager.ResponseListener<TeamsResponse>(LkActivity.this) {
            public void onDataUpdate(ApiResponse<TeamsResponse> response) {
                if (response != null && response.isSuccessful()) {
                    List<Team> myTeams = response.getData().getTeams();
                    if (myTeams != null) {
                        try {
                            for (int i = 0; i < myTeams.size(); i++) {
                                Team.Membership teamMembership = myTeams.get(i).getMyMembership();
                                if (teamMembership != null) {
                                    // A missing cache entry, or a cached value below the current
                                    // unread count, flags the Teams tab. For example, 5 unread
                                    // against a cached "3" flags it, but against "5" it does not.
                                    // A cache item with a null value never flags it. A non-numeric
                                    // value throws, and the catch below ends the loop for the
                                    // remaining teams.
                                    if (teamMembership.getUnreadCount() != 0) {
                                        String teamKey = "team" + myTeams.get(i).getId();
                                        Cache.CacheItem cachedMembership = Cache.get(LkActivity.this, teamKey);
                                        // If null is passed in as a value with Integer.valueOf, an error is thrown
                                        if (cachedMembership == null || 
                                        		    ((cachedMembership.getValue() != null) 
                                                &&
                                                (teamMembership.getUnreadCount().intValue() > Integer.valueOf(cachedMembership.getValue()).intValue()))) {
                                            getTeamsListFragment().setInitialized(false);
                                            // Index 1 is the Teams tab.
                                            mPagerIndicator.setIndicator(1, true);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LkLog.e("TEAMS NOTIFICATION CHECK", "Error: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }, 20, 1);
    }

    private void checkPostsActivity() {
    	// -1 means the feed has no newest post id yet, so there is nothing to compare against and
    	// no request is made.
    	if (getFeedFragment().getNewestPostId() != -1) {
        	Bundle extras = new Bundle();
        	extras.putString("feed", getFeedFragment().getCurrentFeed());
        	extras.putInt("newest_id", getFeedFragment().getNewestPostId());
        	PostController.requestAll(new ApiHttpManager.ResponseListener<PostsResponse>(LkActivity.this) {
        		public void onDataUpdate(ApiResponse<PostsResponse> response) {
        			// New posts are flagged only when the newest post was written by someone other
        			// than the current user.
        			if (response != null && response.isSuccessful() && (response.getData().getPosts() != null)
        					&& (response.getData().getPosts().size() > 0) && (!response.getData().getPosts().get(0).getAuthor().getId().equals(CurrentUser.get(true).getId()))) 
        			{
        				// Index 0 is the home tab.
        				mPagerIndicator.setIndicator(0, true);
        				getFeedFragment().setHasNewPosts(true);
        			}
        		}
        	}, 1, 1, extras);
    	}
    }
    
}
