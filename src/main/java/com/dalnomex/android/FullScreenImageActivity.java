/*
 * Shows one image, given by URL, full screen. A caller uses start to put the URL into the intent,
 * and onCreate reads it back and hands it to an ImageLoader together with the layout's image view.
 * An analytics session is opened in onStart and closed in onStop.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.dalnomex.android.lazylist.ImageLoadable;
import com.dalnomex.android.lazylist.ImageLoader;

public class FullScreenImageActivity extends Activity {
    public static final String EXTRA_URL = "url";
    /**
     * Launches the viewer from any Context, passing the image URL under EXTRA_URL, which onCreate
     * reads back.
     */
    public static void start(Context from, String url){
        from.startActivity(new Intent(from,FullScreenImageActivity.class).putExtra(EXTRA_URL,url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LkEvents.log("FullScreenImageActivity","Init.",LkEvents.BREADCRUMB);

        // Placed before setContentView, because Android only accepts window feature requests
        // before content is added to the window.
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen_viewer);
        ImageView imgView = (ImageView) this.findViewById(R.id.full_screen_viewer_image);

        String url = getIntent().getStringExtra(EXTRA_URL);

        // A fresh loader is made per activity; the view and URL pair is loaded through it.
        ImageLoader imgLoader = new ImageLoader(this);
        imgLoader.displayImageLoadable(new ImageLoadable(url,imgView));
    }

    @Override
    public void onStart(){
        super.onStart();

        FlurryAgent.onStartSession(this, LkEnv.get().FLURRY_API_KEY);
    }

    @Override
    public void onStop(){
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        LkEvents.log("FullScreenImageActivity","Resumed.",LkEvents.BREADCRUMB);
        super.onResume();
    }

}
