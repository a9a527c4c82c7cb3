package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.makeramen.rounded.RoundedImageView;

/**
 * Rounded avatar that, like OptimizedImageView, can take a loaded bitmap without asking its
 * parents for a new layout when its size does not depend on its content.
 */
public class OptimizedRoundedImageView extends RoundedImageView {

    private boolean mBlockRequestLayout = false;

    public OptimizedRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmapNoRequestLayout(Bitmap bm) {
        mBlockRequestLayout = OptimizedImageView.hasFixedSize(this);
        try {
            setImageBitmap(bm);
        } finally {
            mBlockRequestLayout = false;
        }
        invalidate();
    }

    @Override
    public void requestLayout() {
        if (!mBlockRequestLayout) {
            super.requestLayout();
        }
    }
}
