/*
 * Shows reward tiles fetched from the API in a list with pull-to-refresh. onCreate adds spacer
 * views, shows a loading view and calls loadTiles, and each pull calls loadTiles again. When a
 * response carries data, the loading view is hidden, the lazily created adapter is attached and
 * its content is replaced with the fetched tiles. The adapter's column count is the screen width
 * in dp divided by the minimum tile width, and it is recomputed on configuration changes.
 * onDestroy recycles bitmaps, detaches the list view and drops the adapter and list; the getters
 * rebuild both if they are used again.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.adapters.TileAdapter;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.RewardController;
import com.dalnomex.android.api.models.Tile;
import com.dalnomex.android.api.models.responses.TilesResponse;
import com.dalnomex.android.views.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public class DiscoverActivity extends Activity {

    /**
     * Page size passed to requestAll together with page number 1; loadTiles never asks for a later
     * page.
     */
    private static final int TILES_PER_PAGE = 100;

    private PullToRefreshAttacher mPullToRefreshAttacher;
    /**
     * This list is given to the adapter, so the activity and adapter share it; onDestroy nulls it
     * and getTileList recreates it on demand.
     */
    private List<TileAdapter.TileItem> mTileList;
    private TileAdapter mTileAdapter;
    private PullToRefreshListView mTileListView;
    private View mLoadingView;

    public static void start(Context context) {
        Intent i = new Intent(context, DiscoverActivity.class);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("DiscoverActivity", "Init.", LkEvents.BREADCRUMB);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.menu_rewards));

        mTileList = new ArrayList<TileAdapter.TileItem>();
        mTileListView = (PullToRefreshListView) findViewById(R.id.discover_tiles_list);
        mLoadingView = findViewById(R.id.discover_loading_layout);

        // Top and bottom spacers for the list
        View footer = new View(this);
        View header = new View(this);
        // Heights are raw pixels (4 and 6), not dp, and the spacers are added as non-selectable.
        AbsListView.LayoutParams headParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4);
        AbsListView.LayoutParams footParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6);
        header.setLayoutParams(headParams);
        footer.setLayoutParams(footParams);
        mTileListView.addHeaderView(header, null, false);
        mTileListView.addFooterView(footer, null, false);

        // The list stays invisible until the first response that carries data; a missing or empty
        // response leaves the loading view up.
        mLoadingView.setVisibility(View.VISIBLE);
        mTileListView.setVisibility(View.INVISIBLE);

        mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
        mTileListView.getPullToRefreshLayout().setPullToRefreshAttacher(mPullToRefreshAttacher,
                new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        loadTiles();
                    }
                });

        // Get tile list
        loadTiles();

        // Runs on every onCreate, so the notice reappears whenever the activity is created again
        // with a non-US locale country.
        if (!getResources().getConfiguration().locale.getCountry().equals("US")) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.discover_frag_dialog_availability_title))
                    .setMessage(getResources().getString(R.string.discover_frag_dialog_availability_desc))
                    .setPositiveButton(getResources().getString(R.string.generic_ok_got_it), null)
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycle the tile bitmaps held by the adapter.
        getTileAdapter().recycleBitmaps();

        // Detach the list view from its parent before dropping the adapter and list.
        ViewGroup parent = (ViewGroup)mTileListView.getParent();
        // Removing the view before nulling the adapter and list keeps the view from holding them
        // after destroy.
        parent.removeView(mTileListView);
        mTileAdapter = null;
        mTileList = null;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recalculate the column count for the new screen width.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Dividing pixels by density gives dp, truncated by the int cast; for example, 720 px at
        // density 2.0 gives 360 dp.
        getTileAdapter().setMaxColCount(calculateMaxColCount((int)(dm.widthPixels/dm.density)));
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Paired with onEndSession in onStop; any exception is swallowed so that analytics
            // failures cannot break the lifecycle.
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        } catch (Exception e) {
            // No-op
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
            // No-op
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LkEvents.log("DiscoverActivity", "Resumed.", LkEvents.BREADCRUMB);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        // Items other than Up are not handled here and fall through as unconsumed.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuItem more =
                menu.add("More");
        // The item uses a custom action view, so taps reach the listener below rather than
        // onOptionsItemSelected.
        more.setActionView(R.layout.discover_more_button).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        more.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreDialog();
            }
        });
        return true;
    }

    private List<TileAdapter.TileItem> getTileList() {
        if (mTileList == null) {
            mTileList = new ArrayList<TileAdapter.TileItem>();
        }
        return mTileList;
    }

    private TileAdapter getTileAdapter() {
        if (mTileAdapter == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Built once with the shared list and the column count for the current width; later
            // width changes go through setMaxColCount instead of rebuilding.
            mTileAdapter = new TileAdapter(this, new TileRenderer(this), getTileList(), calculateMaxColCount((int)(dm.widthPixels/dm.density)));
        }
        return mTileAdapter;
    }

    /**
     * Floors the ratio; for example, if the minimum tile width were 150, 360 dp gives floor(2.4) =
     * 2, and any width below the minimum gives 0.
     */
    private int calculateMaxColCount(int widthDP) {
        return (int) Math.floor((double)widthDP / TileRenderer.getMinTileWidth(this));
    }


    /**
     * Load tiles from the API.
     */
    private void loadTiles() {
        // The same request serves the first load and every pull-to-refresh, and each data response
        // replaces the whole tile set.
        RewardController.requestAll(new ApiHttpManager.ResponseListener<TilesResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<TilesResponse> res) {
                // Every response ends the refresh, so the next pull works. A response without data
                // leaves the loading view up.
                if (mPullToRefreshAttacher != null)
                    mPullToRefreshAttacher.setRefreshComplete();

                if (res.getData() != null) {
                    mLoadingView.setVisibility(View.GONE);
                    mTileListView.setVisibility(View.VISIBLE);

                    List<Tile> tiles = res.getData().getTiles();

                    // The adapter is attached on every data response, then its content list is
                    // cleared and refilled so refreshed tiles do not pile onto old ones.
                    mTileListView.setAdapter(getTileAdapter());
                    getTileAdapter().clearContentList();
                    getTileAdapter().getContentList().addAll(tiles);
                }
            }

            @Override
            public void onNoResponse() {
                // Ends the refresh indicator so the user can pull again; the visible content is
                // left as it was.
                if (mPullToRefreshAttacher != null)
                    mPullToRefreshAttacher.setRefreshComplete();
            }
        }, TILES_PER_PAGE, 1);
    }

}
