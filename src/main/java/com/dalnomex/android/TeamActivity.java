/*
 * Shows a team's profile screen: a horizontally snapping header with the cover photo, name and
 * description, a pager of the team's active challenges, and a paged list of the team's posts.
 * Loading runs as a chain: requestTeam fetches the team and renders the header, then after 100 ms
 * requestChallenges fills the pager and re-measures the header, then after 200 ms requestTeamPosts
 * replaces the list with the first page. Later pages load from onScroll as the list nears its end.
 * The pull-to-refresh verifier records the touch-down point in mLastX and mLastY, and
 * isInteractingWithScrollViews and the list's intercept hook compare later moves against it to
 * keep header and pager gestures away from the list and the refresh. The caller's membership role
 * decides whether the join button, the new-post row and the settings icon are shown.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.adapters.PostsAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ChallengeController;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.controllers.TeamController;
import com.dalnomex.android.api.models.Challenge;
import com.dalnomex.android.api.models.ChallengeBase;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.Team;
import com.dalnomex.android.api.models.responses.ChallengesResponse;
import com.dalnomex.android.api.models.responses.MemberResponse;
import com.dalnomex.android.api.models.responses.PostsResponse;
import com.dalnomex.android.api.models.responses.TeamResponse;
import com.dalnomex.android.datamanagers.PostManager;
import com.dalnomex.android.datamanagers.TeamManager;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.views.ChallengePager;
import com.dalnomex.android.views.NoResultsView;
import com.dalnomex.android.views.OptimizedImageView;
import com.dalnomex.android.views.ProfileListView;
import com.dalnomex.android.views.ProfileSnappingScrollView;
import com.dalnomex.android.views.SnappingHorizontalScrollView;

import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.TextView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class TeamActivity extends Activity implements AbsListView.OnScrollListener, 
		LoadingIndicator, ApiHttpManager.NoResponseListener {
	
	/**
	 * Intent extra keys read back in onCreate. A missing team id falls back to -1, and a missing
	 * new-team flag to false.
	 */
	public static final String EXTRA_TEAM_ID = "teamId";
	public static final String EXTRA_IS_NEW_TEAM = "isNewTeam";
	
	/**
	 * Request codes for activities started from this screen. onActivityResult branches on them,
	 * next to PostsAdapter.UPDATE_POST and TeamSettingsActivity.CHANGE_SETTINGS.
	 */
	public static final int NEW_POST_RESULT = 1;
	public static final int UPDATE_DATA = 2;
	
	private Team mTeam;
	private Challenge mChallenge;
	private boolean mChallengeIntercept;
	
	private ProfileListView mPostsListView;
	private View mLoadingFooter;
	private NoResultsView mEmptyFooter;
	private PostsAdapter mPostsAdapter;
	private LinearLayout mTeamHeaderView;
	private LinearLayout mTeamChallengeHeaderView;
	
	// Data
	private boolean mPostsRequestInProgress = false;
	/**
	 * Set once the server reports the last page. It blocks further paging until a replacing
	 * request clears it.
	 */
	private boolean mAtEndOfPostsList = false;
	/**
	 * Index of the first visible list row at the previous onScroll call. Starting at -1 makes the
	 * first call, at row 0, count as a downward scroll.
	 */
	private int mCurrentFirstVisible = -1;
	/**
	 * Cleared after the congratulations dialog is shown in onResume, so the dialog appears only on
	 * the first resume.
	 */
	private boolean mIsNewTeam = false;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private PullToRefreshLayout mPullToRefreshLayout;
	private MenuRefreshItem mRefreshItem;
	/**
	 * Touch-down coordinates, written only by the pull-to-refresh verifier on ACTION_DOWN. Move
	 * events are judged as horizontal or vertical relative to this point.
	 */
	private float mLastX;
	private float mLastY;
	
	private ProfileSnappingScrollView mHeaderScrollView;
	private View mHeaderPageIndicator1Image;
	private View mHeaderPageIndicator2Image;
	private Button mJoinButton;
	private OptimizedImageView mCoverPhotoImage;
	private OptimizedImageView mCoverPhotoBlurredImage;
	private OptimizedImageView mCoverDefaultImage;
	private View mNewPostLayout;
	private View mPostShareLayout;
	private View mPostPictureLayout;
	private View mPostChallengeLayout;
	private View mCoverBottomGradient;
	private View mCoverTopGradient;
	private View mSpacerShim;
	private ChallengePager mChallengePager;
	/**
	 * Guards fadeHeader and unfadeHeader so each animation starts only on a real change of state.
	 * Repeated scroll callbacks do not restart it.
	 */
	private boolean mIsHeaderScrollable = false;
	private boolean mHeaderDataDisplayed = false;
	private boolean mUseDefaultBackground = false;
	private boolean mBackgroundIsFading = false;
	/**
	 * Assigned in onCreateOptionsMenu, so it is null until the menu exists. renderActionBar skips
	 * its work while it is null.
	 */
	private MenuItem mSettingsIcon;
	
	/**
	 * Builds the intent every caller should use, so the extras match the keys read in onCreate.
	 */
	public static Intent getStartIntent(Context context, int teamId, boolean isNewTeam) {
		return new Intent(context, TeamActivity.class)
		.putExtra(TeamActivity.EXTRA_TEAM_ID, teamId)
		.putExtra(TeamActivity.EXTRA_IS_NEW_TEAM, isNewTeam);
	}
	
	public static void start(Context context, int teamId, boolean isNewTeam) {
		context.startActivity(TeamActivity.getStartIntent(context, teamId, isNewTeam));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("TeamActivity", "Init.", LkEvents.BREADCRUMB);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setTitle("");
		mRefreshItem = new MenuRefreshItem();
		mFadeInterpolator = new AccelerateInterpolator();
		initFadingActionBar();
		
		// The team starts as a bare object holding only its id and marked incomplete. Each render
		// method returns early until requestTeam marks a synced copy complete. It is then replaced
		// by the object returned from TeamManager.syncTeam.
		mTeam = new Team(getIntent().getIntExtra(TeamActivity.EXTRA_TEAM_ID, -1));
		mTeam.setDataComplete(false);
		mTeam = TeamManager.syncTeam(mTeam);	
		mIsNewTeam = getIntent().getBooleanExtra(TeamActivity.EXTRA_IS_NEW_TEAM, false);
		
		// Attach posts list view
		mPostsListView = (ProfileListView)findViewById(android.R.id.list);
		// The loading and empty footers are inflated once and later added or removed as the state
		// of the posts requests changes.
		mLoadingFooter = getLayoutInflater().inflate(R.layout.dot_loader_progressbar);
        mLoadingFooter.setTag("loading");
    	mEmptyFooter = (NoResultsView)getLayoutInflater().inflate(R.layout.empty_text, null, false);
    	int margin = DimHelper.get().convertDPToPixels(10);
    	mEmptyFooter.setPadding(margin, margin, margin, margin);
    	mEmptyFooter.setText("");
    	mEmptyFooter.setTag("empty");
		mPostsRequestInProgress = false;
		mAtEndOfPostsList = false;
		
		mTeamHeaderView = 
				(LinearLayout)getLayoutInflater().inflate(R.layout.team_header);
		// The "h" tag is how renderActionBarBackground tells that the list's first visible child
		// is this header.
		mTeamHeaderView.setTag("h");
		mTeamChallengeHeaderView =
				(LinearLayout)getLayoutInflater().inflate(R.layout.challenge_scroll_header, mPostsListView, false);
		initHeaderViews();
		
		mPostsListView.setDivider(null);
		// Headers and footers are added before setAdapter so the list wraps the adapter with room
		// for footers. The footers are then removed right away and added back by requestTeamPosts
		// only when they apply.
		mPostsListView.addHeaderView(mTeamHeaderView);
		mPostsListView.addHeaderView(mTeamChallengeHeaderView);
		mPostsListView.addFooterView(mLoadingFooter);
		mPostsListView.addFooterView(mEmptyFooter);
		mPostsAdapter = new PostsAdapter(this, new ArrayList<Post>(), mPostsListView, false);
		mPostsListView.setAdapter(mPostsAdapter);
		mPostsListView.setOnScrollListener(this);
		
		if (mPostsListView.getAdapter() != null) {
			mPostsListView.removeFooterView(mLoadingFooter);
    		mPostsListView.removeFooterView(mEmptyFooter);
		}
		
		// Dragging the header scroll view against its edge reveals the sharp cover photo. Any
		// other position restores the blurred cover and the header text.
		mHeaderScrollView.setOnScrollChangedListener(new SnappingHorizontalScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				if (mHeaderScrollView.isPulledToEdge()) {
					fadeHeader();
				} else {
					unfadeHeader();
				}		
			}
		});

		// Keeps the two page dots in step with the header page. Page 0 selects the first dot, and
		// any other page selects the second.
		mHeaderScrollView.setOnPageChangedListener(new SnappingHorizontalScrollView.OnPageChangedListener() {
			@Override
			public void onPageChanged(int whichPage, int pageCount) {
				if (whichPage == 0) {
					mHeaderPageIndicator1Image.setSelected(true);
					mHeaderPageIndicator2Image.setSelected(false);
				} else {
					mHeaderPageIndicator1Image.setSelected(false);
					mHeaderPageIndicator2Image.setSelected(true);
				}
			}
		});

		mPostsListView.setMotionEventListener(new ProfileListView.ListMotionEventListener() {
			@Override
			public short onInterceptMotionEvent(MotionEvent ev) {
				short intercept = -1;
				
				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					if (isInteractingWithScrollViews(ev)) {
						intercept = 0;
					} else {
						// Example: with 3 challenges the last index is 2, so a leftward drag while
						// item 2 is showing yields 1.
						if (mChallengePager.getAdapter() != null && 
								mChallengePager.getAdapter().getCount() - 1 == mChallengePager.getCurrentItem() &&
								ev.getX() < mLastX) {
							intercept = 1;
							LkLog.d("INTERCEPTING TOUCH", "");
						}
					}
				}
				
				return intercept;
			}
			
			@Override
			public short onDispatchMotionEvent(MotionEvent ev) {
				return -1;
			}			
		});
		
		mJoinButton.setOnClickListener(getJoinButtonClickListener());
		mPostShareLayout.setOnClickListener(getNewPostClickListener());
		// The picture layout is tagged and the share layout is not. The new-post listener passes
		// whether a tag is present to CreatePostActivity.
		mPostPictureLayout.setTag("picture");
		mPostPictureLayout.setOnClickListener(getNewPostClickListener());
		
		// Init PullToRefresh
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
		mPullToRefreshAttacher.setRefreshBarStyling(new ColorDrawable(getResources().getColor(R.color.black_opaque_1a)),
				getResources().getColor(R.color.white));
		mPullToRefreshAttacher.setOnVerifyPullToRefreshListener(new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnVerifyPullToRefreshListener() {
			@Override
			public boolean onVerify(MotionEvent ev) {
				// Besides gating the refresh, this callback is the only place mLastX and mLastY
				// are recorded. The intercept logic above depends on it seeing ACTION_DOWN first.
				boolean verified = true;
				
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					mLastX = ev.getX();
					mLastY = ev.getY();
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					// A move that belongs to the header or the challenge pager vetoes the
					// pull-to-refresh gesture.
					if (isInteractingWithScrollViews(ev)) {
						verified = false;
					}
				}
				
				return verified;
			}
		});
		mPullToRefreshLayout = mPostsListView.getPullToRefreshLayout();
		mPullToRefreshLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {	
			@Override
			public void onRefreshStarted(View view) {
				// A pull refreshes the team, which cascades into challenges and posts, and also
				// refreshes the current user.
				requestTeam(true);			
				CurrentUser.refresh();
			}
		});

		// The first render runs with an incomplete team, so its header and membership parts do
		// nothing until requestTeam succeeds.
		render();
		requestTeam(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		int postId = -1;
		switch (requestCode) {
			case PostsAdapter.UPDATE_POST:
				if (resultCode == Activity.RESULT_OK) {
					// With a post id in the result, the matching post is removed from the list.
					// Without one, the post observer is told to update all rows.
					postId = data != null ? data.getIntExtra(PostsAdapter.RESULT_POST_ID, -1) : -1;
					if (postId != -1) {
						for (int i = 0; i < mPostsAdapter.getCount(); i++) {
							Post post = mPostsAdapter.getItem(i);
							if (post.getId() == postId) {
								mPostsAdapter.remove(post);
								break;
							}
						}
					} else {
						mPostsAdapter.getPostObserver().update(null, null);
					}
				}
				break;
	        case NEW_POST_RESULT:
	            if (resultCode == Activity.RESULT_OK) {
	            	// A missing intent or a non-positive id only redraws the list. Otherwise the
	            	// post is read from PostManager and placed at the top, but only if it has a
	            	// body.
	            	postId = data != null ? data.getIntExtra("postId", 0) : 0;
            		if (data == null || postId <= 0) {
            			mPostsAdapter.notifyDataSetChanged();
            		} else {
            			Post post = PostManager.getPost(postId);
            			if (post != null && post.getBody() != null) {
            				mPostsAdapter.insert(post, 0);
            				
            				if (post.getChallengeId() != null) {
            					// Challenge cells in the pager are tagged with their challenge id.
            					// The cell for the new post's challenge gets its response count
            					// bumped and its "you responded" text set.
            					View challengeLayout = mChallengePager.findViewWithTag(post.getChallengeId());
            					if (challengeLayout != null) {
            						TextView responseCount = (TextView)challengeLayout.findViewById(R.id.challenge_cell_response_count_label);
            						TextView yourResponse = (TextView)challengeLayout.findViewById(R.id.challenge_cell_your_response_label);
            						int count = 0;
            						// The running count lives in the label's tag. Example: no tag
            						// gives 0, which becomes 1 with an empty plural suffix. A tag
            						// of 3 becomes 4 with suffix "s".
            						if (responseCount.getTag() != null) {
            							count = (Integer)responseCount.getTag();
            						}
            						count++;
            						responseCount.setTag(count);
            						responseCount.setText(getString(R.string.challenge_cell_response_count, count, count == 1 ? "" : "s"));
            						yourResponse.setText(getString(R.string.challenge_cell_you_responded));
            					}
            				}
            			}
            		}
	            }
	            break;
	        case UPDATE_DATA:
	            if (resultCode == Activity.RESULT_OK) {
	            	// A challenge created from the admin row reloads the challenges, and then the
	            	// posts after 200 ms.
	            	requestChallenges(true);
	            }
	            break;
	        case TeamSettingsActivity.CHANGE_SETTINGS:
	            // Changed settings mark this screen's result as OK for its caller and reload the
	            // team.
	            setResult(RESULT_OK);
	            requestTeam(true);
	            break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics session calls are wrapped so any exception from them is ignored and cannot
		// stop the lifecycle.
		try {
			FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void onResume() {
		LkEvents.log("TeamActivity", "Resumed.", LkEvents.BREADCRUMB);
		
		super.onResume();
		
		// The flag is cleared after showing the dialog, so returning to this screen later does not
		// show it again.
		if (mIsNewTeam) {
			Utils.showLkDialog(this, getString(R.string.team_dialog_congrats), 
					getString(R.string.team_dialog_new_team_info));
			mIsNewTeam = false;
		}
		
		CurrentUser.refreshIfStale();
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mPostsAdapter != null) {
			mPostsAdapter.adjustMediaHeight();
		}
		
		// Re-setting the current pager item and resetting the header item views lays them out
		// again for the new screen size.
		mChallengePager.setCurrentItem(mChallengePager.getCurrentItem());
		mHeaderScrollView.resetItemViews();
		// Setting -1 discards the cached header heights, so getHeaderHeight measures again after
		// rotation.
		mPrevHeaderVisHeight = -1;
		mHeaderHeight = -1;
		initFadingActionBar();
		renderActionBarBackground();	
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Logic for scrolling / loading more posts
		boolean justScrolled = firstVisibleItem > mCurrentFirstVisible;
        // Check if near the end of the list and just scrolled down
		if (justScrolled && visibleItemCount * 2 + firstVisibleItem >= totalItemCount 
				&& visibleItemCount > 0) {
            // Request more posts
            requestTeamPosts(false);
        }
		
		mCurrentFirstVisible = firstVisibleItem;
		
		// Only the visible background is redrawn each scroll step, which keeps its parallax offset
		// in step with the list.
		if (mCoverDefaultImage.getVisibility() == View.VISIBLE) {
			mCoverDefaultImage.invalidate();
		} else {
			mCoverPhotoBlurredImage.invalidate();
		}
		// Any list scroll brings back the blurred header. The action bar alpha is then recomputed
		// from the header's new visible height.
		unfadeHeader();
		renderActionBarBackground();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
    		// When scrolling stops, images held back during the scroll are loaded. The adapter is
    		// also told whether a scroll is in progress.
    		LkImageLoader.get().processDelayQueue();
    		if (mPostsAdapter != null) {
    			mPostsAdapter.setIsScrolling(false);
    		}
    	} else {
    		if (mPostsAdapter != null) {
    			mPostsAdapter.setIsScrolling(true);
    		}
    	}		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh menu item does the same team, challenge and posts cascade as
		// pull-to-refresh.
		mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {				
			@Override
			public void onRefresh() {
				requestTeam(true);
			}
		});
		mRefreshItem.setLRPadding(7);
		mSettingsIcon = menu.add("Settings");
		mSettingsIcon.setActionView(R.layout.settings_button);
		mSettingsIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mSettingsIcon.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = TeamSettingsActivity.getStartIntent(TeamActivity.this, mTeam.getId());
				TeamActivity.this.startActivityForResult(intent, TeamSettingsActivity.CHANGE_SETTINGS);
			}
		});
		// Settings starts hidden. renderActionBar then shows it if team data is already complete
		// and the membership is active, which covers data that arrived before the menu was
		// created.
		mSettingsIcon.setVisible(false);
		renderActionBar();
		
    	return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled, and it closes the screen. Other items return false so
        // they can be handled elsewhere.
        boolean execute = false;

        switch (item.getItemId()) {
        case android.R.id.home:
        	this.finish();
        	execute = true;
            break;
        }

        return execute;
    }


	@Override
	public void startLoadingIndicator() {
		mRefreshItem.setLoadingState(true);
	}

	@Override
	public void stopLoadingIndicator() {
		// Stopping also ends the pull-to-refresh animation, so every request path that calls this
		// clears both indicators.
		mRefreshItem.setLoadingState(false);
		mPullToRefreshAttacher.setRefreshComplete();
	}

	@Override
	public void onNoResponse() {
		stopLoadingIndicator();
	}
	
	private void initHeaderViews() {
		// Every header view is looked up inside the team header, except the challenge pager, which
		// lives in the separate challenge header.
		ViewGroup parent = mTeamHeaderView;
		mCoverPhotoImage = (OptimizedImageView)parent.findViewById(R.id.team_cover_photo_image);
		mCoverPhotoBlurredImage = (OptimizedImageView)parent.findViewById(R.id.team_cover_photo_blurred_image);
		mCoverDefaultImage = (OptimizedImageView)parent.findViewById(R.id.team_cover_default_image);
		mHeaderScrollView = (ProfileSnappingScrollView)parent.findViewById(R.id.team_header_snap_scrollview);
		mHeaderPageIndicator1Image = parent.findViewById(R.id.team_header_page_indicator_1_image);
		mHeaderPageIndicator2Image = parent.findViewById(R.id.team_header_page_indicator_2_image);
		mNewPostLayout = parent.findViewById(R.id.team_new_post_layout);
		mPostShareLayout = mNewPostLayout.findViewById(R.id.new_post_share_layout);
		mPostPictureLayout = mNewPostLayout.findViewById(R.id.new_post_picture_layout);
		mPostChallengeLayout = mNewPostLayout.findViewById(R.id.new_post_challenge_layout);
		mJoinButton = (Button)parent.findViewById(R.id.team_join_button);
		mSpacerShim = parent.findViewById(R.id.team_spacer_shim);
		mCoverBottomGradient = parent.findViewById(R.id.team_cover_bottom_gradient);
		mCoverTopGradient = parent.findViewById(R.id.team_cover_top_gradient);
		mChallengePager = (ChallengePager)mTeamChallengeHeaderView.findViewById(R.id.team_challenge_pager);
	}
	
	private View.OnClickListener getJoinButtonClickListener() {
		View.OnClickListener obj = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// An invited user gets a dialog: accept joins, decline calls declineTeam, and
				// ignore just closes it. Any other user joins at once.
				if (mTeam.getMyMembership() != null && 
						mTeam.getMyMembership().getRole() == Team.Role.INVITED) {
					AlertDialog.Builder adb = new AlertDialog.Builder(TeamActivity.this);
					adb.setTitle(getString(R.string.team_dialog_accept_invite));
					adb.setMessage(Html.fromHtml(String.format(getString(R.string.team_dialog_accept_invite_msg), 
							mTeam.getName())));
					adb.setPositiveButton(getString(R.string.generic_accept), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							joinTeam();
						}
					});
					adb.setNegativeButton(getString(R.string.generic_decline), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							declineTeam();
						}
					});
					adb.setNeutralButton(getString(R.string.generic_ignore), null);
					adb.show();
				} else {
					joinTeam();
				}
			}
		};
		
		return obj;
	}
	
	private View.OnClickListener getNewPostClickListener() {
		View.OnClickListener obj = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The last argument is true only for the tagged picture layout, so the share and
				// picture rows open the same screen in two modes.
				Intent intent = CreatePostActivity.getStartIntent(TeamActivity.this, null, mTeam.getId(), -1, null, -1, null, null, v.getTag() != null);
	        	TeamActivity.this.startActivityForResult(intent, NEW_POST_RESULT);
			}
		};
		
		return obj;
	}
	
	/**
	 * Cached height of the team header in pixels. A value of 0 or less means it must be measured
	 * again.
	 */
	private int mHeaderHeight;
	private int mPrevHeaderVisHeight;
	private AccelerateInterpolator mFadeInterpolator;
	
	private void render() {
		renderActionBar();
		renderTeamHeader();
		renderNewPostHeader();
	}
	
	private void renderActionBar() {
		// Settings is shown only for an active membership, and only once the team data is complete
		// and the menu item exists.
		if (mTeam != null && mTeam.isDataComplete() && mSettingsIcon != null) {
			if (mTeam.getMyMembership() != null &&
				mTeam.getMyMembership().getRole().isMembershipActive()) {
				mSettingsIcon.setVisible(true);
			} else {
				mSettingsIcon.setVisible(false);
			}
		}
	}
	
	private void renderActionBarBackground() {
		if (mPostsListView.getChildCount() != 0) {
			// Fades the action bar in as the header scrolls away. Example: header 600 px with its
			// top at -300 gives 300 visible, 0.5 visible, 0.25 after the accelerating curve, and
			// alpha 255 - 64 = 191. A fully visible header gives alpha 0. Any non-header first row
			// gives 255.
			int visibleHeight = Math.max(getHeaderHeight() + mPostsListView.getChildAt(0).getTop(), 0);

			if (visibleHeight >= 0 && "h".equals(mPostsListView.getChildAt(0).getTag())) {
				float percentVisible = visibleHeight * 1f / getHeaderHeight();
				float percentInverseVisible = mFadeInterpolator.getInterpolation(percentVisible);
				int alpha = 255 - Math.round((255 * percentInverseVisible));
				alpha = Math.max(0, alpha);
				setActionBarAlpha(alpha);
			} else {
				setActionBarAlpha(255);
			}		
		}
	}
	
	private void renderNewPostHeader() {
		if (mTeam != null && mTeam.isDataComplete()) {
			// Admins get the create-challenge entry in place of the picture entry, and its
			// listener is attached on each render. Other members get the picture entry.
			if (mTeam.getMyMembership() != null &&
				mTeam.getMyMembership().getRole().isAdmin()) {
				mPostPictureLayout.setVisibility(View.GONE);
				mPostChallengeLayout.setVisibility(View.VISIBLE);
	        	mPostChallengeLayout.setOnClickListener(new View.OnClickListener() {					
	    			@Override
	    			public void onClick(View v) {
	    				Intent i = CreateChallengePlusActivity.getStartIntent(CONTEXT, TeamActivity.this.mTeam.getId(), TeamActivity.this.mTeam.getParticipantSlug(),
	        					TeamActivity.this.mTeam.getName(), TeamActivity.this.mTeam.getSubteamsCount() > 0, 
	        					TeamActivity.this.mTeam.getOrganization() != null && TeamActivity.this.mTeam.getOrganization().getName() != null);	        			
	    				TeamActivity.this.startActivityForResult(i, UPDATE_DATA);
	    			}
	    		});
			} else {
				mPostPictureLayout.setVisibility(View.VISIBLE);
				mPostChallengeLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void renderTeamHeader() {
		if (mTeam != null && mTeam.isDataComplete()) {
			if (mTeam.getCover() != null) {
				// A medium URL containing "missing" switches to the default background and hides
				// both gradients.
				if (mTeam.getCover().getMediumUrl().contains("missing")) {
					mUseDefaultBackground = true;
					mCoverDefaultImage.setVisibility(View.VISIBLE);
					mCoverDefaultImage.setUseParallax(true);
					mCoverBottomGradient.setVisibility(View.GONE);
					mCoverTopGradient.setVisibility(View.GONE);
				} else if (!mTeam.getCover().getMediumUrl().equals(mCoverPhotoBlurredImage.getTag())) {
					mCoverDefaultImage.setVisibility(View.GONE);
					mCoverPhotoBlurredImage.setUseParallax(true);
					mCoverPhotoImage.setUseParallax(true);

					// We only mark for anim if we aren't shifting from a cold start 
					// request, so we check if our tag is null
					final ImageLoadable coverLoadable = new ImageLoadable(mTeam.getCover().getMediumBlurredUrl(), 
							mCoverPhotoBlurredImage, 0, false,
							mCoverPhotoBlurredImage.getTag() == null);
					LkImageLoader.get().displayImageLoadable(coverLoadable);
							
					// The sharp cover stays invisible under the blurred one until fadeHeader
					// reveals it.
					mCoverPhotoImage.setVisibility(View.INVISIBLE);
					final ImageLoadable coverLoadable2 = new ImageLoadable(mTeam.getCover().getMediumUrl(), 
							mCoverPhotoImage, 0, false, false);
					LkImageLoader.get().displayImageLoadable(coverLoadable2);
					
					mCoverPhotoBlurredImage.setTag(mTeam.getCover().getMediumUrl());
				}
			}
			
		    ProfileSnappingScrollView.TitlePageViewHolder tph = mHeaderScrollView.addTitleView();
		    
		    // The avatar's tag holds the last icon URL. A new URL clears the old bitmap before
		    // loading, and the fade animation is used only when no icon was loaded before.
		    if (mTeam.getIcon() != null &&
				!mTeam.getIcon().getMediumUrl().equals(tph.avatarImage.getTag())) {
				tph.avatarImage.setImageBitmap(null);
				
				final ImageLoadable il = new ImageLoadable(mTeam.getIcon().getMediumUrl(), 
						tph.avatarImage, 0, false, tph.avatarImage.getTag() == null);
				il.setFadeDelay(100);
				LkImageLoader.get().displayImageLoadable(il);
				
				tph.avatarImage.setTag(mTeam.getIcon().getMediumUrl());
			}
			
			tph.titleLabel.setText(mTeam.getName());
			// The privacy and member-count line opens the members list. The organization line,
			// when present, opens that organization.
			tph.tertiaryLabel.setText(getTeamInfoText());
			tph.tertiaryLabel.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (mTeam != null) {
						TeamMembersActivity.start(TeamActivity.this, mTeam.getId());
					}
				}
			});
			if (mTeam.getOrganization() != null && mTeam.getOrganization().getName() != null) {
				tph.secondaryLabel.setVisibility(View.VISIBLE);
				tph.secondaryLabel.setText(mTeam.getOrganization().getName());
				tph.secondaryLabel.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						OrgActivity.start(TeamActivity.this, mTeam.getOrganization().getId());
					}
				});				
			}
			
			ProfileSnappingScrollView.DescPageViewHolder dph = mHeaderScrollView.addDescriptionView();
		
			// Line breaks become <br/> because the text goes through Html.fromHtml, which would
			// otherwise collapse them. An empty or blank description shows a placeholder that
			// names the team.
			if (mTeam.getDescription() != null && mTeam.getDescription().trim().length() > 0) {
				String text = mTeam.getDescription().trim().replace("\n", "<br/>");		
				dph.descLabel.setText(Html.fromHtml(text));
				Utils.linkify(dph.descLabel);
				dph.descLabel.setLinkTextColor(getResources().getColor(R.color.white));
			} else {
				dph.descLabel.setText(getString(R.string.team_hasnt_written_desc, mTeam.getName()));
			}
			
			mHeaderScrollView.enableOverscroll();
			
			// The branches are checked in order. Active members get the new-post row, and roles
			// ranked at or below BLOCKED get neither row. Invited users get the blue invited
			// button, public teams show the join button, and everything else shows only the
			// spacer.
			if (mTeam.getMyMembership() != null &&
				mTeam.getMyMembership().getRole() != null &&
				mTeam.getMyMembership().getRole().isMembershipActive()) {
				mJoinButton.setVisibility(View.GONE);				
				mNewPostLayout.setVisibility(View.VISIBLE);
				mSpacerShim.setVisibility(View.GONE);
			} else if (mTeam.getMyMembership() != null &&
						mTeam.getMyMembership().getRole() != null &&
						mTeam.getMyMembership().getRole().getRank() <= Team.Role.BLOCKED.getRank()) {
				mJoinButton.setVisibility(View.GONE);
				mNewPostLayout.setVisibility(View.GONE);
				mSpacerShim.setVisibility(View.VISIBLE);
			} else if (mTeam.getMyMembership() != null &&
					mTeam.getMyMembership().getRole() == Team.Role.INVITED) {
				mJoinButton.setBackgroundResource(R.drawable.button_mediumblue);
				mJoinButton.setText(getString(R.string.team_been_invited));
				mJoinButton.setVisibility(View.VISIBLE);
				mNewPostLayout.setVisibility(View.GONE);
				mSpacerShim.setVisibility(View.VISIBLE);
			} else if (mTeam.getPrivacyLevelEnum() == Team.PrivacyLevel.PUBLIC) {
				mJoinButton.setVisibility(View.VISIBLE);
				mNewPostLayout.setVisibility(View.GONE);
				mSpacerShim.setVisibility(View.VISIBLE);
			} else {
				mJoinButton.setVisibility(View.GONE);
				mNewPostLayout.setVisibility(View.GONE);
				mSpacerShim.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private Spanned getTeamInfoText() {
		Team.PrivacyLevel privacyType = Team.PrivacyLevel.getLevel(mTeam.getPrivacyLevel());
		// Privacy name, a bullet from the &#149; entity, and the member count. The "s" suffix is
		// added only when the count is greater than 1.
		return Html.fromHtml(privacyType.getFriendlyName(this) + " &#149; " + mTeam.getMembersCount() + getString(R.string.team_member_concat) + 
				((mTeam.getMembersCount() > 1) ? "s" : ""));
	}
	
	private boolean isInteractingWithScrollViews(MotionEvent ev) {
		Rect headerFrame = new Rect();
		mHeaderScrollView.getGlobalVisibleRect(headerFrame);

		boolean intentional = false;
		// A move counts as horizontal when its x distance from the touch-down point is larger than
		// its y distance. Only the touch-down y is compared with each view's on-screen bounds, so
		// the x position does not matter.
		if (Math.abs(ev.getX() - mLastX) > Math.abs(ev.getY() - mLastY)) {
			// Horizontal gesture
			// If the gesture started in the header or challenge pager,
			// pass touch onto the viewpager. 
			if (mChallengePager.getVisibility() == View.VISIBLE) {
				Rect challengeFrame = new Rect();
				mChallengePager.getGlobalVisibleRect(challengeFrame);
				if (challengeFrame != null && challengeFrame.height() > 0 &&
					mLastY > challengeFrame.top && 
					mLastY < challengeFrame.bottom) {
					intentional = true;
				}
			}
			
			if (headerFrame != null && headerFrame.height() > 0 &&
				mLastY > headerFrame.top && 
				mLastY < headerFrame.bottom) {
				intentional = true;
			}
		} else {
			// Vertical gesture
			if (mHeaderScrollView.requiresVerticalScrolling(mLastY > ev.getY())) {
				if (headerFrame != null && headerFrame.height() > 0 &&
					mLastY > headerFrame.top && 
					mLastY < headerFrame.bottom) {
					intentional = true;
				}
			}
		}
			
		return intentional;
	}

	private int getHeaderHeight() {
		if (mHeaderHeight <= 0) {
			// Measured lazily from the header's last measure pass. requestChallenges re-measures
			// and resets the cache after the pager's visibility changes.
			mHeaderHeight = mTeamHeaderView.getMeasuredHeight();
		}
		
		return mHeaderHeight;
	}
	
	private void fadeHeader() {
		// Fading in the sharp cover and fading out the header text and page dots shows the cover
		// photo alone. The header scroll view is made invisible only when its fade-out ends.
		if (!mBackgroundIsFading) {
			mBackgroundIsFading = true;

			mCoverPhotoImage.invalidate();
			mCoverPhotoImage.setVisibility(View.VISIBLE);
			Animation coverFadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			coverFadeAnim.setDuration(300);
			coverFadeAnim.setInterpolator(new DecelerateInterpolator());
			coverFadeAnim.setAnimationListener(new Animation.AnimationListener() { 
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {}
			});
			
			Animation textFadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			textFadeAnim.setDuration(300);
			textFadeAnim.setInterpolator(new DecelerateInterpolator());
			textFadeAnim.setAnimationListener(new Animation.AnimationListener() { 
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					mHeaderScrollView.setVisibility(View.INVISIBLE);
				}
			});	
			
			mHeaderPageIndicator1Image.setVisibility(View.INVISIBLE);
			mHeaderPageIndicator2Image.setVisibility(View.INVISIBLE);
			
			mCoverPhotoImage.startAnimation(coverFadeAnim);
			mHeaderScrollView.startAnimation(textFadeAnim);
		}
	}
	
	private void unfadeHeader() {
		// Reverses fadeHeader. The header and dots are made visible before the fade-in starts, and
		// the sharp cover is hidden only after its fade-out ends.
		if (mBackgroundIsFading) {
			mBackgroundIsFading = false;
			
			Animation coverFadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			coverFadeAnim.setDuration(300);
			coverFadeAnim.setInterpolator(new DecelerateInterpolator());
			coverFadeAnim.setAnimationListener(new Animation.AnimationListener() { 
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
		        	mCoverPhotoImage.setVisibility(View.INVISIBLE);
				}
			});
			
			mHeaderScrollView.setVisibility(View.VISIBLE);
			Animation textFadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			textFadeAnim.setDuration(300);
			textFadeAnim.setInterpolator(new DecelerateInterpolator());
			textFadeAnim.setAnimationListener(new Animation.AnimationListener() { 
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) { }
			});	
			
			mHeaderPageIndicator1Image.setVisibility(View.VISIBLE);
			mHeaderPageIndicator2Image.setVisibility(View.VISIBLE);
			
			mCoverPhotoImage.startAnimation(coverFadeAnim);
			mHeaderScrollView.startAnimation(textFadeAnim);
		}
	}
	
	private void requestTeam(final boolean requestPosts) {
		ApiHttpManager.ResponseListener<TeamResponse> listener = 
				new ApiHttpManager.ResponseListener<TeamResponse>(this) {							
			@Override
			public void onDataUpdate(ApiResponse<TeamResponse> res) {
				// On success the team is synced, marked complete and rendered. Any other response
				// shows a toast and leaves the current data.
				if (res != null && res.isSuccessful() && res.getData() != null) {
					mTeam = TeamManager.syncTeam(res.getData().getTeam());
					mTeam.setDataComplete(true);
					render();
					if (requestPosts) {
						// When posts are wanted, the challenges request is posted 100 ms later and
						// then chains the posts request itself.
						mPostsListView.postDelayed(new Runnable() {
		                    @Override
		                    public void run() {
		                    	requestChallenges(true);
		                    }
		                }, 100);
					}
				} else {
					Utils.makeCenterToast(TeamActivity.this, getString(R.string.team_error_unable_to_load));
				}
				
				stopLoadingIndicator();
			}
		};
		
		startLoadingIndicator();
		TeamController.request(listener, mTeam.getId());
	}
	
	private void requestTeamPosts(boolean replaceCurrent) {
		if (replaceCurrent) {
			mAtEndOfPostsList = false;
		}
		// Allows only one posts request at a time, and none after the last page unless
		// replaceCurrent has just cleared the end flag.
		if (!mPostsRequestInProgress && !mAtEndOfPostsList) {
			mPostsRequestInProgress = true;
			PostsResponse.Listener listener = new PostsResponse.Listener(replaceCurrent, this) {				
				@Override
				public void onDataUpdate(ApiResponse<PostsResponse> postsResponse) {
					mPostsRequestInProgress = false;
					
					if (mTeam.getActiveChallengeId() != null && mTeam.getActiveChallengeId() > 0) {
					}
					
			    	if (postsResponse != null) {
			    		if (postsResponse.isSuccessful()) {
			    			// Only logs the first post's id. The try keeps an empty or missing
			    			// list from affecting the rest.
			    			try {
								LkLog.d("Posts", "Post Refresh Count: " + postsResponse.getData().getPosts().get(0).getId());
							} catch (Exception e) {
								
							}
			    			
							if (isReplacingCurrentPosts()) {
								mPostsAdapter.clear();
							}
							
							if (postsResponse.getData().getMeta().getPagination().getIsLastPage()) {
								mAtEndOfPostsList = true;
							}
							
							// An empty first page shows the empty footer with the no-posts text.
							// Otherwise each post is synced through PostManager before being
							// appended, and the empty footer is removed.
							if (isReplacingCurrentPosts() && postsResponse.getData().getPosts().size() < 1) {
								mPostsAdapter.clear();
								mEmptyFooter.setText(getString(R.string.team_has_not_posted));
								mPostsListView.addFooterView(mEmptyFooter);
								mPostsAdapter.notifyDataSetChanged();
							} else {
								for (Post post : postsResponse.getData().getPosts()) {
									Post newPost = PostManager.syncPost(post);
									mPostsAdapter.add(newPost);
								}
								
								mPostsListView.removeFooterView(mEmptyFooter);
							}
							
							// A replaced list jumps back to its first row.
							if (isReplacingCurrentPosts() && mPostsAdapter.getCount() > 0) {
					            mPostsListView.setSelection(0);
					        }
			    		} else {
			    			if (isReplacingCurrentPosts()) {
			    				mPostsAdapter.notifyDataSetChanged();
			    			}
			    		}
			    	}
					
					mPostsListView.removeFooterView(mLoadingFooter);
					stopLoadingIndicator();
					
					LkImageLoader.get().processDelayQueue();
				}

				@Override
				public void onNoResponse() {
					super.onNoResponse();
					// A missing response clears the in-flight flag so a later scroll or refresh
					// can try again.
					mPostsRequestInProgress = false;
					mPostsListView.removeFooterView(mLoadingFooter);
				}
			};
			
			// The loading footer shows while the request runs, and the empty footer is hidden
			// until the response decides.
			mPostsListView.addFooterView(mLoadingFooter);
			mPostsListView.removeFooterView(mEmptyFooter);
			
			startLoadingIndicator();
			// Later pages pass the last loaded post's id to request what follows it. Replacing
			// requests, or an empty list, fetch from the start.
			if (!replaceCurrent && mPostsAdapter.getCount() > 0 && mTeam != null) {
				PostController.requestAllByTeam(listener, mTeam.getId(), "all", mPostsAdapter.getItem(mPostsAdapter.getCount() - 1).getId());
			} else {
				PostController.requestAllByTeam(listener, mTeam.getId(), "all");
			}
		}
	}
	
	private void joinTeam() {
		ApiHttpManager.ResponseListener<MemberResponse> listener = 
				new ApiHttpManager.ResponseListener<MemberResponse>(this) {	
			@Override
			public void onDataUpdate(ApiResponse<MemberResponse> res) {
				stopLoadingIndicator();
				// On success the button is hidden, the new-post row and settings are shown, and
				// the team is reloaded. The result is set to OK so the caller learns the
				// membership changed.
				if (res != null && res.isSuccessful() && res.getData() != null) {
					mJoinButton.setVisibility(View.GONE);
					mJoinButton.setEnabled(true);
					mNewPostLayout.setVisibility(View.VISIBLE);
					mSettingsIcon.setVisible(true);
					requestTeam(true);
					setResult(RESULT_OK);
					Utils.showLkDialog(TeamActivity.this, getString(R.string.generic_welcome), 
							String.format(getString(R.string.team_dialog_now_a_member), mTeam.getName()));
				} else {
					mJoinButton.setEnabled(true);
					if (res != null && res.getData() != null && res.getData().getError() != null) {
						// An error message containing "maximum" gets its own dialog. Other server
						// messages are shown as they are, and a missing error falls back to a
						// generic toast.
						if (res.getData().getError().getMessage().contains("maximum")) {
							Utils.showLkDialog(TeamActivity.this, getString(R.string.team_error_sorry_title), 
									getString(R.string.team_error_maximum_teams));
						} else {
							Utils.makeCenterToast(CONTEXT, res.getData().getError().getMessage());
						}
					} else {
						Utils.makeCenterToast(TeamActivity.this, getString(R.string.team_unable_to_join));
					}					
				}
			}
		};
		
		startLoadingIndicator();
		// The button stays disabled while the request runs so repeated taps cannot send it twice.
		// Every response path enables it again.
		mJoinButton.setEnabled(false);
		TeamController.join(listener, mTeam);
	}
	
	private void declineTeam() {
		ApiHttpManager.ResponseListener<MemberResponse> listener = 
				new ApiHttpManager.ResponseListener<MemberResponse>(this) {	
			@Override
			public void onDataUpdate(ApiResponse<MemberResponse> res) {
				stopLoadingIndicator();
				
				if (res != null && res.isSuccessful() && res.getData() != null) {
					// After declining, a public team shows the orange join button again. A team
					// that is not public hides it.
					if (mTeam.getPrivacyLevelEnum() == Team.PrivacyLevel.PUBLIC) {
						mJoinButton.setBackgroundResource(R.drawable.button_lightorange);
						mJoinButton.setText(getString(R.string.team_join));
					} else {
						mJoinButton.setVisibility(View.GONE);
					}
					setResult(RESULT_OK);
					mJoinButton.setEnabled(true);
					mNewPostLayout.setVisibility(View.GONE);
					mSettingsIcon.setVisible(false);
					requestTeam(true);
				} else {
					mJoinButton.setEnabled(true);
					if (res != null && res.getData() != null && 
						res.getData().getError() != null) {
						Utils.makeCenterToast(TeamActivity.this, res.getData().getError().getMessage());
					} else {
						Utils.makeCenterToast(TeamActivity.this, getString(R.string.team_error_declining));
					}					
				}
			}
		};
		
		startLoadingIndicator();
		mJoinButton.setEnabled(false);
		// Declining an invite is sent as a leave request for this team.
		TeamController.leave(listener, mTeam);
	}
	
	private void requestChallenges(final boolean refreshPosts) {
		ApiHttpManager.ResponseListener<ChallengesResponse> listener = 
				new ApiHttpManager.ResponseListener<ChallengesResponse>(CONTEXT) {	
			@Override
			public void onDataUpdate(ApiResponse<ChallengesResponse> res) {
				// A successful non-empty response fills and shows the pager. An empty or failed
				// one hides it.
				if (res.isSuccessful() && res.getData().getItems().size() > 0) {
					mChallengePager.setVisibility(View.VISIBLE);
					mChallengePager.setChallenges(res.getData().getItems(), mTeam.getId(), 
							ChallengesActivity.SourceType.TEAM);
					mChallengePager.notifyDataSetChanged();
				} else {
					mChallengePager.setVisibility(View.GONE);
				}
				
				// The header is re-measured at the list's exact width with no height limit,
				// because the pager's visibility may have changed. Resetting mHeaderHeight makes
				// getHeaderHeight read the new size.
				mTeamHeaderView.measure(View.MeasureSpec.makeMeasureSpec(mPostsListView.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				mHeaderHeight = -1;
				
				if (refreshPosts) {
					// The posts reload is posted 200 ms later, after the pager has been updated.
					mPostsListView.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                    	requestTeamPosts(true);
	                    }
	                }, 200);
				}
				
				stopLoadingIndicator();
			}
			
			@Override
			public void onNoResponse() {
				stopLoadingIndicator();
			}
		};
		
		startLoadingIndicator();
		// Only challenges in the ACTIVE state are requested, with the fixed arguments 30 and 1.
		ChallengeController.requestAllByTeam(listener, mTeam.getId(), 
						ChallengeBase.State.ACTIVE.getJsonValue(), 30, 1);
	}
}
