/*
 * Shows one challenge's post feed under a header built from the challenge record. The activity
 * reads the challenge id from its start intent and fetches the challenge. It then renders the
 * title, description, response counts, a leaderboard or winner view and a live countdown. Only
 * after that does it pass loading of the posts to the base class. onRequestData therefore runs
 * twice per load: first to fetch the challenge, and again through onRequestData(null) from the
 * fetch callback, which sets mChallengeRendered and installs the posts query. Admins also get a
 * settings menu to edit, archive or delete the challenge.
 */
package com.dalnomex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnomex.android.api.ApiHttpManager.ResponseListener;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ApiQueryListener;
import com.dalnomex.android.api.controllers.ChallengeController;
import com.dalnomex.android.api.controllers.ChallengeParticipantController;
import com.dalnomex.android.api.models.Challenge;
import com.dalnomex.android.api.models.ChallengeBase;
import com.dalnomex.android.api.models.ChallengeRequest;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.responses.ChallengeResponse;
import com.dalnomex.android.api.models.responses.PostsResponse;
import com.dalnomex.android.views.ChallengeWinnerView;
import com.dalnomex.android.views.OpenRelativeLayout;
import com.dalnomex.android.views.OpenRelativeLayout.OnLongPressListener;
import com.dalnomex.android.views.OpenRelativeLayout.OnTapUpListener;
import com.dalnomex.android.views.OptimizedImageView;
import com.dalnomex.android.views.ProfileListView;
import com.dalnomex.android.views.RoundedListDialog;
import com.dalnomex.android.views.ScoreView;
import com.dalnomex.android.views.TwoToneTextView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.joda.time.DateTime;

public class ChallengePostsActivity extends BasePostsActivity {
	
	/**
	 * Seconds per hour; the countdown works only in whole seconds, so these constants divide a
	 * count of seconds.
	 */
	private static final int HOUR_MOD = 3600;
	private static final int MIN_MOD = 60;
	/**
	 * 86400 seconds per day.
	 */
	private static final int DAY_MOD = HOUR_MOD * 24;
	/**
	 * Cap on the number of entries passed to the leaderboard view.
	 */
	private static final int MAX_LEADERS_COUNT = 3;
	
	public static final String EXTRA_CHALLENGE_ID = "ChallengeId";
	
	/**
	 * Builds the only intent shape onCreate reads; a missing extra leaves mChallengeId at -1.
	 */
	public static Intent getStartIntent(Context context, int challengeId) {
		return new Intent(context, ChallengePostsActivity.class).putExtra(EXTRA_CHALLENGE_ID, challengeId);
	}
	
	/**
	 * -1 when the extra is absent; the posts query then requests nothing.
	 */
	private int mChallengeId;
	private Challenge mChallenge;
	/**
	 * End time in epoch seconds, set by renderChallenge. It stays 0 until a challenge with an end
	 * time renders, and onResume uses that to decide whether to restart the countdown.
	 */
	private long mEndTimeSecs;
	/**
	 * Local clock in epoch seconds. It is read from the device on create and resume, then advanced
	 * by one on each countdown tick rather than read again.
	 */
	private long mCurrentTimeSecs;
	/**
	 * Gate for onRequestData. False means the challenge must be fetched first; only a successful
	 * fetch sets it true, and installing the posts query sets it back to false.
	 */
	private boolean mChallengeRendered;
	private Runnable mCountdownRunnable;
	/**
	 * Latest list motion event, kept so the long-press handler can test whether the press fell
	 * within the header.
	 */
	private MotionEvent mLastMotionEvent;
	
	private LinearLayout mHeaderView;
	private OpenRelativeLayout mHeaderLayout;
	private TextView mNameLabel;
	private TextView mCountdownLabel;
	private OptimizedImageView mCoverPhotoImage;
	private OptimizedImageView mBlurredCoverPhotoImage;
	
	private ViewGroup mInfoView;
	private View mInfoLayout;
	private View mStatsButton;
	private View mRespondButton;
	private TextView mDetailsLabel;
	private TextView mYourResponseLabel;
	private TextView mResponseCountLabel;
	
	private ImageView mLeadingIconImage;
	private TwoToneTextView mLeadingLabel;
	
	private View mDivider;
	private View mBottomShim;
	private View mParticipantOverlay;
	
	private LinearLayout mDataContainer;
	private ScoreView mLeaderboardView;
	private ChallengeWinnerView mWinnerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the id is already set while base-class setup runs.
		mChallengeId = getIntent().getIntExtra(EXTRA_CHALLENGE_ID, -1);
		
		super.onCreate(savedInstanceState);
		initFadingActionBar();
		// Cancelled by default; only a successful archive or delete switches the result to
		// RESULT_OK.
		setResult(RESULT_CANCELED);
		
		mCurrentTimeSecs = DateTime.now().getMillis() / 1000;
		
		// Refreshes the countdown label every second until the challenge ends
		mCountdownRunnable = new Runnable() {
			@Override
			public void run() {
				if (mCountdownLabel != null) {
					StringBuilder dateString = new StringBuilder();
					long timeRemaining = mEndTimeSecs - mCurrentTimeSecs;
					
					// Worked example: 93784 s left gives 1 day (leaving 7384), 2 hours (leaving
					// 184), 3 minutes and 4 seconds. A negative remainder floors to negative
					// parts, but that case takes the ended branch.
					int daysRemaining = (int)Math.floor(1F * timeRemaining / DAY_MOD);
					timeRemaining -= (daysRemaining * DAY_MOD);
					int hoursRemaining = (int)Math.floor(1F * timeRemaining / HOUR_MOD);
					timeRemaining -= (hoursRemaining * HOUR_MOD);
					int minsRemaining = (int)Math.floor(1F * timeRemaining / MIN_MOD);
					timeRemaining -= (minsRemaining * MIN_MOD);
					long secsRemaining = timeRemaining;
					
					// With a day or more left, the label shows the fixed end date and this branch
					// schedules no further tick.
					if (daysRemaining > 0) {
						dateString.append(getString(R.string.challenge_cell_ends_on) + new DateTime(mEndTimeSecs * 1000).toString(" MM/d/yy - h:mma"));
						mCountdownLabel.setVisibility(View.VISIBLE);
						mCountdownLabel.setText(dateString.toString());
					}
					else if (mCurrentTimeSecs <= mEndTimeSecs) {
						if (hoursRemaining > 0) {
							dateString.append(hoursRemaining).append(":");
							dateString.append(String.format("%02d:", minsRemaining));
						}
						else {
							dateString.append(minsRemaining).append(":");
						}
						dateString.append(String.format("%02d", secsRemaining));
						
						// While the header is faded, the text is not updated, but the clock still
						// advances and the tick is still reposted.
						if (!mBackgroundIsFading) {
							mCountdownLabel.setVisibility(View.VISIBLE);
							mCountdownLabel.setText(getString(R.string.challenge_cell_ends_in) + " " + dateString.toString());
						}
						
						// Advances the clock by one second per tick, which assumes postDelayed
						// fires roughly on time.
						mCurrentTimeSecs++;
						mCountdownLabel.postDelayed(this, 1000);
					}
					else {
						// Marks the challenge archived locally and re-renders only once.
						// renderChallenge calls startCountdown again, which lands back here, so
						// without this check the two would loop.
						if (!mChallenge.isArchived()) {
							mChallenge.setState(ChallengeBase.State.ARCHIVED);
							renderChallenge();
						}
						
						dateString.append(getString(R.string.challenge_cell_ended_on) + new DateTime(mEndTimeSecs * 1000).toString(" MM/d/yy - h:mma"));
						mCountdownLabel.setVisibility(View.VISIBLE);
						mCountdownLabel.setText(dateString.toString());
					}
				}
				
			}
		};
	}
	
	@Override
	public void onRequestData(Post newPost) {
		// First pass of a load. The challenge is fetched unless a new post arrived and both the
		// challenge and the user's participation are already known.
		if (!mChallengeRendered) {
			if (newPost == null || mChallenge == null || mChallenge.getMyParticipation() == null) {
				requestChallenge(false);
			}
			else if (mChallenge.getId().equals(newPost.getChallengeId())) {
				mChallenge.setPostsCount(mChallenge.getPostsCount() + 1);
				mChallenge.getMyParticipation().incrementPostsCount();
				
				renderChallenge();
			}
		}
		else {
			// Second pass: the challenge is rendered, so touch routing and the posts query are
			// installed before the base class loads posts.
			getListView().setMotionEventListener(new ProfileListView.ListMotionEventListener() {
				
				@Override
				public short onDispatchMotionEvent(MotionEvent ev) {
					mLastMotionEvent = ev;
					// Any non-move event, or any event while the header is not faded, unfades the
					// header. A move while faded returns 0 without unfading.
					if (!mBackgroundIsFading || ev.getAction() != MotionEvent.ACTION_MOVE) {
						unfadeHeader(mCoverPhotoImage, mNameLabel, mCountdownLabel);
						
						if (ev.getAction() != MotionEvent.ACTION_MOVE) {
							// Non-move events return INVALID_POINTER_ID after unfading; 0 is
							// returned only for faded moves or for moves forwarded to the winner
							// view.
							return MotionEvent.INVALID_POINTER_ID;
						}
	
						// Hand the move to the winner view while it is scrolling
						if (mWinnerView != null && mWinnerView.isScrolling()) {
							// If forwarding throws, the error is logged and the event falls
							// through to INVALID_POINTER_ID.
							try {
								mWinnerView.dispatchTouchEvent(ev);
								return 0;
							}
							catch (Exception e) {
								LkLog.d("Scroll Probs", "Prob: " + e.getMessage());
							}
						}
						
						return MotionEvent.INVALID_POINTER_ID;
					}
					
					return 0;
				}
			});
			
			setApiQueryListener(new ApiQueryListener<PostsResponse>() {
				@Override
				public void requestAll(ResponseListener<PostsResponse> responseListener, int perPage, int oldestPostId) {
					// With no id from the intent, no request is issued and the listener is never
					// called.
					if (mChallengeId != -1) {
						ChallengeController.requestAllPosts(responseListener, mChallengeId, perPage, oldestPostId);
					}
				}
			});
			
			// Reset so that the next onRequestData, such as a refresh, fetches the challenge again
			// before reloading posts.
			mChallengeRendered = false;
			super.onRequestData(newPost);
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void initHeader() {
		// Inflated against the list for layout params but not attached; addListHeader attaches it.
		mHeaderView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.challenge_header, getListView(), false);
		mHeaderLayout = (OpenRelativeLayout)mHeaderView.findViewById(R.id.challenge_header_layout);
    	mNameLabel = (TextView)mHeaderView.findViewById(R.id.challenge_header_challenge_name_label);
    	mCountdownLabel = (TextView)mHeaderView.findViewById(R.id.challenge_header_countdown_label);
    	mCoverPhotoImage = (OptimizedImageView)mHeaderView.findViewById(R.id.challenge_header_cover);
    	mBlurredCoverPhotoImage = (OptimizedImageView)mHeaderView.findViewById(R.id.challenge_header_blurred_cover);
    	mCoverPhotoImage.setUseParallax(true);
    	mBlurredCoverPhotoImage.setUseParallax(true);
		mHeaderView.setTag("h");
    	
    	mHeaderLayout.setOnLongPressListener(new OnLongPressListener() {
			@Override
			public void onLongPress() {
				Rect bounds = new Rect();
				mHeaderLayout.getGlobalVisibleRect(bounds);
				// Fades only when the last recorded touch lies above the header's bottom edge,
				// computed as the top plus the height of its global visible rect. A long press
				// before any list event does nothing.
				if (mLastMotionEvent != null && mLastMotionEvent.getY() < bounds.height() + bounds.top) {
					fadeHeader(mCoverPhotoImage, mNameLabel, mCountdownLabel);
				}
			}
		});
		
		mHeaderLayout.setOnTapUpListener(new OnTapUpListener() {
			@Override
			public void onTapUp() {
				// Lifting a tap always restores the header.
				unfadeHeader(mCoverPhotoImage, mNameLabel, mCountdownLabel);
			}
		});
		
		addListHeader(mHeaderView);
		
		mInfoView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.challenge_info_layout, getListView(), false);
		mInfoLayout = mInfoView.findViewById(R.id.challenge_info_layout);
		mDetailsLabel = (TextView)mInfoView.findViewById(R.id.challenge_info_detail_label);
		mYourResponseLabel = (TextView)mInfoView.findViewById(R.id.challenge_info_your_response_label);
		mResponseCountLabel = (TextView)mInfoView.findViewById(R.id.challenge_info_response_count_label);
		mDivider = mInfoView.findViewById(R.id.challenge_info_divider);
		mStatsButton = mInfoView.findViewById(R.id.challenge_info_stats_label);
		mRespondButton = mInfoView.findViewById(R.id.challenge_info_respond_label);
		mParticipantOverlay = mInfoView.findViewById(R.id.challenge_info_participant_overlay);
		mLeadingIconImage = (ImageView) mInfoView.findViewById(R.id.challenge_info_leading_icon_image);
		mLeadingLabel = (TwoToneTextView) mInfoView.findViewById(R.id.challenge_info_leading_label);
		mBottomShim = mInfoView.findViewById(R.id.challenge_info_bottom_shim);
		
		mStatsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the id from the intent, so the button works before the challenge loads;
				// renderChallenge replaces this listener for admins.
				ChallengeStatsActivity.start(CONTEXT, mChallengeId);
			}
		});
		
		mRespondButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the challenge loads are ignored. Participation rights are checked
				// before state, so a non-participant sees the participation error even when the
				// challenge is inactive.
				if (mChallenge != null) {
					if (!mChallenge.canParticipate()) {
						Utils.showLkDialog(CONTEXT, getString(R.string.generic_sorry), getString(R.string.challenge_cell_error_unable_to_participate));
					}
					else if (!ChallengeBase.State.ACTIVE.getJsonValue().equals(mChallenge.getState())) {
						Utils.showLkDialog(CONTEXT, getString(R.string.generic_sorry), getString(R.string.team_dialog_challenge_not_active));
					}
					else {
						Intent createPostIntent = CreatePostActivity.getStartIntent(CONTEXT, null, -1, -1, null, mChallenge.getId(), mChallenge.getTitle(), mChallenge.getVisibility(), false);
						startActivityForResult(createPostIntent, NEW_POST_RESULT);	
					}
				}
			}
		});
		
		addListHeader(mInfoView);
		
		mDataContainer = (LinearLayout)LayoutInflater.from(CONTEXT).inflate(R.layout.challenge_data_container, getListView(), false);
		addListHeader(mDataContainer);
	}
	
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The blurred cover is redrawn and the action bar background recomputed from the header on
        // every scroll event.
        mBlurredCoverPhotoImage.invalidate();
        unfadeHeader(mCoverPhotoImage, mNameLabel, mCountdownLabel);
    	renderActionBarBackground(mHeaderView);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The clock is read again because ticks stop while paused; the countdown restarts only
		// once an end time is known.
		mCurrentTimeSecs = DateTime.now().getMillis() / 1000;
		if (mEndTimeSecs > 0) {
			startCountdown();	
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Drops any pending tick so the runnable does not run while the activity is paused.
		mCountdownLabel.removeCallbacks(mCountdownRunnable);
	}
	
	private void startCountdown() {
		// Removing before posting means repeated calls from renderChallenge and onResume never
		// leave two tick chains running, which would advance the clock twice a second.
		mCountdownLabel.removeCallbacks(mCountdownRunnable);
		mCountdownLabel.post(mCountdownRunnable);	
	}
	
	/**
	 * When isProcessingRequest is true, no loading indicator is shown and the challenge is
	 * re-rendered only if it came back archived. The call in this class always passes false.
	 */
	private void requestChallenge(final boolean isProcessingRequest) {
		ResponseListener<ChallengeResponse> responseListener = new ResponseListener<ChallengeResponse>(CONTEXT) {
			@Override
			public void onDataUpdate(ApiResponse<ChallengeResponse> res) {
				if (res != null && res.isSuccessful()) {
					// A successful response without a challenge is treated as a load failure and
					// keeps any earlier mChallenge.
					if (res.getData().getChallenge() == null) {
						Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_error_unable_to_load));
						if (!isProcessingRequest) {
							stopLoadingIndicator();
						}
						return;
					}
					
					mChallenge = res.getData().getChallenge();
					// Raw JSON is kept so the edit screen can be launched with it.
					mChallenge.setRawJson(res.getRawText());
					
					if (!isProcessingRequest) {
						renderChallenge();
						renderActionBarBackground(mHeaderView);
						mChallengeRendered = true;
						// Re-enters onRequestData with the flag now set, which takes the posts
						// branch.
						onRequestData(null);
					}
					else if (mChallenge.isArchived()) {
						renderChallenge();
					}
				}
				else {
					Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_error_unable_to_load));
				}
				
				if (!isProcessingRequest) {
					stopLoadingIndicator();	
				}
			}
			
			@Override
			public void onNoResponse() {
				Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_error_unable_to_load));
				if (!isProcessingRequest) {
					stopLoadingIndicator();
				}
			}
		};
		
		if (!isProcessingRequest) {
			startLoadingIndicator();	
		}
		
		ChallengeController.request(responseListener, mChallengeId);
	}
	
	/**
	 * Returns a fresh listener per request. Both success and failure branch on mChallenge's state
	 * before the response: active means an archive was sent, otherwise a delete.
	 */
	private ResponseListener<ChallengeResponse> getUpdateListener() {
		return  new ResponseListener<ChallengeResponse>(CONTEXT) {
			@Override
			public void onDataUpdate(ApiResponse<ChallengeResponse> res) {
				if (res != null && res.isSuccessful()) {
					if (mChallenge.isActive()) {
						// Takes the server copy but forces ARCHIVED locally before re-rendering,
						// which also removes the settings menu.
						mChallenge = res.getData().getChallenge();
						mChallenge.setState(ChallengeBase.State.ARCHIVED);
						renderChallenge();
						setResult(RESULT_OK);
					}
					else {
						// A successful delete leaves nothing to show, so the screen closes with
						// RESULT_OK.
						Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_posts_deleted));
						setResult(RESULT_OK);
						finish();
					}
				}
				else {
					if (mChallenge.isActive()) {
						Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_posts_error_unable_to_archive));
					}
					else {
						Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_posts_error_unable_to_delete));
					}
				}
				
				stopLoadingIndicator();
			}
			
			@Override
			public void onNoResponse() {
				if (mChallenge.isActive()) {
					Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_posts_error_unable_to_archive));
				}
				else {
					Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_posts_error_unable_to_delete));
				}
				stopLoadingIndicator();
			}
		};
	}
	
	/**
	 * Needs mChallenge loaded and initHeader already run, since every header view is dereferenced
	 * here.
	 */
	private void renderChallenge() {
		mNameLabel.setText(mChallenge.getTitle());
		mInfoLayout.setVisibility(View.VISIBLE);
		
		Spannable details = MentionUtils.getAnnotatedSpannable(mDetailsLabel, mChallenge.getDescription(), mChallenge.getDescriptionAnnotations());
		Utils.removeLinkUnderlines(details);
		mDetailsLabel.setMovementMethod(new LinkTouchMovementMethod());
		mDetailsLabel.setText(details);
		
		// For admins, the stats button is visible and the your-response label sits left of it.
		// Otherwise the rule is cleared with 0, and INVISIBLE keeps the button's space in the
		// layout.
		if (mChallenge.canAdmin()) {
			mStatsButton.setVisibility(View.VISIBLE);
			mStatsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ChallengeStatsActivity.start(CONTEXT, mChallenge.getId());
				}
			});
			
			((RelativeLayout.LayoutParams)mYourResponseLabel.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.challenge_info_stats_label);
		}
		else {
			((RelativeLayout.LayoutParams)mYourResponseLabel.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
			mStatsButton.setVisibility(View.INVISIBLE);
		}
		
		if (mChallenge.canParticipate() && mChallenge.isActive()) {
			// With the respond button shown, the stats button loses its margin and right-edge
			// alignment so both fit together. Without it, an admin's stats button moves to the
			// right edge with a 14dp margin.
			mRespondButton.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams)mStatsButton.getLayoutParams()).rightMargin = DimHelper.get().convertDPToPixels(0);
			((RelativeLayout.LayoutParams)mStatsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			
			setNoResultsText(getString(R.string.challenge_posts_no_response_first));
		}
		else {
			mRespondButton.setVisibility(View.GONE);
			if (mChallenge.canAdmin()) {
				((RelativeLayout.LayoutParams)mStatsButton.getLayoutParams()).rightMargin = DimHelper.get().convertDPToPixels(14);
				((RelativeLayout.LayoutParams)mStatsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			
			if (mChallenge.isActive() || mChallenge.isScheduled()) {
				setNoResultsText(getString(R.string.challenge_posts_no_response_yet));
			}
			else {
				setNoResultsText(getString(R.string.challenge_posts_no_response));
			}
		}
		
		// Plural suffix: a count of 1 gives "", any other count, including 0, gives "s".
		mResponseCountLabel.setText(getString(R.string.challenge_cell_response_count, mChallenge.getPostsCount(), (mChallenge.getPostsCount() == 1) ? "" : "s"));
		mResponseCountLabel.setTag(mChallenge.getPostsCount());
		
		if (mChallenge.getMyParticipation() != null && mChallenge.getMyParticipation().getPostsCount() > 0) {
			mYourResponseLabel.setText(getString(R.string.challenge_cell_you_responded));
		}
		else if (mChallenge.canParticipate()) {
			mYourResponseLabel.setText(getString(R.string.challenge_cell_havent_responded));
		}
		else {
			mYourResponseLabel.setText(getString(R.string.challenge_cell_arent_participating));
		}
		
		// More than one participant and no awards: the team leaderboard shows the top 3, with
		// scores only for competitions. Views are created once, added to the data container and
		// later only shown or hidden.
		if (mChallenge.getParticipantsCount() > 1 && mChallenge.getAwardsGiven() == null) {
			if (mLeaderboardView == null) {
				mLeaderboardView = new ScoreView(CONTEXT);
				mDataContainer.addView(mLeaderboardView);
			}
			
			if (mWinnerView != null) {
				mWinnerView.setVisibility(View.GONE);
			}
			
			mLeaderboardView.setShowScores(mChallenge.isCompetition());
			mLeaderboardView.setStatColor(getResources().getColor(R.color.spire_orange));
			
			if (mChallenge.isCompetition()) {
				mLeaderboardView.setHeader(R.drawable.top_score_graph_icon, getString(R.string.challenge_leaders_top_teams), getString(R.string.challenge_leaders_view), new OnClickListener() {
					@Override
					public void onClick(View v) {
						ChallengeLeaderboardActivity.start(CONTEXT, mChallengeId, true);
					}
				});
			}
			else {
				mLeaderboardView.setHeader(R.drawable.top_score_graph_icon, getString(R.string.challenge_leaders_participating_teams), getString(R.string.score_footer_view_all), new OnClickListener() {
					@Override
					public void onClick(View v) {
						ScoreListActivity.start(CONTEXT, ChallengeParticipantController.getAllParticipantsUrl(mChallengeId, false), 
								getString(R.string.challenge_leaders_participating_teams), getResources().getColor(R.color.spire_orange), 
								R.drawable.top_score_graph_icon, false, false);
					}
				});
			}
			
			mLeaderboardView.addAllScores(mChallenge.getParticipants(), MAX_LEADERS_COUNT);
		}
		else if (mChallenge.getAwardsGiven() == null) {
			if (mLeaderboardView == null) {
				mLeaderboardView = new ScoreView(CONTEXT);
				mDataContainer.addView(mLeaderboardView);
			}
			
			mLeaderboardView.setVisibility(mChallenge.isCompetition() ? View.VISIBLE : View.GONE);
			if (mWinnerView != null) {
				mWinnerView.setVisibility(View.GONE);
			}
			
			if (mChallenge.isCompetition()) {
				mLeaderboardView.setShowScores(mChallenge.isCompetition());
				mLeaderboardView.setStatColor(getResources().getColor(R.color.challenge_blue));
				
				mLeaderboardView.setHeader(R.drawable.top_indiv_score_icon, getString(R.string.challenge_leaders_top_indiv), getString(R.string.challenge_leaders_view), new OnClickListener() {
					@Override
					public void onClick(View v) {
						ChallengeLeaderboardActivity.start(CONTEXT, mChallengeId, true);
					}
				});
				
				mLeaderboardView.addAllScores(mChallenge.getParticipantMembers(), MAX_LEADERS_COUNT);
			}
			
			mDivider.setVisibility(View.VISIBLE);
			mLeadingIconImage.setVisibility(View.VISIBLE);
			mLeadingLabel.setVisibility(View.VISIBLE);
			mParticipantOverlay.setVisibility(View.VISIBLE);
			
			((RelativeLayout.LayoutParams)mBottomShim.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
			((RelativeLayout.LayoutParams)mBottomShim.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.challenge_info_leading_icon_image);
			mInfoLayout.requestLayout();
			
			ChallengeCellRenderer.setChallengeSentence(mLeadingLabel, mLeadingIconImage, mParticipantOverlay, true, mChallenge);
		}
		
		// Any awards replace the leaderboard with the winner view, whichever branch ran above.
		if (mChallenge.getAwardsGiven() != null && mChallenge.getAwardsGiven().size() > 0) {
			if (mWinnerView == null) {
				mWinnerView = new ChallengeWinnerView(CONTEXT);
				mDataContainer.addView(mWinnerView);
			}
			
			if (mLeaderboardView != null) {
				mLeaderboardView.setVisibility(View.GONE);
			}
			
			mWinnerView.setChallenge(mChallenge);
		}
		
		// An end time of 100 ms or less counts as absent; values are milliseconds, converted to
		// seconds for the countdown.
		if (mChallenge.getEndTime() != null && mChallenge.getEndTime().getValue() > 100) {
			mEndTimeSecs = mChallenge.getEndTime().getValue() / 1000;
			startCountdown();
		}
		else if (mChallenge.isScheduled()) {
			mCountdownLabel.setVisibility(View.VISIBLE);
			mCountdownLabel.setText(getString(R.string.challenge_cell_starts_on) + new DateTime(mChallenge.getStartTime().getValue()).toString(" MM/d/yy - h:mma"));
		}
		else {
			mCountdownLabel.setCompoundDrawables(null, null, null, null);
			mCountdownLabel.setVisibility(View.GONE);
		}
		
		// The final flag is true only on the first render, while the blurred view has no tag; the
		// tag set below makes later renders pass false.
		Utils.downloadBitmap(mChallenge.getCover().getMediumBlurredUrl(), mBlurredCoverPhotoImage, mBlurredCoverPhotoImage.getTag() == null);
		Utils.downloadBitmap(mChallenge.getCover().getLargeUrl(), mCoverPhotoImage, false);
		mBlurredCoverPhotoImage.setTag("loaded");
		
		// Rebuilt on every render, so archiving removes the menu.
		setChallengeSettingsMenuItem();
	}
	
	private void setChallengeSettingsMenuItem() {
		// The menu exists only for admins of challenges that are not archived; otherwise it is
		// cleared with null.
		if (mChallenge.canAdmin() && !mChallenge.isArchived()) {
			setSettingsMenuItem(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final TextView editLabel = (TextView) android.view.LayoutInflater.from(CONTEXT).inflate(R.layout.challenge_settings_item, null);
					final TextView archiveLabel = (TextView) android.view.LayoutInflater.from(CONTEXT).inflate(R.layout.challenge_settings_item, null);
					
					editLabel.setText(getString(R.string.challenge_posts_edit));
					
					// Active gives "archive" and scheduled gives "delete"; any other state leaves
					// the layout's default text.
					if (mChallenge.isActive()) {
						archiveLabel.setText(getString(R.string.challenge_posts_archive));
					}
					else if (mChallenge.isScheduled()) {
						archiveLabel.setText(getString(R.string.challenge_posts_delete));
					}
					
					editLabel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String challengeJson = mChallenge.getRawJson();
							Intent intent = CreateChallengePlusActivity.getStartIntent(CONTEXT, challengeJson);
							startActivityForResult(intent, RESULT_UPDATE_DATA);
							RoundedListDialog.dismissOpenDialog();
						}
					});
					
					archiveLabel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startLoadingIndicator();
							ChallengeRequest challengeRequest = new ChallengeRequest(mChallenge);
							
							// The state chooses update or delete, matching the branch
							// getUpdateListener takes on the same isActive check.
							if (mChallenge.isActive()) {
								challengeRequest.setState(ChallengeBase.State.ARCHIVED);
								ChallengeController.update(getUpdateListener(), challengeRequest);
							}
							else {
								ChallengeController.delete(getUpdateListener(), challengeRequest);
							}
							
							RoundedListDialog.dismissOpenDialog();
						}
					});
					
					List<View> views = new ArrayList<View>();
					
					// The edit item depends on the user's participation allowing edits, so an
					// admin may see only the archive item.
					if (mChallenge.getMyParticipation().canEdit()) {
						views.add(editLabel);
					}
					
					if (!mChallenge.isArchived()) {
						views.add(archiveLabel);
					}
					
					RoundedListDialog.show(CONTEXT, views);
				}
			});
		}
		else {
			setSettingsMenuItem(null);
		}
	}
}
