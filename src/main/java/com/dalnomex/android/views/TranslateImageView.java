package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image shifted by a fraction of its own size: translate(1, 0) moves the
 * image one full width to the right, out of the view; translate(0, 0) draws it in place. The
 * fractions are applied at draw time, so they may be set before the view is measured.
 */
public class TranslateImageView extends ImageView {

    private float mFractionX = 0f;
    private float mFractionY = 0f;

    public TranslateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void translate(float fractionX, float fractionY) {
        mFractionX = fractionX;
        mFractionY = fractionY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.translate(mFractionX * getWidth(), mFractionY * getHeight());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
