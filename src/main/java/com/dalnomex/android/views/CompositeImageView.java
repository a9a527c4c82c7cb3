/*
 * An ImageView that stacks smaller bitmaps onto a base bitmap and then displays the result.
 * setBaseBitmap makes the base mutable and wraps it in a Canvas, addBitmap draws overlays onto
 * that canvas, and showCompositeBitmap puts the combined bitmap on screen. These calls must happen
 * in that order, because addBitmap does nothing until a base bitmap is set.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalnomex.android.Utils;

public class CompositeImageView extends ImageView {
    private Canvas mCanvas;
    private Bitmap mBaseBitmap;

    public CompositeImageView(Context context) {
        super(context);
        init();
    }

    public CompositeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompositeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setBaseBitmap(Bitmap bitmap) {
        // A Canvas can only draw into a mutable bitmap, so the base goes through convertToMutable
        // first.
        mBaseBitmap = Utils.convertToMutable(bitmap, getContext());
        mCanvas = new Canvas(mBaseBitmap);
    }

    public void addBitmap(Bitmap bitmap, float widthOffsetPercentage, float heightOffsetPercentage) {
        // Before setBaseBitmap, the base bitmap is null, so overlays are silently skipped even
        // though init created a canvas.
        if (mCanvas != null && mBaseBitmap != null) {
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect offsetDest = new Rect(src);
            // Offsets are fractions of the base size, and the overlay keeps its own pixel size.
            // Example: a 200x100 base with offsets 0.25 and 0.333 draws at x = 50 (truncated) and
            // y = (int)(33.3 + 0.5) = 33 (rounded).
            offsetDest.offset((int) (mBaseBitmap.getWidth() * widthOffsetPercentage), (int) ((mBaseBitmap.getHeight() * heightOffsetPercentage) + 0.5f));
            mCanvas.drawBitmap(bitmap, src, offsetDest, null);
        }
    }

    public void showCompositeBitmap() {
        if (mCanvas != null) {
            // Each call wraps the same base bitmap in a new BitmapDrawable, so later addBitmap
            // calls draw into the displayed pixels.
            setImageDrawable(new BitmapDrawable(getResources(), mBaseBitmap));
        }
    }

    private void init() {
        mCanvas = new Canvas();
    }
}
