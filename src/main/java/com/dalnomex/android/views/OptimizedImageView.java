package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageView;

/**
 * ImageView for covers and badges in lists and headers.
 * <ul>
 * <li>setImageBitmapNoRequestLayout sets a loaded bitmap without asking the parents for a new
 * layout, when the view's size does not depend on its content (no wrap_content). Image loads in
 * scrolling lists then do not re-layout the whole list.</li>
 * <li>With parallax on, a view inside a list header is drawn shifted down by half of the distance
 * its header has scrolled above the list's top, so the image moves at half the list's speed. The
 * screens invalidate the view from their onScroll.</li>
 * </ul>
 */
public class OptimizedImageView extends ImageView {

    private boolean mBlockRequestLayout = false;
    private boolean mUseParallax = false;

    public OptimizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmapNoRequestLayout(Bitmap bm) {
        mBlockRequestLayout = hasFixedSize(this);
        try {
            setImageBitmap(bm);
        } finally {
            mBlockRequestLayout = false;
        }
        // The content changed even when the layout did not.
        invalidate();
    }

    @Override
    public void requestLayout() {
        if (!mBlockRequestLayout) {
            super.requestLayout();
        }
    }

    public void setUseParallax(boolean useParallax) {
        if (mUseParallax != useParallax) {
            mUseParallax = useParallax;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mUseParallax) {
            int scrolled = getTopInList(this);
            if (scrolled < 0) {
                int saveCount = canvas.save();
                // The canvas is clipped to the view, so the shifted image is cut at its bottom.
                canvas.translate(0, -scrolled / 2f);
                super.onDraw(canvas);
                canvas.restoreToCount(saveCount);
                return;
            }
        }
        super.onDraw(canvas);
    }

    /**
     * True when neither dimension of the view wraps its content, so a new image can't change its
     * size.
     */
    static boolean hasFixedSize(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp != null
                && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT
                && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * The top of the view's row relative to the enclosing list's top (negative once the row has
     * scrolled above it). 0 when the view is not inside a list.
     */
    private static int getTopInList(View view) {
        View row = view;
        ViewParent parent = view.getParent();
        while (parent instanceof View && !(parent instanceof AbsListView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AbsListView) {
            return row.getTop();
        }
        return 0;
    }
}
