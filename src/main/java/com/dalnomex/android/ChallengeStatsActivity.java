/*
 * Shows the statistics of one challenge in a pull-to-refresh scroll view and rebuilds its layout
 * after each successful reply. onCreate and pull-to-refresh both call requestStats, which shows
 * the loading indicator, asks for all statistics and stops the indicator on every reply path. When
 * the first statistic has exactly one participant, all statistics go into a single ScoreView
 * headed by that team. Otherwise each statistic gets its own ScoreView with its average in the
 * header, up to MAX_STAT_COUNT participant rows and a footer to the full list when there are more.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ChallengeController;
import com.dalnomex.android.api.models.ChallengeParticipant;
import com.dalnomex.android.api.models.ChallengeStatistic;
import com.dalnomex.android.api.models.responses.ChallengeStatisticsResponse;
import com.dalnomex.android.views.PullToRefreshScrollView;
import com.dalnomex.android.views.ScoreView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public class ChallengeStatsActivity extends Activity implements LoadingIndicator, LkActivity.OnRefreshListener 
{
	public static final String EXTRA_CHALLENGE_ID = "ChallengeId";
	
	/**
	 * Participant rows per statistic; 5 participants show 3 rows plus a footer.
	 */
	private static final int MAX_STAT_COUNT = 3;
	
	private int mChallengeId;
	private PullToRefreshAttacher mAttacher;
	private PullToRefreshScrollView mScrollview;
	private LinearLayout mMainLayout;
	private MenuRefreshItem mRefreshItem;
	
	public static void start(Context context, int challengeId)
	{
		if(context != null)
		{
			// A null context is ignored and nothing is launched.
			context.startActivity(new Intent(context, ChallengeStatsActivity.class)
				.putExtra(EXTRA_CHALLENGE_ID, challengeId));
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	LkEvents.log("ChallengeStatsActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.empty_scrollview);
        
        // Setup the ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.challenge_stats_title));
        
        // Store the starting data
        mChallengeId = getIntent().getIntExtra(EXTRA_CHALLENGE_ID, -1);
        mRefreshItem = new MenuRefreshItem();
		mScrollview = (PullToRefreshScrollView) findViewById(R.id.empty_scrollview);
		mMainLayout = (LinearLayout) findViewById(R.id.empty_layout);
        
		// Setup the pull to refresh
		mAttacher = PullToRefreshAttacher.get(this);
		mScrollview.getPullToRefreshLayout().setPullToRefreshAttacher(mAttacher, new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
		     @Override public void onRefreshStarted(View view) 
		     {
		         onRefresh();
		     }
		 });
		
		// Initiate a data request
        requestStats();
    }
    
    @Override
	public void onResume()
    {
    	LkEvents.log("ChallengeStatsActivity", "Resumed.", LkEvents.BREADCRUMB);
		super.onResume();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) 
        {
        	// Back button was pressed
            case android.R.id.home:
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
		// Also ends the pull-to-refresh animation, so a pull-started load stops spinning too.
		mAttacher.setRefreshComplete();
	}
	
	@Override
	public void onRefresh()
	{
		requestStats();
	}
	
	private void requestStats()
	{
		// Create a callback
		ApiHttpManager.ResponseListener<ChallengeStatisticsResponse> l = new ApiHttpManager.ResponseListener<ChallengeStatisticsResponse>(CONTEXT)
		{
			@Override
			public void onDataUpdate(ApiResponse<ChallengeStatisticsResponse> res) 
			{
				if(res != null && res.isSuccessful())
				{
					// A list was returned
					if(res.getData().getItems() == null)
					{
						// A null item list shows the error and leaves the earlier views in place.
						Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_error_unable_to_load));
						stopLoadingIndicator();
						return;
					}
					
					// Clear all the views
					mMainLayout.removeAllViews();
					
					// Only the first statistic is checked. An empty list gives false, so the loop
					// below adds nothing and the layout stays empty.
					boolean isSingleTeam = res.getData().getItems().size() > 0 && res.getData().getItems().get(0).getParticipants().size() == 1;
					
					int statColor = getResources().getColor(R.color.challenge_stat_purple);
					
					// A single team gets one scoreview holding all stats
					if(isSingleTeam)
					{
						// The header comes from the first statistic's single participant, with its
						// avatar and name.
						ChallengeParticipant team = res.getData().getItems().get(0).getParticipants().get(0);
						ScoreView statView = new ScoreView(CONTEXT);
						statView.setShowScores(true);
						statView.setStatColor(statColor);
						statView.setHeader(team.getAvatarUrl(), team.getName(), null, null);
						// Rows here can come from statistics with different value types.
						statView.setHasMixedTypes(true);
						
						for(ChallengeStatistic stat : res.getData().getItems())
						{
							// The percentage flag is set before each row so it matches that
							// statistic's value type.
							statView.setAreScoresPercentages(stat.getValueType() == ChallengeStatistic.ValueType.PERCENT);
							// Each statistic becomes one row labelled with its own label and
							// value.
							statView.addScore(null, stat.getLabel(), stat.getValue(), null);
						}
						Utils.setSinglePadding(mMainLayout, 1, DimHelper.get().convertDPToPixels(1));
						mMainLayout.addView(statView);
					}
					else
					{
						// Add a scoreview for each stat
						for(int i = 0; i < res.getData().getItems().size(); i++)
						{
							// The position of the statistic in the reply is captured for the
							// footer, which passes it on to identify this statistic.
							final int index = i;
							final ChallengeStatistic stat = res.getData().getItems().get(i);
							final boolean isPct = stat.getValueType() == ChallengeStatistic.ValueType.PERCENT;
							
							ScoreView statView = new ScoreView(CONTEXT);
							statView.setShowScores(true);
							statView.setStatColor(statColor);
							// The header line is the statistic's label, with its average as the
							// subtitle; percent statistics get a "%" suffix, others an empty one.
							statView.setHeader(-1, stat.getLabel(), String.format(getString(R.string.challenge_stats_average), Utils.getWholeOrDecimal(stat.getValue()), isPct ? "%" : ""), null);
							statView.setAreScoresPercentages(isPct);
							
							// A footer is added only when a statistic has more participants than
							// the view will list.
							if(stat.getParticipants().size() > MAX_STAT_COUNT)
							{
								statView.setFooter(new View.OnClickListener() {
									@Override
									public void onClick(View v) 
									{
										// Opens the full participant list for this statistic with
										// its label, colour and percent flag.
										ScoreListActivity.start(CONTEXT, mChallengeId, index, stat.getLabel(), statColor, -1, stat.getValueType() == ChallengeStatistic.ValueType.PERCENT);
									}
								});
							}
							// At most MAX_STAT_COUNT participants become rows.
							statView.addAllScores(stat.getParticipants(), MAX_STAT_COUNT);
							mMainLayout.addView(statView);
						}
					}
				}
				
				// The request was finished
				stopLoadingIndicator();
			}
			
			@Override
			public void onNoResponse()
			{
				// The request was finished
				stopLoadingIndicator();
				
				// When no reply arrives, the earlier views stay and an error toast is shown.
				Utils.makeCenterToast(CONTEXT, getString(R.string.challenge_error_unable_to_load));
			}
		};
		
		// Send the request
		startLoadingIndicator();
		// Requests all statistics for the challenge id read in onCreate, which is -1 when the
		// extra is missing.
		ChallengeController.requestAllStatistics(l, mChallengeId);
	}
}
