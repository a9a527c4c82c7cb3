/*
 * Stand-in for the RoundedImageView library's RoundedImageView: an ImageView whose content is
 * clipped to a rectangle with the given corner radius (capped at half the shorter side, which
 * gives a circle) and outlined with a border of the given width and colour.
 */
package com.makeramen.rounded;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Clips the image to a rounded rectangle inside the padding and strokes a border along its inner
 * edge. A radius larger than half the shorter side is cut down: 50 on a 100 by 60 box becomes 30.
 */
public class RoundedImageView extends ImageView {

    private float mCornerRadius = 0f;
    private float mBorderWidth = 0f;
    private int mBorderColor = Color.BLACK;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = Math.max(0f, radius);
        invalidate();
    }

    public void setBorderWidth(float width) {
        mBorderWidth = Math.max(0f, width);
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (mRect.width() <= 0 || mRect.height() <= 0) {
            return;
        }
        float radius = Math.min(mCornerRadius, Math.min(mRect.width(), mRect.height()) / 2f);

        int saved = canvas.save();
        if (radius > 0) {
            mClipPath.reset();
            mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
            canvas.clipPath(mClipPath);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(saved);

        if (mBorderWidth > 0) {
            float half = mBorderWidth / 2f;
            mRect.inset(half, half);
            float borderRadius = Math.max(0f, radius - half);
            mBorderPaint.setStrokeWidth(mBorderWidth);
            mBorderPaint.setColor(mBorderColor);
            canvas.drawRoundRect(mRect, borderRadius, borderRadius, mBorderPaint);
        }
    }
}
