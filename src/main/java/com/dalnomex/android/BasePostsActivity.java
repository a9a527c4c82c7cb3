/*
 * Shows a paginated list of posts and reloads or extends it as the user refreshes, scrolls or
 * returns from other screens. Every load goes through requestPosts, which asks the
 * ApiQueryListener set with setApiQueryListener for one page; with no listener set nothing is
 * requested, so a subclass has to set it before the request at the end of onCreate (for example in
 * initHeader) or ask again later. The mPostsRequestInProgress and mAtEndOfPostsList flags are
 * shared by all load paths and stop overlapping or useless requests. The loading, empty and
 * spacing footers show the list's state. Header fade and action bar alpha helpers are there for
 * subclasses to call.
 */
package com.dalnomex.android;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.adapters.PostsAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.responses.PostsResponse;
import com.dalnomex.android.datamanagers.PostManager;
import com.dalnomex.android.views.NoResultsView;
import com.dalnomex.android.views.ProfileListView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * BasePostsActivity:
 * Base activity for paginated lists of posts
 */
public class BasePostsActivity extends Activity implements AbsListView.OnScrollListener, LoadingIndicator, ApiHttpManager.NoResponseListener {
	// Posts list
	private ProfileListView mPostsListView;
	/**
	 * Holds the loaded posts; the id of its last item is the cursor for the next page.
	 */
	private PostsAdapter mPostsAdapter;

	/**
	 * Null until a subclass sets it; while null, requestPosts sends nothing.
	 */
	private ApiQueryListener<PostsResponse> mPostQueryListener;

	/**
	 * Page size passed to every requestAll call.
	 */
	private final int RESULTS_PER_PAGE = 20;
	/**
	 * Set when a request is sent and cleared in both onDataUpdate and onNoResponse, so only one
	 * page request runs at a time.
	 */
	private boolean mPostsRequestInProgress = false;
	/**
	 * Set when a response reports the last page; only a replacing request clears it again.
	 */
	private boolean mAtEndOfPostsList = false;

	private View mLoadingFooter;
	/**
	 * Kept as the final footer by addFooterView.
	 */
	private View mSpacingFooter;
	private NoResultsView mEmptyFooter;

	// Scroll tracking
	private int mCurrentFirstVisible = -1;

	/**
	 * Pull-to-refresh reloads the first page through onRequestData(null).
	 */
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private PullToRefreshLayout mPullToRefreshLayout;

	// Navigation
	private MenuRefreshItem mRefreshItem;
	private MenuSettingsItem mSettingsItem;

	/**
	 * Both request codes are handled the same way in onActivityResult.
	 */
	public static final int NEW_POST_RESULT = 1;
	public static final int RESULT_UPDATE_DATA = 100101;

	// Header variables
	protected boolean mBackgroundIsFading;
	/**
	 * Measured header height, cached by getHeaderHeight after the first positive measurement.
	 */
	private int mHeaderHeight;
	private View mListHeader;
	/**
	 * Shapes the action bar fade in renderActionBarBackground.
	 */
	private AccelerateInterpolator mFadeInterpolator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LkEvents.log("ChallengePostsActivity", "Init.", LkEvents.BREADCRUMB);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.posts_list);
		// Defaults to cancelled. onActivityResult sets OK when this screen was started with
		// ChallengeCellRenderer.REQUEST_DATA_UPDATED.
		setResult(Activity.RESULT_CANCELED);

		// Setup action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("");

		mRefreshItem = new MenuRefreshItem();
		mSettingsItem = new MenuSettingsItem();
		mSettingsItem.setVisibility(false);

		// Initialize our interpolator
		mFadeInterpolator = new AccelerateInterpolator();

		mPostsListView = (ProfileListView) findViewById(android.R.id.list);
		mPostsListView.setBackgroundColor(getResources().getColor(R.color.app_bg));

		// This hook runs before the footers and adapter are attached, so headers a subclass adds
		// here come before setAdapter.
		initHeader();

		mLoadingFooter = getLayoutInflater().inflate(R.layout.dot_loader_progressbar);
        mLoadingFooter.setTag("loading");
		mEmptyFooter = (NoResultsView) getLayoutInflater().inflate(R.layout.empty_text, null, false);
		// Padding is 10dp, converted to pixels for the current screen density.
		int pad = DimHelper.get().convertDPToPixels(10);
		mEmptyFooter.setPadding(pad, pad, pad, pad);
		mEmptyFooter.setText("");
        mEmptyFooter.setTag("empty");
		mPostsRequestInProgress = false;
		mAtEndOfPostsList = false;

        // Inflated with the list as parent but not attached, so it gets the list's layout params
        // without being added yet.
        mSpacingFooter = getLayoutInflater().inflate(R.layout.spacing_footer, mPostsListView, false);

        // ListView settings
        mPostsListView.setDivider(null);
        mPostsListView.addFooterView(mLoadingFooter);
        mPostsListView.addFooterView(mEmptyFooter);
		mPostsAdapter = new PostsAdapter(this, new ArrayList<Post>(), mPostsListView, true);
        mPostsListView.setAdapter(mPostsAdapter);
		mPostsListView.setOnScrollListener(this);

		// Setup pull to refresh
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
		// Now get the PullToRefreshLayout
		mPullToRefreshLayout = mPostsListView.getPullToRefreshLayout();
		// Now setup the PullToRefreshLayout
		mPullToRefreshAttacher.setRefreshBarStyling(
				new ColorDrawable(getResources().getColor(R.color.black_opaque_1a)),
				getResources().getColor(R.color.white));
		// A pull refreshes the current user and then reloads from the first page.
		mPullToRefreshLayout.setPullToRefreshAttacher(mPullToRefreshAttacher,
				new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						// Refresh user
						CurrentUser.refresh();

						// Resume our post query from the beginning (reset pagination)
						onRequestData(null);
					}
				});

		// The adapter was set just above, so this always runs. The footers are taken off again so
		// they only appear when requestPosts or its listener adds them.
		if (mPostsListView.getAdapter() != null) {
			mPostsListView.removeFooterView(mLoadingFooter);
			mPostsListView.removeFooterView(mEmptyFooter);
		}

		// Request posts
		onRequestData(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case RESULT_UPDATE_DATA:
			case NEW_POST_RESULT:
				if (resultCode == Activity.RESULT_OK) {
					int postId = data == null ? -1: data.getIntExtra("postId", 0);

					Post post = null;
					// A positive id means a post was just created or changed, so it is looked up
					// and faded into the list.
					if (postId > 0) {
						// If a post was just added, fade it in
						post = PostManager.getPost(postId);
						if (post != null && post.getBody() != null) {
							mPostsAdapter.fadeInPost(post);
							mPostsListView.removeFooterView(mEmptyFooter);

							// Scroll to post if the user can't see it
							mPostsListView.postDelayed(new Runnable() {
								@Override
								public void run() {
									boolean scroll = true;

									for (int i = 0; i < mPostsListView.getChildCount(); i++) {
										View view = mPostsListView.getChildAt(i);

										// Header and footer rows have no PostViewHolder tag and
										// are skipped.
										if (!(view.getTag() instanceof PostsAdapter.PostViewHolder)) {
											continue;
										}

										Rect rc = new Rect();
										view.getGlobalVisibleRect(rc);

										// The row counts as fully visible when its on-screen rect
										// is as tall as its measured height.
										if (rc.height() == view.getMeasuredHeight()) {
											scroll = false;
										}

										// Only the first post row found is checked.
										break;
									}

									if (scroll) {
										mPostsListView.post(new Runnable() {
											@Override
											public void run() {
												mPostsListView.smoothScrollToPositionFromTop(
														mPostsListView.getHeaderViewsCount(),
														DimHelper.get().convertDPToPixels(200),
														600);
											}
										});
									}
								}
							}, 200);
						}
					} else {
						// Simple update the list
						mPostsAdapter.notifyDataSetChanged();
					}

					// Pass the result on to the caller
					if (getRequestCode() == ChallengeCellRenderer.REQUEST_DATA_UPDATED) {
						setResult(RESULT_OK);
					}

					// Reload our data from the post view
					onRequestData(post);
				}
				break;
			case PostsAdapter.UPDATE_POST:
				if (resultCode == Activity.RESULT_OK) {
					// The result carries the id of the post to drop; with no data or no id the
					// value is -1.
					int postId = data != null ? data.getIntExtra(PostsAdapter.RESULT_POST_ID, -1) : -1;

					// The first adapter item with a matching id is removed, and the loop stops
					// there.
					if (postId != -1) {
						for (int i = 0; i < mPostsAdapter.getCount(); i++) {
							Post post = mPostsAdapter.getItem(i);
							if (post.getId() == postId) {
								mPostsAdapter.remove(post);
								break;
							}
						}
					} else {
						// With no id, the adapter's post observer is called with null arguments
						// instead.
						mPostsAdapter.getPostObserver().update(null, null);
					}
				}
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			// Analytics session calls; any exception is swallowed so analytics can't stop the
			// lifecycle.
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
		LkEvents.log("ChallengePostsActivity", "Resumed.", LkEvents.BREADCRUMB);

		super.onResume();

		// Refresh the user's information if it is stale
		CurrentUser.refreshIfStale();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisBufferedItem, int numVisBufferedItems,
						 int totalBufferedItems) {
		// The next page loads only while scrolling down and near the end. Example: first=10,
		// visible=5, total=20 gives 5*2+10=20 >= 20, so it loads if 10 is past the last
		// first-visible index. The visible > 0 check skips layout passes where no rows are shown.
		if (firstVisBufferedItem > mCurrentFirstVisible &&
				(numVisBufferedItems * 2) + firstVisBufferedItem >= totalBufferedItems && numVisBufferedItems > 0) {
			// Queue a task to retrieve the posts
			requestPosts(false);
		}

		mCurrentFirstVisible = firstVisBufferedItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, the delayed image loads run and the adapter is told scrolling has
		// ended.
		if (scrollState == SCROLL_STATE_IDLE) {
			LkImageLoader.get().processDelayQueue();
			if (mPostsAdapter != null) {
				mPostsAdapter.setIsScrolling(false);
			}
		} else if (mPostsAdapter != null) {
			mPostsAdapter.setIsScrolling(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh menu item reloads from the first page.
		mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onRequestData(null);
			}
		});
		mRefreshItem.setLRPadding(7);

		mSettingsItem.initialize(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Only the home button is handled, and it closes the screen.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
		}

		return result;
	}

	// LoadingIndicator implementation
	@Override
	public void startLoadingIndicator() {
		mRefreshItem.setLoadingState(true);
	}

	@Override
	public void stopLoadingIndicator() {
		mRefreshItem.setLoadingState(false);
		// Also ends the pull-to-refresh animation.
		mPullToRefreshAttacher.setRefreshComplete();
	}

	@Override
	// ApiHttpManager.NoResponseListener implementation
	public void onNoResponse() {
		stopLoadingIndicator();
	}

	public void setApiQueryListener(ApiQueryListener<PostsResponse> listener) {
		mPostQueryListener = listener;
	}

	/**
	 * Only a null post starts a reload from the first page; here a non-null post does nothing.
	 */
	public void onRequestData(Post fromPost) {
		if (fromPost == null) {
			requestPosts(true);
		}
	}

	/**
	 * Empty hook called from onCreate.
	 */
	public void initHeader() {
	}

	// Getters
	public ProfileListView getListView() {
		return mPostsListView;
	}

	public void addListHeader(View header) {
		// The list is null until onCreate has run, and then the header is ignored.
		if (mPostsListView != null) {
			mPostsListView.addHeaderView(header);
		}
	}

	// Setters
	public void setSettingsMenuItem(View.OnClickListener listener) {
		// A null listener hides the settings item.
		if (listener != null) {
			mSettingsItem.setVisibility(true);
			mSettingsItem.setOnClickListener(listener);
		} else {
			mSettingsItem.setVisibility(false);
		}
	}

	public void setNoResultsText(String text) {
		if (mEmptyFooter != null) {
			mEmptyFooter.setText(text);
		}
	}

	// Scrolling methods
	protected void renderActionBarBackground(View listHeader) {
		if (mPostsListView.getChildCount() == 0) {
			return;
		}

		// Scroll up
		int headerDiff = getHeaderHeight(listHeader) + mPostsListView.getChildAt(0).getTop();
		headerDiff = Math.max(headerDiff, 0);

		// The bar goes back to fully opaque once the first visible row is not tagged "h".
		if (headerDiff < 0 || !"h".equals(mPostsListView.getChildAt(0).getTag())) {
			// Reset
			setActionBarAlpha(255);
		} else {
			// Example: 200/300 = 0.667, and the default accelerate curve squares it to 0.444. Then
			// 0.444*255 rounds to 113, so alpha is 142. A fully shown header gives alpha 0 and a
			// scrolled-away one gives 255.
			int theAlpha = Math.max(0, 255 -
					(Math.round((mFadeInterpolator.getInterpolation(1.0f *
							headerDiff / getHeaderHeight(listHeader))) * 255)));

			// Fade out
			setActionBarAlpha(theAlpha);
		}
	}

	protected void fadeHeader(final View headerBackgroundView, final View... headerTextViews) {
		// The flag stops the fade from restarting while it is faded; unfadeHeader clears it.
		if (!mBackgroundIsFading) {
			mBackgroundIsFading = true;

			// Setup fade animation on cover view
			headerBackgroundView.invalidate();
			// The background has to be visible before it can fade in.
			headerBackgroundView.setVisibility(View.VISIBLE);

			Animation coverFadeAnim = AnimationUtils.loadAnimation(CONTEXT, R.anim.fade_in);
			coverFadeAnim.setDuration(400);
			coverFadeAnim.setInterpolator(new DecelerateInterpolator());
			coverFadeAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			// Setup animation on text
			Animation textFadeAnim = AnimationUtils.loadAnimation(CONTEXT, R.anim.fade_out);
			textFadeAnim.setDuration(400);
			textFadeAnim.setInterpolator(new DecelerateInterpolator());

			// The text views go invisible once their fade-out ends, so they stay hidden.
			textFadeAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hide views after animation completes
					for (View view : headerTextViews) {
						view.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			headerBackgroundView.startAnimation(coverFadeAnim);

			for (View view : headerTextViews) {
				view.startAnimation(textFadeAnim);
			}
		}
	}

	protected void unfadeHeader(final View headerBackgroundView, final View... headerTextViews) {
		// Runs only if fadeHeader has faded the header.
		if (mBackgroundIsFading) {
			mBackgroundIsFading = false;

			Animation coverFadeAnim = AnimationUtils.loadAnimation(CONTEXT, R.anim.fade_out);
			coverFadeAnim.setDuration(400);
			coverFadeAnim.setInterpolator(new DecelerateInterpolator());
			coverFadeAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				// The background is hidden only after its fade-out has finished.
				@Override
				public void onAnimationEnd(Animation animation) {
					// Hide views after animation completes
					headerBackgroundView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			// The text is made visible before its fade-in starts.
			for (View view : headerTextViews) {
				view.setVisibility(View.VISIBLE);
			}

			Animation textFadeAnim = AnimationUtils.loadAnimation(CONTEXT, R.anim.fade_in);
			textFadeAnim.setDuration(400);
			textFadeAnim.setInterpolator(new DecelerateInterpolator());

			textFadeAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			headerBackgroundView.startAnimation(coverFadeAnim);

			for (View view : headerTextViews) {
				view.startAnimation(textFadeAnim);
			}
		}
	}

	// Helpers
	private int getHeaderHeight(View listHeader) {
		// The first positive measurement is kept and reused from then on.
		if (mHeaderHeight <= 0) {
			mHeaderHeight = listHeader.getMeasuredHeight();
		}

		return mHeaderHeight;
	}

	protected void requestPosts(boolean replacingCurrentPosts) {
		// A replacing load clears the end flag, so a refresh works even after the last page was
		// reached.
		if (replacingCurrentPosts) {
			mAtEndOfPostsList = false;
		}

		// Nothing is sent while a request is running, after the last page, or with no query
		// listener.
		if (!mPostsRequestInProgress && !mAtEndOfPostsList && mPostQueryListener != null) {
			mPostsRequestInProgress = true;

			// The listener keeps the replacing flag so the response knows whether to clear the
			// adapter.
			PostsResponse.Listener listener = new PostsResponse.Listener(replacingCurrentPosts, this) {
				@Override
				public void onDataUpdate(ApiResponse<PostsResponse> response) {
					mPostsRequestInProgress = false;

					if (response != null) {
						if (response.isSuccessful()) {
							if (isReplacingCurrentPosts()) {
								// The adapter is cleared only on success, so a failed refresh
								// keeps the old posts.
								mPostsAdapter.clear();
							}

							if (response.getData().getMeta().getPagination().getIsLastPage()) {
								mAtEndOfPostsList = true;
							}

							// An empty first page shows the empty footer in place of the posts.
							if (isReplacingCurrentPosts() && response.getData().getPosts().size() < 1) {
								mPostsAdapter.clear();
								addFooterView(mEmptyFooter);
								mPostsAdapter.notifyDataSetChanged();
							} else {
								for (Post post : response.getData().getPosts()) {
									mPostsAdapter.add(post);
								}

								mPostsListView.removeFooterView(mEmptyFooter);
							}

							// After a replacing load the list jumps back to the first item.
							if (isReplacingCurrentPosts() && mPostsAdapter.getCount() > 0) {
								// Go to first
								mPostsListView.setSelection(0);
							}
						} else  if (isReplacingCurrentPosts()) {
							// A failed replacing request just redraws the current items.
							mPostsAdapter.notifyDataSetChanged();
						}
					}

					// The loading footer and indicators are cleared even when the response is
					// null.
					mPostsListView.removeFooterView(mLoadingFooter);
					stopLoadingIndicator();
				}

				@Override
				public void onNoResponse() {
					super.onNoResponse();
					// Clearing the flag lets a later scroll or refresh try again.
					mPostsRequestInProgress = false;
					mPostsListView.removeFooterView(mLoadingFooter);
				}
			};

			// The loading footer shows while the request runs, and the empty footer is hidden.
			addFooterView(mLoadingFooter);
			mPostsListView.removeFooterView(mEmptyFooter);
			startLoadingIndicator();

			// Next pages are keyed by the last loaded post's id. A replacing load or an empty list
			// sends -1 to get the first page.
			if (!replacingCurrentPosts && mPostsAdapter.getCount() > 0) {
				// Request posts after last id
				mPostQueryListener.requestAll(listener, RESULTS_PER_PAGE,
						mPostsAdapter.getItem(mPostsAdapter.getCount() - 1).getId());
			} else {
				// Request new posts
				mPostQueryListener.requestAll(listener, RESULTS_PER_PAGE, -1);
			}
		}
	}

    private void addFooterView(View view) {
        // Removing and re-adding the spacing footer keeps it below the newly added footer.
        mPostsListView.removeFooterView(mSpacingFooter);
        mPostsListView.addFooterView(view);
        mPostsListView.addFooterView(mSpacingFooter);
    }
}
