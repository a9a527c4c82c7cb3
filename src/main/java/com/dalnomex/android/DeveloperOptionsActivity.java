/*
 * Developer screen that shows device and display facts from DeviceStats and offers buttons to
 * toggle dev mode, send logs, crash the app and clear the image and data caches. onCreate binds
 * the views first, then renders the labels, then attaches the button handlers, since both of those
 * steps use the bound fields. The refresh menu item calls render() again, so the labels can be
 * re-read without recreating the screen. Only the file-cache label is updated after a button
 * action.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnomex.android.api.Cache;

public class DeveloperOptionsActivity extends Activity implements LoadingIndicator {
    /**
     * Created in onCreate; onCreateOptionsMenu and the loading-indicator methods rely on it
     * already existing.
     */
    private MenuRefreshItem mRefreshItem;

    private TextView mDeviceModelLabel;
    private TextView mScreenWidthLabel;
    private TextView mScreenHeightLabel;
    private TextView mScreenSizeLabel;
    private TextView mScreenDensityLabel;
    private TextView mFileCacheSizeLabel;

    private Button mDevModeButton;
    private Button mSendDebugDataButton;
    private Button mCrashAppButton;
    private Button mClearMemoryCacheButton;
    private Button mClearFileCacheButton;
    private Button mClearDataCacheButton;

    /**
     * Bound to this activity, whose resources supply the screen-size and density readings.
     */
    private DeviceStats mStats;

    public static void start(Context context) {
        Intent starter = new Intent(context, DeveloperOptionsActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LkEvents.log("DeveloperOptionsActivity", "Init.", LkEvents.BREADCRUMB);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_options);

        // back button
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Developer Options");

        // setup refresh
        mRefreshItem = new MenuRefreshItem();

        // initialize
        mStats = new DeviceStats(this);

        // Must run before render() and the button setup, which dereference every view field.
        initViews();
        render();

        // set dev mode button
        if(LkEnv.get().isDevMode())
            mDevModeButton.setText("Disable Dev Mode");

        // enable dev mode button
        setDevModeButton();

        // send debug data button
        setSendDebugDataButton();

        // crash app button
        setCrashAppButton();

        // clear memory cache button
        setClearMemoryCacheButton();

        // clear file cache button
        setClearFileCacheButton();

        // clear data cache button
        setClearDataCacheButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Re-renders every label; stats such as the file cache size can change while the screen is
        // open.
        mRefreshItem.initialize(menu, new LkActivity.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DeveloperOptionsActivity.this.render();
            }
        });
        // make whole thing tappable
        mRefreshItem.setLRPadding(7);
        // Returning true makes the menu with the refresh item visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                // Unhandled items return false so default handling still applies.
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LkEvents.log("DeveloperOptionsActivity", "Resumed.", LkEvents.BREADCRUMB);
    }

    @Override
    public void startLoadingIndicator() {
        mRefreshItem.setLoadingState(true);
    }

    @Override
    public void stopLoadingIndicator() {
        mRefreshItem.setLoadingState(false);
    }

    public void initViews() {
        mDeviceModelLabel      = (TextView) findViewById(R.id.dev_options_device_model_label);
        mScreenWidthLabel      = (TextView) findViewById(R.id.dev_options_screen_width_label);
        mScreenHeightLabel     = (TextView) findViewById(R.id.dev_options_screen_height_label);
        mScreenSizeLabel       = (TextView) findViewById(R.id.dev_options_screen_size_label);
        mScreenDensityLabel    = (TextView) findViewById(R.id.dev_options_screen_density_label);
        mFileCacheSizeLabel    = (TextView) findViewById(R.id.dev_options_image_file_cache_size_label);
        mDevModeButton         = (Button) findViewById(R.id.dev_options_enable_dev_mode_button);
        mSendDebugDataButton   = (Button) findViewById(R.id.dev_options_send_debug_data_button);
        mCrashAppButton        = (Button) findViewById(R.id.dev_options_crash_app_button);
        mClearMemoryCacheButton = (Button) findViewById(R.id.dev_options_clear_memory_cache_button);
        mClearFileCacheButton  = (Button) findViewById(R.id.dev_options_clear_file_cache_button);
        mClearDataCacheButton = (Button) findViewById(R.id.dev_options_clear_data_cache_button);
    }

    /**
     * Every read runs synchronously between the indicator start and stop on the calling thread.
     */
    private void render() {
        startLoadingIndicator();
        setDeviceModel();
        setScreenWidth();
        setScreenHeight();
        setScreenSize();
        setScreenDensity();
        // Reading the cache size lists a directory on disk, so this is the slowest step of the
        // render.
        setFileCacheSize();
        stopLoadingIndicator();
    }

    private void setDeviceModel() {
        // Html.fromHtml is used so the label prefix is shown in bold while the value stays plain.
        mDeviceModelLabel.setText(Html.fromHtml("<b>Device Model:</b> " + mStats.getDeviceModel()));
    }

    private void setScreenWidth() {
        String html = "<b>Screen Width:</b> " + mStats.getScreenWidth();
        mScreenWidthLabel.setText(Html.fromHtml(html));
    }

    private void setScreenHeight() {
        String html = "<b>Screen Height:</b> " + mStats.getScreenHeight();
        mScreenHeightLabel.setText(Html.fromHtml(html));
    }

    private void setScreenSize() {
        mScreenSizeLabel.setText(Html.fromHtml("<b>Screen Size:</b> " + mStats.getScreenSize()));
    }

    private void setScreenDensity() {
        mScreenDensityLabel.setText(Html.fromHtml("<b>Screen Density:</b> " + mStats.getScreenDensity()));
    }

    private void setFileCacheSize() {
        mFileCacheSizeLabel.setText(Html.fromHtml("<b>File Cache Size:</b> " + mStats.getFileCacheSize()));
    }

    /**
     * The label follows the state after toggling. The initial label is only changed in onCreate
     * when dev mode is already on; otherwise the layout text stays.
     */
    private void setDevModeButton() {
        mDevModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set dev mode
                LkEnv.get().setDevMode(!LkEnv.get().isDevMode());

                if (LkEnv.get().isDevMode())
                    mDevModeButton.setText("Disable Dev Mode");
                else
                    mDevModeButton.setText("Enable Dev Mode");
            }
        });
    }

    private void setSendDebugDataButton() {
        mSendDebugDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a message through LkEvents, then confirms with a centered toast.
                LkEvents.sendMessage("Sentry logs manually sent to server");
                Utils.makeCenterToast(CONTEXT, "Debug Data Sent!");
            }
        });
    }

    private void setCrashAppButton() {
        mCrashAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deliberately crash the app
                int crasher = 1 / 0;
            }
        });
    }

    private void setClearMemoryCacheButton() {
        mClearMemoryCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the in-memory image cache is cleared, so the file-cache label does not need
                // updating.
                LkImageLoader.get().clearCache();
                Utils.makeCenterToast(CONTEXT, "Image Memory Cache Cleared");
            }
        });
    }

    private void setClearFileCacheButton() {
        mClearFileCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LkImageLoader.get().getFileCache().clear();
                setFileCacheSize(); // update files cache size
                Utils.makeCenterToast(CONTEXT, "Image File Cache Cleared");
            }
        });
    }

    private void setClearDataCacheButton() {
        mClearDataCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only persisted entries are removed; the in-memory current user survives because
                // CurrentUser.get reads the cache only while its field is null, which is why the
                // toast suggests signing out.
                Cache.deleteAll(DeveloperOptionsActivity.this);
                // breadcrumbs are cached separately from everything else
                Cache.delete(DeveloperOptionsActivity.this, "Breadcrumbs");
                Utils.makeCenterToast(CONTEXT, "Data Cache Cleared. You should probably sign out.");
            }
        });
    }
}
