/*
 * Describes one image request, made of a URL, the target View and display options such as corner
 * radius, fade-in, cache use, cache-set id and delay-queue membership, which ImageLoader reads
 * while fetching. ImageLoader hands a finished bitmap to displayBitmap. That method either holds
 * the bitmap until an optional LkObservable notifies, or applies it at once through loadBitmap.
 * loadBitmap lets an OnLoadListener take over first, then checks the captured view tag, sets the
 * bitmap in a way chosen by the view's concrete type, and can hide the view and fade it back in.
 * The observer and the pending container share state, so a bitmap that arrives before the
 * notification is shown when the notification comes.
 */
package com.dalnomex.android.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalnomex.android.DimHelper;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.LkObservable;
import com.dalnomex.android.R;
import com.dalnomex.android.views.OptimizedImageView;
import com.dalnomex.android.views.OptimizedRoundedImageView;
import com.dalnomex.android.views.TouchImageView;
import com.makeramen.rounded.RoundedImageView;

import fr.castorflex.android.flipimageview.library.FlipImageView;

import java.util.Observable;
import java.util.Observer;

public class ImageLoadable {


    /* Member Variables
    +----------------------------------------------------------------------------------------------------------------*/
    private int             mBorderRadius       = 0;
    /**
     * Start offset in milliseconds applied to the fade-in animation; it stays 0 unless
     * setFadeDelay is called.
     */
    private int             mFadeDelay;
    private String          mUrl;
    private boolean         mScaleTop           = false;
    private boolean         mUseFadeIn          = true;
    private boolean         mUseCache           = true;
    private boolean         mUseBlur            = false;
    /**
     * When true, ImageLoader.displayImageLoadable parks this request in its delay queue instead of
     * loading it; processDelayQueue clears it before replaying, otherwise the replay would be
     * queued again.
     */
    private boolean         mUseDelayQueue;
    /**
     * Combined with the URL to form the MemoryCache key, so the same URL under two set ids is
     * cached as two entries.
     */
    private String          mCacheSetId;
    private View            mView;
    private Context         mContext;
    /**
     * Snapshot of the view's tag taken by requireTag; while it is null, no tag check is done.
     */
    private Object          mTag;
    private OnLoadListener  mOnLoadListener;
    private Observer        mLoadObserver;
    /**
     * Most recent bitmap received while waiting on the observer; a later arrival replaces an
     * earlier one, so only the last one is shown.
     */
    private ImageLoader.BitmapContainer mPendingBitmapContainer;
    /**
     * True from setLoadObserver until the observable notifies; while true, displayBitmap stores
     * bitmaps instead of showing them.
     */
    private boolean         mUseLoadObserver;
    /**
     * MemoryCache key (looked up with no cache set) of a fallback bitmap that
     * ImageLoader.getBitmap returns when the download fails or cannot be decoded.
     */
    private String          mDefaultCacheItemKey;


    /* Constructors
    +----------------------------------------------------------------------------------------------------------------*/
    public ImageLoadable(String url, View v) {
        mUrl    = url;
        mView   = v;
    }
    public ImageLoadable(String url, View v, int borderRadius) {
        mUrl            = url;
        mBorderRadius   = borderRadius;
        mView           = v;
    }
    public ImageLoadable(String url, View v, int borderRadius, boolean scaleTop) {
        mUrl          = url;
        mBorderRadius = borderRadius;
        mScaleTop     = scaleTop;
        mView         = v;
    }
    public ImageLoadable(String url, View v, int borderRadius, boolean scaleTop, boolean useFadeIn) {
        mUrl          = url;
        mBorderRadius = borderRadius;
        mScaleTop     = scaleTop;
        mView         = v;
        mUseFadeIn    = useFadeIn;
    }


    /* Class helpers
    +----------------------------------------------------------------------------------------------------------------*/
    public void setLoadObserver(LkObservable observable) {
        // One-shot observer: it shows the held bitmap, if any, then unregisters itself, so later
        // notifications have no effect.
        mLoadObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Must be cleared before displayBitmap runs; otherwise displayBitmap would just
                // store the container again.
                mUseLoadObserver = false;
                if (mPendingBitmapContainer != null) {
                    displayBitmap(mPendingBitmapContainer);
                    mPendingBitmapContainer = null;
                }
                observable.deleteObserver(this);
            }
        };
        observable.addObserver(mLoadObserver);
        // From here until the notification, every bitmap ImageLoader delivers is held in
        // mPendingBitmapContainer.
        mUseLoadObserver = true;
    }
    public void setCacheSetId(String cacheSetId) {
        mCacheSetId = cacheSetId;
    }
    public String getCacheSetId() {
        return mCacheSetId;
    }

    public void setUseDelayQueue(boolean useQueue) {
        mUseDelayQueue = useQueue;
    }
    public boolean getUseDelayQueue() {
        return mUseDelayQueue;
    }

    /** Will require tag to remain the same right up until load **/
    public void requireTag() {
        // Call this after the view's tag has been set; if the tag is null at this point, the check
        // stays off.
        mTag = mView.getTag();
    }

    public boolean isTagValid() {
        // Passes when no tag was captured or the view's current tag still equals it, e.g. a
        // recycled row whose tag changed from item 3 to item 7 fails, and its bitmap is dropped.
        return mTag == null || (mTag != null && mTag.equals(mView.getTag()));
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }
    public String getDefaultCacheItemKey() {
        return mDefaultCacheItemKey;
    }
    public void setDefaultCacheItemKey(String key) {
        mDefaultCacheItemKey = key;
    }

    public void setFadeDelay(int delay) {
        mFadeDelay = delay;
    }
    public void setUseBlur(boolean useBlur) {
        mUseBlur = useBlur;
    }
    public boolean getUseBlur() {
        return mUseBlur;
    }


    /* Getters/Setters
    +----------------------------------------------------------------------------------------------------------------*/
    public View getView() {
        return mView;
    }
    public String getUrl() {
        return mUrl;
    }
    public int getBorderRadius() {
        return mBorderRadius;
    }
    public boolean isScaleTop() {
        return mScaleTop;
    }


    /* [HANDLED BY IMAGE LOADER] Do not use these directly unless you are extending this class
    +----------------------------------------------------------------------------------------------------------------*/
    public void displayBitmap(ImageLoader.BitmapContainer bitmapContainer) {
        if (mUseLoadObserver) {
            mPendingBitmapContainer = bitmapContainer;
        } else {
            loadBitmap(bitmapContainer);
        }
    }

    /**
     * When false, PhotosLoader does not store the result in MemoryCache; the memory lookup in
     * displayImageLoadable still happens regardless.
     */
    public boolean useCache() {
        return mUseCache;
    }
    public void setCacheUsage(boolean useCache) {
        mUseCache = useCache;
    }


    /* Helpers
    +----------------------------------------------------------------------------------------------------------------*/
    private void loadBitmap(ImageLoader.BitmapContainer bitmapContainer) {
        // Any exception while applying the bitmap is logged and not rethrown.
        try {
            // if listener, and not hanled, procede
            if (mOnLoadListener == null || !mOnLoadListener.onLoad(bitmapContainer.bitmap)) {
                // The tag check comes after the listener, so a listener sees bitmaps even for
                // views whose tag has changed; a listener returning true also skips the fade.
                if (mView != null && isTagValid()) {
                    if (mUseFadeIn) {
                        // Hidden before the swap so that fadeIn can reveal the new image.
                        mView.setVisibility(View.INVISIBLE);
                    }

                    // The first matching instanceof wins, so a view that matches several branches
                    // is handled by the earliest one; rounded views get their own branch so the
                    // corner radius can be applied.
                    if (mView instanceof FlipImageView) {
                        FlipImageView fiv = (FlipImageView)mView;
                        fiv.setDrawable(new BitmapDrawable(mView.getResources(), bitmapContainer.bitmap));
                    } else if (mView instanceof RoundedImageView) {
                        RoundedImageView riv = (RoundedImageView) mView;
                        // special routine for optimized imageviews
                        if (riv instanceof OptimizedRoundedImageView) {
                            ((OptimizedRoundedImageView) riv).setImageBitmapNoRequestLayout(bitmapContainer.bitmap);
                        } else {
                            riv.setImageBitmap(bitmapContainer.bitmap);
                        }
                        if (mBorderRadius > 0) {
                            // mBorderRadius is in dp and is converted on each load; a radius of 0
                            // or less leaves the view's current corner radius untouched.
                            int borderRadius = DimHelper.get().convertDPToPixels(mBorderRadius);
                            // only request layout if different
                            boolean needsRequestLayout = riv.getCornerRadius() != borderRadius;
                            riv.setCornerRadius(borderRadius);
                            if (needsRequestLayout) {
                                // this forces the new corner radius to show without having the user do a rotate or something
                                riv.requestLayout();
                            }
                        }
                    } else if (mView instanceof OptimizedImageView) {
                        OptimizedImageView piv = (OptimizedImageView)mView;
                        piv.setImageBitmapNoRequestLayout(bitmapContainer.bitmap);
                    } else if (mView instanceof TouchImageView) {
                        ((ImageView)mView).setImageBitmap(bitmapContainer.bitmap);
                    } else if (mView instanceof ImageView) {
                        ((ImageView)mView).setImageBitmap(bitmapContainer.bitmap);
                    } else {
                        // Any other kind of View receives the bitmap as its background drawable.
                        mView.setBackgroundDrawable(new BitmapDrawable(mView.getResources(), bitmapContainer.bitmap));
                    }

                    if (mUseFadeIn) {
                        fadeIn(bitmapContainer);
                    }
                }
            }
        } catch (Exception e) {
            LkLog.e("IMAGE LOADABLE", "Exception: " + e.getMessage(), e);
        }
    }
    private void fadeIn(ImageLoader.BitmapContainer bitmapContainer) {
        // The fade is posted 100 ms after loadBitmap for cached bitmaps and 50 ms for fresh
        // downloads; mFadeDelay then delays the animation itself, e.g. a cached bitmap with a fade
        // delay of 200 starts animating about 300 ms after display.
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Animation animFadeIn = AnimationUtils.loadAnimation(mView.getContext(), R.anim.media_fade_in);
                    animFadeIn.setStartOffset(mFadeDelay);
                    mView.startAnimation(animFadeIn);
                    // Restores the visibility that loadBitmap cleared.
                    mView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    LkLog.e("IMAGE LOADABLE", "Runnable Exception: " + e.getMessage(), e);
                }
            }
        }, (bitmapContainer.fromCache) ? 100 : 50);
    }


    /* Callback
     +----------------------------------------------------------------------------------------------------------------*/
    public interface OnLoadListener {
        /** Return true if you want to handle loading of the image yourself **/
        public boolean onLoad(Bitmap bitmap);
    }
}
