/*
 * Shows one video's details and drives the watch-then-redeem flow for it. onCreate builds a
 * partial Video from the launch extras so the screen renders at once, then requestVideo fetches
 * the full record. Every API call (request, watch, redeem) shares getVideoListener, which replaces
 * mVideo and re-renders on success. Tapping the header or footer sends a watch request when
 * applicable and launches VideoPlayerActivity for a result; a completion result triggers
 * redeemVideo and an analytics event. The refresh menu item serves as the loading indicator,
 * started before each request and stopped by the listener.
 */
package com.dalnomex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ActivityFeedController;
import com.dalnomex.android.api.controllers.RewardController;
import com.dalnomex.android.api.models.ImageUrl;
import com.dalnomex.android.api.models.Organization;
import com.dalnomex.android.api.models.Video;
import com.dalnomex.android.api.models.responses.VideoResponse;
import com.dalnomex.android.lazylist.ImageLoadable;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity shows info about a video, lets the user play it, and redeem points if applicable.
 */
public class VideoActivity extends Activity implements LoadingIndicator {

    /**
     * Extra keys written by start and read back in onCreate; the int extras default to 0 when
     * absent.
     */
    public static final String EXTRA_VIDEO_ID = "videoId";
    public static final String EXTRA_VIDEO_TITLE = "videoTitle";
    public static final String EXTRA_VIDEO_IMAGE_URL = "videoImageUrl";
    public static final String EXTRA_ORG_ID = "orgId";
    public static final String EXTRA_ORG_NAME = "orgName";
    public static final String EXTRA_ACTIVITY_ID = "activityId";

    /**
     * Request code that pairs startActivityForResult in the play listener with the check in
     * onActivityResult.
     */
    public static final int REQUEST_PLAY_VIDEO = 1;

    // UI
    private MenuRefreshItem mRefreshItem;
    /**
     * Views looked up in initViews; render dereferences them, so initViews must run before the
     * first render.
     */
    private RelativeLayout mVideoHeaderLayout;
    private TextView mVideoTitleLabel;
    private TextView mOrganizationNameLabel;
    private ImageView mVideoImageImage;
    private TextView mVideoDescriptionLabel;
    private TextView mVideoFooterTextLabel;

    // Data
    private Video mVideo;

    // Internal events
    private BroadcastReceiver mFinishReceiver;

    /**
     * Starts this activity.
     */
    public static void start(Context ctx, int videoId, String videoTitle, String videoImageUrl,
                             int orgId, String orgName, String activityId) {
        // The activity id may be null: onCreate skips marking a feed item as read in that case.
        Intent intent = new Intent(ctx, VideoActivity.class)
            .putExtra(EXTRA_VIDEO_ID, videoId)
            .putExtra(EXTRA_VIDEO_TITLE, videoTitle)
            .putExtra(EXTRA_VIDEO_IMAGE_URL, videoImageUrl)
            .putExtra(EXTRA_ORG_ID, orgId)
            .putExtra(EXTRA_ORG_NAME, orgName)
            .putExtra(EXTRA_ACTIVITY_ID, activityId);

        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LkEvents.log("VideoActivity", "Init.", LkEvents.BREADCRUMB);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        mRefreshItem = new MenuRefreshItem();

        // Everything below, including the session receiver, is set up only when
        // CurrentUser.get(true) returns a user; otherwise the bare layout is shown and mVideo
        // stays null.
        if (CurrentUser.get(true) != null) {
            Intent intent = getIntent();

            // Mark the activity feed item as read.
            if (intent.getStringExtra(EXTRA_ACTIVITY_ID) != null) {
                String activityId = intent.getStringExtra(EXTRA_ACTIVITY_ID);
                ActivityFeedController.markItemAsRead(null, activityId);
            }

            // Seed a partial Video from the extras so render can show title, organization name and
            // image before the server answers; description, points and the video URL come from the
            // later responses.
            mVideo = new Video(intent.getIntExtra(EXTRA_VIDEO_ID, 0));
            mVideo.setTitle(intent.getStringExtra(EXTRA_VIDEO_TITLE));
            // The organization id is also passed to every RewardController call and used by the
            // organization label's click.
            mVideo.setOrganization(new Organization(intent.getIntExtra(EXTRA_ORG_ID, 0),
                intent.getStringExtra(EXTRA_ORG_NAME)));

            ImageUrl imgUrl = new ImageUrl();
            imgUrl.setLarge(intent.getStringExtra(EXTRA_VIDEO_IMAGE_URL));
            mVideo.setImageUrl(imgUrl);

            // Init the UI.
            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // initViews precedes render, which uses the label fields; requestVideo comes last so
            // its response re-renders over the seeded data.
            initViews();
            render();
            requestVideo();

            // Register a receiver that finishes this activity when the session ends.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalnomex.android.FINISH_SESSION");
            // Calling finish here lets a session-end broadcast from elsewhere in the app close
            // this screen.
            mFinishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            registerReceiver(mFinishReceiver, filter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Analytics failures are swallowed so they cannot stop the activity from starting.
            FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception ex) {
        }        
    }

    @Override
    public void onResume() {
        LkEvents.log("VideoActivity", "Resumed.", LkEvents.BREADCRUMB);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Redeem only when the player returned RESULT_OK with RESULT_VID_COMPLETE true; backing
        // out of the player gives RESULT_CANCELED and no data, so nothing is redeemed.
        if (requestCode == REQUEST_PLAY_VIDEO && resultCode == RESULT_OK &&
            data != null && data.getBooleanExtra(VideoPlayerActivity.RESULT_VID_COMPLETE, false)) {

            // redeemVideo runs before the analytics map is built, so an exception there, caught
            // below, cannot skip the redeem request.
            redeemVideo();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Organization", mVideo.getOrganization().getName());
                params.put("Video", mVideo.getTitle());

                // The point value is added only when the current Video carries one.
                if (mVideo.getPointsAwarded() != null) {
                    params.put("Point Value", mVideo.getPointsAwarded().toString());
                }

                LkEvents.log("Watched Video", params, LkEvents.BREADCRUMB | LkEvents.EVENT | LkEvents.EVENT_DETAIL);
            } catch (Exception ignored) {
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The receiver is only registered when a user was present in onCreate.
        if (mFinishReceiver != null) {
            unregisterReceiver(mFinishReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handledEvent = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation: when LkActivity is not running, a new task stack containing it is
                // started so that finishing this screen lands on it.
                Intent upIntent = new Intent(this, LkActivity.class);
                if (!LkApplication.isLKActivityRunning()) {
                    // LkActivity is not running, so start it before leaving this activity.
                    TaskStackBuilder.create(this).addNextIntent(upIntent).startActivities();
                }
                finish();
                handledEvent = true;
                break;
        }

        return handledEvent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Binds the refresh item toggled by startLoadingIndicator and stopLoadingIndicator to this
        // menu.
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

    private void initViews() {
        mVideoHeaderLayout = (RelativeLayout) findViewById(R.id.video_header_layout);
        mVideoTitleLabel = (TextView) findViewById(R.id.video_title_label);
        mVideoImageImage = (ImageView) findViewById(R.id.video_image);
        mOrganizationNameLabel = (TextView) findViewById(R.id.video_org_label);
        mVideoDescriptionLabel = (TextView) findViewById(R.id.video_desc_label);
        mVideoFooterTextLabel = (TextView) findViewById(R.id.video_footer_label);
    }

    /**
     * render runs first on the seeded Video and again after each successful API response; fields
     * missing from the current Video leave their views unchanged, except the organization label,
     * which is cleared.
     */
    private void render() {
        mVideoTitleLabel.setText(mVideo.getTitle());

        // The image loads only when a large URL exists; for the seeded Video that is
        // EXTRA_VIDEO_IMAGE_URL.
        if (mVideo.getImageUrl() != null && mVideo.getImageUrl().getLarge() != null) {
            LkImageLoader.get().displayImageLoadable(new ImageLoadable(mVideo.getImageUrl()
                .getLarge(), mVideoImageImage));
        }

        if (mVideo.getOrganization() != null && mVideo.getOrganization().getName() != null) {
            mOrganizationNameLabel.setText(mVideo.getOrganization().getName());
            mOrganizationNameLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    OrgActivity.start(VideoActivity.this, mVideo.getOrganization().getId());
                }
            });
        } else {
            mOrganizationNameLabel.setText("");
        }

        if (mVideo.getDescription() != null) {
            mVideoDescriptionLabel.setText(mVideo.getDescription());
        }

        // The footer text and the play listeners are set only once a rendered Video carries both
        // redeemedByMe and pointsAwarded, so until then tapping the header or footer does nothing.
        if (mVideo.getRedeemedByMe() != null && mVideo.getPointsAwarded() != null) {
            // Render the footer.
            if (mVideo.getRedeemedByMe()) {
                // The string resource is a format into which String.format inserts the points
                // value; the result is parsed as HTML for styling.
                mVideoFooterTextLabel.setText(Html.fromHtml(String.format(
                    getString(R.string.video_earned_points), mVideo.getPointsAwarded())));
            } else {
                mVideoFooterTextLabel.setText(Html.fromHtml(String.format(
                    getString(R.string.video_earn_points), mVideo.getPointsAwarded())));
            }

            // Prepare listener for watching the video.
            mVideoHeaderLayout.setOnClickListener(getVideoPlayClickListener());
            // Each view gets its own listener instance; both behave the same.
            mVideoFooterTextLabel.setOnClickListener(getVideoPlayClickListener());
        }
    }
    private View.OnClickListener getVideoPlayClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watch request, when applicable, is sent before the player launches; the
                // player launches in every case.
                watchVideo();

                // Launch the video player.
                Intent vidIntent = VideoPlayerActivity.getStartIntent(VideoActivity.this,
                    Uri.parse(mVideo.getVideoUrl().getPhone()));
                startActivityForResult(vidIntent, REQUEST_PLAY_VIDEO);
            }
        };
    }

    /**
     * Get an API response listener for use with any request that returns a video response.
     * Check the response and update the UI accordingly.
     * Toasts error messages to the user.
     */
    private ApiHttpManager.ResponseListener<VideoResponse> getVideoListener() {
        return new ApiHttpManager.ResponseListener<VideoResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<VideoResponse> res) {
                // Success requires a non-null video in the payload; a successful call whose body
                // lacks a video falls to the else branch.
                if (res.isSuccessful() && res.getData() != null && res.getData().getVideo() != null) {
                    mVideo = res.getData().getVideo();
                    render();
                } else {
                    // A transport failure logs its exception and a server error body logs its
                    // message; in every failure case the user sees the same toast.
                    if (!res.isSuccessful()) {
                        LkLog.e("Video Activity", "Exception while getting video: " + res.getEx().getMessage(), res.getEx());
                    } else if (res.getData() != null && res.getData().getError() != null) {
                        LkLog.e("Video Activity", "Error while getting video: " + res.getData().getError().getMessage());
                    }
                    Toast.makeText(VideoActivity.this,
                        VideoActivity.this.getString(R.string.video_error_retrieving_info), Toast.LENGTH_LONG).show();
                }
                // Runs on both paths, balancing the startLoadingIndicator in requestVideo,
                // watchVideo and redeemVideo.
                stopLoadingIndicator();
            }
        };
    }

    private void requestVideo() {
        startLoadingIndicator();
        // Uses the organization and video ids seeded from the launch extras.
        RewardController.Video.request(getVideoListener(), mVideo.getOrganization().getId(),
            mVideo.getId());
    }

    private void watchVideo() {
        // Only redeemable videos not yet redeemed by this user send a request, and only those
        // start the loader. The response replaces mVideo through the shared listener.
        if (mVideo.getRedeemable() && !mVideo.getRedeemedByMe()) {
            startLoadingIndicator();
            RewardController.Video.watch(getVideoListener(), mVideo.getOrganization().getId(),
                mVideo.getId());
        }
    }

    private void redeemVideo() {
        // Same guard as watchVideo, so an already redeemed video is not redeemed again from this
        // screen; the footer shows the redeeming text until the response re-renders it.
        if (mVideo.getRedeemable() && !mVideo.getRedeemedByMe()) {
            startLoadingIndicator();
            mVideoFooterTextLabel.setText(getString(R.string.video_redeeming));
            RewardController.Video.redeem(getVideoListener(), mVideo.getOrganization().getId(),
                mVideo.getId());
        }
    }

}
