/*
 * Plays one video from the intent's data URI with standard media controls and reports completion
 * to its caller. A loading layout stays visible until the VideoView is prepared, then playback
 * starts on its own. On completion it returns RESULT_OK with RESULT_VID_COMPLETE set and finishes.
 * VideoActivity launches it through getStartIntent for a result.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;

public class VideoPlayerActivity extends android.app.Activity
{
    private VideoView mVideoView;
    private LinearLayout mVideoLoadingIndicatorLayout;

    /**
     * Boolean extra set true only in the completion listener; VideoActivity redeems only when it
     * reads true.
     */
    public static final String RESULT_VID_COMPLETE = "videoComplete";

    /**
     * The video URI travels as the intent data, read back in onCreate through
     * getIntent().getData().
     */
    public static Intent getStartIntent(Context ctx, Uri videoUri) {
        return new Intent(ctx, VideoPlayerActivity.class)
            .setData(videoUri);
    }
    /**
     * start launches without requesting a result, so no caller receives RESULT_VID_COMPLETE.
     */
    public static void start(Context ctx, Uri videoUri) {
        ctx.startActivity(getStartIntent(ctx, videoUri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LkEvents.log("VideoPlayerActivity", "Init.", LkEvents.BREADCRUMB);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        // Show the dot loader while the video loads.
        mVideoLoadingIndicatorLayout = (LinearLayout) findViewById(R.id.dot_loader_layout);
        mVideoLoadingIndicatorLayout.setVisibility(View.VISIBLE);

        MediaController mc = new MediaController(this);

        mVideoView = (VideoView) findViewById(R.id.video_player);
        mVideoView.setMediaController(mc);
        mVideoView.setVideoURI(getIntent().getData());

        // Only once the source is prepared is the loader hidden and playback started, so the user
        // need not tap play.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mVideoLoadingIndicatorLayout.setVisibility(View.GONE);
                mVideoView.requestFocus();
                mVideoView.start();
            }
            
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Intent result = new Intent();
                result.putExtra(RESULT_VID_COMPLETE, true);
                // When embedded in a parent activity, the result is set on the parent so it
                // reaches the original caller.
                if (getParent() == null) {
                    setResult(RESULT_OK, result);
                } else {
                    getParent().setResult(RESULT_OK, result);
                }
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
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
        LkEvents.log("VideoPlayerActivity", "Resumed.", LkEvents.BREADCRUMB);
        super.onResume();
    }
}
