/*
 * Loads images for ImageLoadable requests from memory, then from a file cache, then from the
 * network, and delivers them on the UI thread. displayImageLoadable checks MemoryCache
 * synchronously. On a miss it submits a PhotosLoader to a 20-thread pool; the loader reads or
 * downloads the file through getBitmap, caches the result in memory, and posts a BitmapDisplayer.
 * mViews maps each view to the URL last requested for it, so viewReused can discard results for
 * views that have since been bound to another URL. Delay mode collects requests, one per view,
 * until processDelayQueue replays them staggered; cancel suppresses display of results until the
 * next request.
 */
package com.dalnomex.android.lazylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.dalnomex.android.LkLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {


    /* Member Variables
    +-----------------------------------------------------------------------------------------------------------------*/
    private MemoryCache                     mMemoryCache        = new MemoryCache();
    /**
     * Stays null, like mExecutorService, when the protected constructor is used.
     */
    private FileCache                       mFileCache;
    /**
     * Weak keys let discarded views drop out. The map is synchronized because worker threads read
     * it through viewReused while the UI thread writes it.
     */
    private Map<View, String>               mViews              = Collections.synchronizedMap(new WeakHashMap<View, String>());
    private ExecutorService                 mExecutorService;
    /**
     * Holds at most one loadable per view; a newer request for the same view replaces the older
     * one.
     */
    private List<ImageLoadable>             mLoadableDelayQueue = new ArrayList<ImageLoadable>();
    boolean                                 mDelayEnabled       = false;
    /**
     * Set by cancel and reset by the next displayImageLoadable; it is checked just before a bitmap
     * is shown.
     */
    boolean                                 mCancelled          = false;


    /* Constructor
    +-----------------------------------------------------------------------------------------------------------------*/
    protected ImageLoader() {
    }
    public ImageLoader(Context context) {
        mFileCache = new FileCache(context);
        //Creates a thread pool that reuses a fixed number of threads operating off a shared unbounded queue.
        mExecutorService = Executors.newFixedThreadPool(20);
    }


    /* Getters
    +-----------------------------------------------------------------------------------------------------------------*/
    public FileCache getFileCache() {
        return mFileCache;
    }


    /* Class methods
    +-----------------------------------------------------------------------------------------------------------------*/
    public void displayImageLoadable(ImageLoadable loadable) {
        // Every new request resets cancellation, so cancel only suppresses results that arrive
        // before the next request.
        mCancelled = false;

        if (mDelayEnabled || loadable.getUseDelayQueue()) {
            // Deduplicates by view, e.g. a queue of [A on v1, B on v2] plus a new C on v1 becomes
            // [B on v2, C on v1].
            for (int i = 0; i < mLoadableDelayQueue.size(); i++) {
                ImageLoadable il = mLoadableDelayQueue.get(i);
                if (il.getView().equals(loadable.getView())) {
                    mLoadableDelayQueue.remove(i);
                    break;
                }
            }

            mLoadableDelayQueue.add(loadable);
        } else {
            // fix for reused views
            mViews.put(loadable.getView(), loadable.getUrl());

            // first try memory cache
            Bitmap bitmap = mMemoryCache.get(loadable.getUrl(), loadable.getCacheSetId());
            if (bitmap != null) {
                LkLog.d("MEMORY CACHE", "MATCH!");

                // A memory hit is shown synchronously and marked fromCache, which gives it the
                // longer fade delay.
                if (loadable.isTagValid() && !mCancelled && !viewReused(loadable)) {
                    loadable.displayBitmap(new BitmapContainer(bitmap, true));
                }
            } else {
                // On a miss nothing is shown until the worker finishes.
                queueLoadable(loadable);
            }
        }
    }
    public void cancel() {
        mCancelled = true;
    }
    public void setDelayMode(boolean enabled) {
        mDelayEnabled = enabled;
    }
    public void processDelayQueue() {
        // Delay mode is turned off and each loadable's own flag is cleared, so the replayed calls
        // take the normal load path instead of re-entering the queue.
        mDelayEnabled = false;
        if (!mCancelled) {
            for (int i = 0; i < mLoadableDelayQueue.size(); i++) {
                final ImageLoadable il = mLoadableDelayQueue.get(i);
                if (il != null && il.getView() != null) {
                    il.setUseDelayQueue(false);
                    final int index = i;
                    // Staggers the replays 10 ms apart per position: 0, 10, 20 ms and so on.
                    il.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displayImageLoadable(il);
                        }
                    }, index * 10);
                }
            }
        }
        // The queue is emptied even when cancelled, so cancelled requests are dropped rather than
        // kept.
        mLoadableDelayQueue.clear();
    }

    public MemoryCache getMemoryCache() {
        return this.mMemoryCache;
    }


    public void clearCache() {
        mMemoryCache.clear();
        mFileCache.clear();
    }


    /* Helpers
    +-----------------------------------------------------------------------------------------------------------------*/
    public Bitmap getBitmap(String url) {
        // No fallback key, and 0 disables downscaling.
        BitmapContainer container = getBitmap(url, null, 0);
        return container != null ? container.bitmap : null;
    }


    /**
     * The file cache is tried first and yields fromCache true; otherwise the URL is downloaded
     * into that same file, which is then decoded.
     */
    public BitmapContainer getBitmap(String url, String defaultCacheKey, int maxDimension) {

        //from SD cache
        File f = mFileCache.getFile(url);

        // decodeFile returns null for a missing or unreadable file, which sends control to the
        // download path.
        Bitmap b = decodeFile(f, maxDimension);
        BitmapContainer container = null;

        if (b != null) {
            container = new BitmapContainer(b, true);
        } else {

            //from web
            try {
                Bitmap bitmap = null;
                URL imageUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                // 30-second connect and read timeouts.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                try {
                    // The response is written to disk before decoding, so the next request for
                    // this URL is served from the file cache.
                    OutputStream os = new FileOutputStream(f);
                    try {
                        Utils.CopyStream(is, os);
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                    conn.disconnect();
                }
                bitmap = decodeFile(f, maxDimension);
                if (bitmap == null) {
                    // The download succeeded but did not decode, so the fallback bitmap is used;
                    // the container is non-null even when the fallback key is absent and its
                    // bitmap is null.
                    container = new BitmapContainer(mMemoryCache.get(defaultCacheKey, null), true);
                } else {
                    container = new BitmapContainer(bitmap, false);
                }
            } catch (Throwable ex) {
                LkLog.e("ImageLoader", "Error downloading bitmap: " + url, ex);
                ex.printStackTrace();
                // On out-of-memory the whole memory cache is cleared and null is returned. On
                // other errors the fallback is returned when a key is given, and null otherwise.
                if (ex instanceof OutOfMemoryError) {
                    mMemoryCache.clear();
                } else {
                    if (defaultCacheKey != null) {
                        return new BitmapContainer(mMemoryCache.get(defaultCacheKey, null), true);
                    }
                }
            }
        }

        return container;
    }

    //Task for the queue
    private class PhotosLoader implements Runnable {

        private ImageLoadable mImageLoadable;

        PhotosLoader(ImageLoadable imageLoadable) {
            mImageLoadable = imageLoadable;
        }

        @Override
        public void run() {
            // Skips the download entirely when the view was rebound before this task started.
            if (viewReused(mImageLoadable)) {
                return;
            }

            BitmapContainer bmpContainer = getBitmap(mImageLoadable.getUrl(), mImageLoadable.getDefaultCacheItemKey(), 0);

            if (mImageLoadable.getUseBlur()) {
            }

            // A fallback bitmap is also stored under this request's URL and set id.
            if (mImageLoadable.useCache() && bmpContainer != null) {
                mMemoryCache.put(mImageLoadable.getUrl(), mImageLoadable.getCacheSetId(), bmpContainer.bitmap);
            }

            // Checked again because the view may have been rebound during the download.
            if (viewReused(mImageLoadable)) {
                return;
            }

            BitmapDisplayer bd = new BitmapDisplayer(bmpContainer, mImageLoadable);
            Activity activity = null;
            try {
                // Prefers the view's Activity, then the loadable's context. A failed cast is
                // caught and leaves activity null, so the result is posted through the view
                // instead.
                if (mImageLoadable.getView().getContext() instanceof Activity) {
                    activity = (Activity) mImageLoadable.getView().getContext();
                } else {
                    activity = (Activity) mImageLoadable.getContext();
                }
            } catch (Exception ex) {
                LkLog.e("ImageLoader", "Unable to get view context", ex);
            }

            if (activity != null) {
                activity.runOnUiThread(bd);
            } else {
                mImageLoadable.getView().post(bd);
            }
        }
    }

    /**
     * fromCache is false only for a fresh network download; memory, file and fallback results are
     * true. This flag picks the fade delay.
     */
    public static class BitmapContainer {
        public Bitmap bitmap;
        public boolean fromCache;
        public BitmapContainer(Bitmap bitmap, boolean fromCache) {
            this.bitmap = bitmap;
            this.fromCache = fromCache;
        }
    }

    private void queueLoadable(ImageLoadable loadable) {
        //Start download
        mExecutorService.submit(new PhotosLoader(loadable));
    }

    private Bitmap decodeFile(File f) {
        return decodeFile(f, 0);
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f, int maxDimension) {
        Bitmap bitmap;
        BitmapFactory.Options options = null;
        try {
            // get options for reading meta data
            if (maxDimension > 0) {
                // The first pass reads only the image bounds, so no pixels are allocated.
                options = new BitmapFactory.Options();
                FileInputStream fis = new FileInputStream(f);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, options);
                fis.close();

                int sizeInSample = 1;
                int outHeight = options.outHeight;
                int outWidth = options.outWidth;
                // The longer side divided by maxDimension gives the sample size, e.g. 1200x900
                // with a maximum of 500 gives round(2.4) = 2.
                if ((outHeight > maxDimension) || (outWidth > maxDimension)) {
                    if (outHeight > outWidth) {
                        sizeInSample = Math.round((float) outHeight / maxDimension);
                    } else {
                        sizeInSample = Math.round((float) outWidth / maxDimension);
                    }
                }

                options.inSampleSize = sizeInSample;
                options.inJustDecodeBounds = false;
            }

            // With maxDimension 0 or less, options stays null and the image is decoded at full
            // size.
            FileInputStream in = new FileInputStream(f);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }

            return bitmap;
        } catch (Exception e) {}
        return null;
    }

    //Used to display bitmap in the UI thread
    private class BitmapDisplayer implements Runnable {

        private BitmapContainer mBitmapContainer;
        private ImageLoadable   mImageLoadable;

        public BitmapDisplayer(BitmapContainer bitmapContainer, ImageLoadable imageLoadable) {
            mBitmapContainer = bitmapContainer;
            mImageLoadable = imageLoadable;
        }

        @Override
        public void run() {
            // All checks are repeated on the UI thread just before display; a null container, from
            // a failed download with no fallback, shows nothing.
            if (mImageLoadable.isTagValid() && !mCancelled && !viewReused(mImageLoadable) && mBitmapContainer != null) {
                mImageLoadable.displayBitmap(mBitmapContainer);
            }
        }
    }

    private boolean viewReused(ImageLoadable imageLoadable) {
        String tag = mViews.get(imageLoadable.getView());
        // A view that is not in the map, or is mapped to a different URL, counts as reused.
        return tag == null || !tag.equals(imageLoadable.getUrl());
    }
}
