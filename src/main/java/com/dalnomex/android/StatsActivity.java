/*
 * Shows the current user's statistics: a header with name, profile image, joined date, points and
 * accomplishments, above a ViewPager of weekly entries with a title indicator and an action-bar
 * dropdown that picks the view the pager adapter shows. onCreate builds the views, binds the
 * adapter to the shared mWeeks list, then calls requestStats and refreshOrientation. requestStats
 * allows one request at a time through mRequestInProgress, and its listener fills the header
 * labels, refills mWeeks in place, notifies the adapter and moves the indicator to the last week.
 * The refresh menu item has no refresh listener here and only reflects the loading state set by
 * the LoadingIndicator methods.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.adapters.StatsPagerAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.StatsController;
import com.dalnomex.android.api.models.Statistic;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.StatisticsResponse;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.lazylist.ImageLoader;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Displays the user's stats screen
 *
 */
public class StatsActivity extends Activity implements LoadingIndicator {

    private ImageLoader mImageLoader;

    private StatsPagerAdapter mStatsAdapter;
    private ViewPager mStatsPager;
    private TitlePageIndicator mTitleIndicator;
    private List<String> mViews;

    private View mStatsHeader;
    private ImageView mStatsProfileImage;
    private TextView mStatsName;
    private TextView mStatsJoinedDate;
    private TextView mStatsPointsEarned;
    private TextView mStatsAccomplishments;

    private MenuRefreshItem mRefreshItem;

    /**
     * Handed to StatsPagerAdapter at creation; requestStats clears and refills it and never
     * reassigns the field, then calls notifyDataSetChanged.
     */
    private List<Statistic.Week> mWeeks = new ArrayList<Statistic.Week>();
    private Statistic mStat;
    private User mUser;

    /**
     * Set true when a request starts and false as soon as its listener runs, whether or not the
     * response succeeded.
     */
    private Boolean mRequestInProgress = false;

    /**
     * Starts the activity.
     *
     * @param context the starting context
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, StatsActivity.class));
    }


    @Override
    public void onCreate(Bundle savedState) {
        LkEvents.log("StatsActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedState);
        setContentView(R.layout.activity_stats);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setNavigationMode(
                ActionBar.NAVIGATION_MODE_LIST);

        this.mRefreshItem = new MenuRefreshItem();

        // mUser must be non-null: its full name is read just below and its profile image in
        // refreshOrientation, neither with a check.
        this.mUser = CurrentUser.get(true);
        this.mImageLoader = LkImageLoader.get();

        // The order of these strings fixes the dropdown order, and the selected string itself is
        // passed to the adapter, so position 0 selects the weekly view, 1 daily, 2 highlights.
        this.mViews = new ArrayList<String>();
        this.mViews.addAll(Arrays.asList(
                getResources().getString(R.string.stats_filter_weekly),
                getResources().getString(R.string.stats_filter_daily),
                getResources().getString(R.string.stats_filter_highlights)));

        mStatsHeader = findViewById(R.id.stats_header);
        this.mStatsProfileImage = (ImageView)findViewById(R.id.stats_profile_image);
        this.mStatsName = (TextView)findViewById(R.id.stats_name_label);
        this.mStatsName.setText(mUser.getFullName());
        this.mStatsJoinedDate = (TextView)findViewById(R.id.stats_joined_date_label);
        this.mStatsPointsEarned = (TextView)findViewById(R.id.stats_points_earned_label);
        this.mStatsAccomplishments = (TextView)findViewById(R.id.stats_accomplishments_label);

        this.mStatsAdapter = new StatsPagerAdapter(this, mWeeks);
        this.mStatsPager = (ViewPager)findViewById(R.id.stats_pager);
        this.mStatsPager.setAdapter(mStatsAdapter);

        ArrayAdapter<String> feedSelectorAdapter = new ArrayAdapter<String>(this, R.layout.simple_dropdown_spinner_item, this.mViews);
        feedSelectorAdapter.setDropDownViewResource(R.layout.simple_dropdown_list_item);

        getSupportActionBar().setListNavigationCallbacks(feedSelectorAdapter, new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
                // Ignores positions outside mViews but still reports the selection as handled.
                if (StatsActivity.this.mViews.size() > position) {
                    StatsActivity.this.mStatsAdapter.setSelectedView(StatsActivity.this.mViews.get(position));
                }
                return true;
            }

        });

        this.mTitleIndicator = (TitlePageIndicator)findViewById(R.id.stats_titles_indicator);

        // The indicator follows mStatsPager, so setCurrentItem in the response listener also moves
        // the pager.
        this.mTitleIndicator.setViewPager(mStatsPager);
        requestStats();
        refreshOrientation();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Any exception from starting the analytics session, including from reading the key, is
        // swallowed so the activity's start is unaffected.
        try {
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        }
        catch(Exception e) { }
    }


    @Override
    public void onStop() {
        super.onStop();
        try {
            FlurryAgent.onEndSession(this);
        }
        catch(Exception e) { }
    }


    @Override
    public void onResume() {
        super.onResume();
        LkEvents.log("StatsActivity", "Resumed.", LkEvents.BREADCRUMB);
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passing null gives the item no refresh action on this screen.
        mRefreshItem.initialize(menu, null);
        mRefreshItem.setLRPadding(7);
        return true;
    }


    @Override
    public void startLoadingIndicator() {
        mRefreshItem.setLoadingState(true);
    }


    @Override
    public void stopLoadingIndicator() {
        mRefreshItem.setLoadingState(false);
    }


    public void refreshOrientation() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Compares the height in density-independent pixels: 600 px at density 2.0 is 300 dp,
        // under 400, so the header is hidden; 1280 px at 2.0 is 640 dp, so it is shown and the
        // large profile image is loaded only then.
        if ((float) dm.heightPixels / dm.density < 400) {
            this.mStatsHeader.setVisibility(View.GONE);
        }
        else {
            this.mStatsHeader.setVisibility(View.VISIBLE);
            this.mImageLoader.displayImageLoadable(new ImageLoadable(this.mUser.getProfileImage().getLargeUrl(), this.mStatsProfileImage, 0));
        }
    }


    public void requestStats() {
        ApiHttpManager.ResponseListener<StatisticsResponse> listener;

        // A call made while a request is outstanding returns without doing anything.
        if (this.mRequestInProgress == false) {
            mRequestInProgress = true;
            listener = new ApiHttpManager.ResponseListener<StatisticsResponse>(this) {
                @Override
                public void onDataUpdate(ApiResponse<StatisticsResponse> response) {
                    // Clearing the flag and stopping the indicator before checking success means
                    // both a failed and a successful response allow the next request.
                    mRequestInProgress = false;
                    StatsActivity.this.stopLoadingIndicator();
                    if (response.isSuccessful() == true) {
                        mStat = response.getData().getStatistic();
                        if (mStat != null) {
                            mStatsJoinedDate.setText(mStat.getJoinedOnString());
                            // Formats with the default locale's grouping, so 12345 is shown as
                            // "12,345" in an English locale.
                            mStatsPointsEarned.setText(NumberFormat.getInstance().format(mStat.getPointsEarned()));
                            mStatsAccomplishments.setText(NumberFormat.getInstance().format(mStat.getAccomplishments()));
                        }

                        if (mStat != null && mStat.getWeeks() != null) {
                            mWeeks.clear();
                            mWeeks.addAll(mStat.getWeeks());
                            mStatsAdapter.notifyDataSetChanged();
                            // Selects the last entry, for example index 11 when twelve weeks are
                            // returned.
                            mTitleIndicator.setCurrentItem(mWeeks.size() - 1);
                        }
                    }
                    else {
                        Toast.makeText(StatsActivity.this, StatsActivity.this.getResources().getString(R.string.stats_error_fetching_stats), Toast.LENGTH_LONG).show();
                    }
                }
            };

            // The indicator is started here and stopped only by the listener above.
            startLoadingIndicator();
            StatsController.requestStatistics(listener, 12);
        }
    }

}
