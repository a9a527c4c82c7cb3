/*
 * Shows a challenge leaderboard as two ranked lists, participants on top and individual members
 * below, each with a header, up to MAX_RESULTS rows and an optional "view all" footer. A load runs
 * as a chain: requestParticipants fills the top ScoreView, and its data callback then starts
 * requestParticipantMembers, which fills the bottom one. onCreate, pull-to-refresh and the filter
 * toggle all start a new chain. The shared mRequestGeneration counter tags each chain so replies
 * from an older chain are dropped. mFilterType (SCORE or ENCOURAGEMENT) decides the ranking
 * requested and the header titles.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ChallengeParticipantController;
import com.dalnomex.android.api.models.responses.ChallengeParticipantsResponse;
import com.dalnomex.android.views.PullToRefreshScrollView;
import com.dalnomex.android.views.ScoreView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public class ChallengeLeaderboardActivity extends Activity implements LoadingIndicator, LkActivity.OnRefreshListener 
{
	public static final String EXTRA_CHALLENGE_ID = "ChallengeId";
	public static final String EXTRA_IS_SCORED = "IsScored";
	
	/**
	 * Rows shown per ScoreView; requests ask for up to 20, so a reply of 15 shows 10 rows plus a
	 * footer to the full list.
	 */
	private static final int MAX_RESULTS = 10;
	
	private int mChallengeId;
	private boolean mIsScored;
	private FilterType mFilterType;
	private PullToRefreshAttacher mAttacher;
	private PullToRefreshScrollView mScrollview;
	private View mFilterView;
	private TextView mFilterLabel;
	private ScoreView mTopScoreView;
	private ScoreView mBottomScoreView;
	private MenuRefreshItem mRefreshItem;
	// Counts started request chains; replies from an older chain are ignored.
	private int mRequestGeneration;
	
	private enum FilterType {SCORE, ENCOURAGEMENT};
	
	/**
	 * Builds the launch intent carrying the two extras that onCreate reads back.
	 */
	public static Intent getStartIntent(Context context, int challengeId, boolean isScored)
	{
		return new Intent(context, ChallengeLeaderboardActivity.class)
			.putExtra(EXTRA_CHALLENGE_ID, challengeId)
			.putExtra(EXTRA_IS_SCORED, isScored);
	}
	
	public static void start(Context context, int challengeId, boolean isScored)
	{
		// A null context is ignored and nothing is launched.
		if(context != null)
		{
			context.startActivity(getStartIntent(context, challengeId, isScored));
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	LkEvents.log("ChallengeLeaderboardActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_challenge_leaderboard);
        
        // Setup the ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("");
        
        // Store the starting data
        mChallengeId = getIntent().getIntExtra(EXTRA_CHALLENGE_ID, -1);
        // A missing extra counts as a scored challenge.
        mIsScored = getIntent().getBooleanExtra(EXTRA_IS_SCORED, true);
        mFilterType = FilterType.SCORE;
        mRefreshItem = new MenuRefreshItem();
		mScrollview = (PullToRefreshScrollView) findViewById(R.id.leaderboard_scrollview);
		mFilterView = findViewById(R.id.leaderboard_filter_layout);
		mFilterLabel = (TextView) findViewById(R.id.leaderboard_filter_label);
		mTopScoreView = (ScoreView) findViewById(R.id.leaderboard_top_scoreview);
		mBottomScoreView = (ScoreView) findViewById(R.id.leaderboard_bottom_scoreview);
        
		// Setup the pull to refresh
		mAttacher = PullToRefreshAttacher.get(this);
		// A pull gesture restarts the whole request chain through onRefresh.
		mScrollview.getPullToRefreshLayout().setPullToRefreshAttacher(mAttacher, new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
		     @Override public void onRefreshStarted(View view) 
		     {
		         onRefresh();
		     }
		 });
		
		// Button for changing the filter
		mFilterView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) 
			{
				// Toggle the Enum
				if(mFilterType == FilterType.SCORE)
				{
					mFilterType = FilterType.ENCOURAGEMENT;
					mFilterLabel.setText(getString(R.string.leaderboard_filter_top_encouragement));
				}
				else
				{
					mFilterType = FilterType.SCORE;
					mFilterLabel.setText(getString(R.string.leaderboard_filter_top_scores));
				}
				// The label is updated first, then both lists reload under the new filter.
				onRefresh();
			}
		});
		// The filter toggle is only offered for scored challenges.
		mFilterView.setVisibility(mIsScored ? View.VISIBLE : View.GONE);
		
		// If this challenge is unscored, adjust the scrollview padding
		if(!mIsScored)
		{
			// With the filter bar hidden, the scroll view gets padding and stops clipping to it,
			// so content can scroll through the padded edge.
			Utils.setSinglePadding(mScrollview, 1, 8);
			mScrollview.setClipToPadding(false);
		}
		
		// Set both scoreviews invisible
		mTopScoreView.setVisibility(View.GONE);
		mBottomScoreView.setVisibility(View.GONE);
		// Unscored challenges show rankings without score values.
		mTopScoreView.setShowScores(mIsScored);
		mBottomScoreView.setShowScores(mIsScored);
		
		// Initiate a data request
        requestParticipants();
    }
    
    @Override
	public void onResume()
    {
    	LkEvents.log("ChallengeLeaderboardActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) 
        {
        	// Back button was pressed
            case android.R.id.home:
            	// The home button only closes this screen.
            	finish();
                return true;
            default:
                return false;
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Add the refresh item to the action bar
		mRefreshItem.initialize(menu, this);
		mRefreshItem.setLRPadding(7);
		return true;
	}
	
	@Override
	public void startLoadingIndicator() 
	{
		mRefreshItem.setLoadingState(true);
	}
	
	@Override
	public void stopLoadingIndicator() 
	{
		mRefreshItem.setLoadingState(false);
		// Also ends the pull-to-refresh animation, so every reply path calls this whether the load
		// began from a pull or not.
		mAttacher.setRefreshComplete();
	}
	
	@Override
	public void onRefresh()
	{
		requestParticipants();
	}
	
	private void requestParticipants()
	{
		// Pre-increment gives each new chain a fresh number; a later refresh or filter change
		// bumps it and makes this chain's callbacks stale.
		final int generation = ++mRequestGeneration;
		// Create a callback
		ApiHttpManager.ResponseListener<ChallengeParticipantsResponse> l = new ApiHttpManager.ResponseListener<ChallengeParticipantsResponse>(CONTEXT)
		{
			@Override
			public void onDataUpdate(ApiResponse<ChallengeParticipantsResponse> res) 
			{
				// A stale reply changes nothing, not even the loading indicator, because the newer
				// chain will stop it itself.
				if(generation != mRequestGeneration) return;
				if(res != null && res.isSuccessful())
				{
					// A list was returned
					if(res.getData().getItems() == null)
					{
						Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_error_unable_to_load));
						stopLoadingIndicator();
						return;
					}
					
					// Make sure we have stuff to display
					if(res.getData().getItems().size() > 0)
					{	
						String title = "";
						
						if(mIsScored)
						{
							title = getString(R.string.leaderboard_top_team_score);
						}
						else
						{
							// The count fills a plural suffix: one item gives "", any other count
							// gives "s".
							title = getString(R.string.leaderboard_top_team_unscored, res.getData().getItems().size() == 1 ? "" : "s");
						}
						
						// The encouragement filter overrides the title chosen above.
						if(mFilterType != FilterType.SCORE)
						{
							title = getString(R.string.leaderboard_top_encouraging);
						}
						
						mTopScoreView.setVisibility(View.VISIBLE);
						mTopScoreView.setStatColor(getResources().getColor(R.color.spire_orange));
						mTopScoreView.setHeader(R.drawable.top_score_graph_icon, title, null, null);
						
						// Only allow navigating to view all if there are more than MAX_RESULTS responses
						if(res.getData().getItems().size() > MAX_RESULTS)
						{
							// The title is copied into a final local so the click listener can
							// reuse it for the full-list screen.
							final String allTitle = title;
							mTopScoreView.setFooter(new View.OnClickListener() {
								@Override
								public void onClick(View v) 
								{
									// Opens the full participant list for this challenge with the
									// same title, colour and icon as the header; the ranking flag
									// comes from mFilterType at click time.
									ScoreListActivity.start(CONTEXT, ChallengeParticipantController.getAllParticipantsUrl(mChallengeId, mFilterType == FilterType.ENCOURAGEMENT), allTitle, getResources().getColor(R.color.spire_orange), R.drawable.top_score_graph_icon, true, false);
								}
							});
						}
						
						// At most MAX_RESULTS of the returned items become rows.
						mTopScoreView.addAllScores(res.getData().getItems(), MAX_RESULTS);
					}
					else
					{
						// An empty list hides the section. After this branch, a failed or null
						// reply also stops the indicator and still moves on to the member request;
						// only a null item list ends the chain early.
						mTopScoreView.setVisibility(View.GONE);
					}
				}
				
				// The request was finished
				stopLoadingIndicator();
				
				// Enter the next request
				requestParticipantMembers();
			}
			
			@Override
			public void onNoResponse()
			{
				// When no reply arrives, the member request is never started, so the bottom list
				// keeps its earlier content.
				if(generation != mRequestGeneration) return;
				// The request was finished
				stopLoadingIndicator();
				
				Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_error_unable_to_load));
			}
		};
		
		// Send the request
		startLoadingIndicator();
		// Asks for page 1 with 20 items; true selects the encouragement ranking.
		ChallengeParticipantController.requestAllParticipants(l, mChallengeId, mFilterType == FilterType.ENCOURAGEMENT, 1, 20);
	}
	
	private void requestParticipantMembers()
	{
		// Reads the counter without incrementing, so the member request belongs to the chain that
		// triggered it and is dropped if a refresh starts first.
		final int generation = mRequestGeneration;
		// Create a callback
		ApiHttpManager.ResponseListener<ChallengeParticipantsResponse> l = new ApiHttpManager.ResponseListener<ChallengeParticipantsResponse>(CONTEXT)
		{
			@Override
			public void onDataUpdate(ApiResponse<ChallengeParticipantsResponse> res) 
			{
				if(generation != mRequestGeneration) return;
				if(res != null && res.isSuccessful())
				{
					// A list was returned
					if(res.getData().getItems() == null)
					{
						Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_error_unable_to_load));
						// A null item list shows the error and ends this request.
						stopLoadingIndicator();
						return;
					}
					
					// Make sure we have stuff to display
					if(res.getData().getItems().size() > 0)
					{
						String title = "";
						
						if(mIsScored)
						{
							title = getString(R.string.leaderboard_top_indiv_score);
						}
						else
						{
							title = getString(R.string.leaderboard_top_indiv_unscored);
						}
						
						if(mFilterType != FilterType.SCORE)
						{
							title = getString(R.string.leaderboard_top_encoraging_indiv);
						}
						
						mBottomScoreView.setVisibility(View.VISIBLE);
						mBottomScoreView.setStatColor(getResources().getColor(R.color.challenge_blue));
						// Same header layout as the top list, with the blue colour and the
						// individual icon.
						mBottomScoreView.setHeader(R.drawable.top_indiv_score_icon, title, null, null);
						
						// Only allow navigating to view all if there are more than MAX_RESULTS responses
						if(res.getData().getItems().size() > MAX_RESULTS)
						{
							final String allTitle = title;
							mBottomScoreView.setFooter(new View.OnClickListener() {
								@Override
								public void onClick(View v) 
								{
									// Opens the full member list with the header's title, colour
									// and icon, using the filter current at click time.
									ScoreListActivity.start(CONTEXT, ChallengeParticipantController.getAllMembersUrl(mChallengeId, mFilterType == FilterType.ENCOURAGEMENT), allTitle, getResources().getColor(R.color.challenge_blue), R.drawable.top_indiv_score_icon, true, false);
								}
							});
						}
						
						// At most MAX_RESULTS members are shown; the footer above appears only
						// when more came back.
						mBottomScoreView.addAllScores(res.getData().getItems(), MAX_RESULTS);
					}
					else
					{
						// No members means the bottom section stays hidden.
						mBottomScoreView.setVisibility(View.GONE);
					}
				}
				
				// The request was finished
				stopLoadingIndicator();
			}
			
			@Override
			public void onNoResponse()
			{
				if(generation != mRequestGeneration) return;
				// The request was finished
				stopLoadingIndicator();
				
				// The error toast comes after the indicator stops, as in the participant request.
				Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_error_unable_to_load));
			}
		};
		
		// Send the request
		startLoadingIndicator();
		// Uses the same page, page size and filter flag as the participant request.
		ChallengeParticipantController.requestAllMembers(l, mChallengeId, mFilterType == FilterType.ENCOURAGEMENT, 1, 20);
	}
}
