package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that tells a listener each time it has been measured, so that a caller can measure
 * and lay out children by hand from the layout's own measured size.
 */
public class ListenableFrameLayout extends FrameLayout {

    private OnMeasureListener mOnMeasureListener;

    public ListenableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; null removes it.
     */
    public void setOnMeasureListener(OnMeasureListener listener) {
        mOnMeasureListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Called after super, so the children already have their measured sizes.
        if (mOnMeasureListener != null) {
            mOnMeasureListener.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public interface OnMeasureListener {
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }
}
