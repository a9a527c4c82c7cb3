/*
 * Draws a circular progress indicator under the image: a thin outline ring plus a filled wedge
 * whose sweep follows the percentage given to setPercentage. Both shapes are drawn before the
 * image itself, so the image content paints over them. The paints are created lazily and reused
 * across draws.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalnomex.android.DimHelper;
import com.dalnomex.android.R;

public class ProgressImageView extends ImageView {

	private int mProgressPct = 0;

	private float mProgress = 0f;
	private Paint mProgressPaint = null;
	private Paint mCirclePaint = null;
	private float mPadding = 0f;
	private float mOffsetTop = 0f;

	public ProgressImageView(Context context) {
		super(context);
		init();
	}

	public ProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn at zero or negative progress.
		if (mProgress > 0) {
			Rect drawingRect = new Rect();
			getDrawingRect(drawingRect);
			// The arc bounds are inset by the 8dp padding on every side and shifted down by
			// mOffsetTop.
			RectF pieRect = new RectF(drawingRect.left + mPadding,
					drawingRect.top + mPadding + mOffsetTop, drawingRect.right
							- mPadding, drawingRect.bottom - mPadding
							+ mOffsetTop);
			canvas.drawArc(pieRect, 0, 360f, false, getCirclePaint());
			// The sweep is 360 times the fraction, starting at 0 degrees, which Android places at
			// three o'clock and sweeps clockwise; 25 percent gives a 90 degree wedge.
			canvas.drawArc(pieRect, 0, 360f * mProgress, true,
					getProgressPaint());
		}

		super.onDraw(canvas);
	}

	public void setPercentage(int pctProgress) {
		mProgressPct = pctProgress;
		// Kept both as the raw percentage, which getPercentage returns, and as a fraction used for
		// drawing; 50 becomes 0.5.
		mProgress = ((float) pctProgress) / 100f;
		invalidate();
	}

	public int getPercentage() {
		return mProgressPct;
	}

	private void init() {
		mPadding = DimHelper.get().convertDPToPixels(8);
	}

	private Paint getProgressPaint() {
		if (mProgressPaint == null) {
			mProgressPaint = new Paint();
			mProgressPaint.setColor(getContext().getResources().getColor(R.color.white));
			mProgressPaint.setStyle(Paint.Style.FILL);
			mProgressPaint.setAntiAlias(true);
		}
		return mProgressPaint;
	}

	private Paint getCirclePaint() {
		if (mCirclePaint == null) {
			mCirclePaint = new Paint();
			mCirclePaint.setColor(getContext().getResources().getColor(R.color.white));
			mCirclePaint.setStrokeWidth(DimHelper.get().convertDPToPixels(1));
			mCirclePaint.setStyle(Paint.Style.STROKE);
			mCirclePaint.setAntiAlias(true);
		}
		return mCirclePaint;
	}

}
