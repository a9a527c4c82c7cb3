/*
 * Draws a solid bar from the left edge whose width is the set percentage of the view's measured
 * width, in a color that starts as the black resource.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalnomex.android.R;

public class ProgressView extends View {

	private int mColor = Color.WHITE;
	private float mPercentage = 0;
	private Paint mPaint;

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setPercentage(int percentage) {
		mPercentage = percentage;
		invalidate();
	}

	public void setBarColor(int color) {
		mColor = color;
	}

	private void init(Context context) {
		mColor = context.getResources().getColor(R.color.black);
	}

	/**
	 * The paint copies mColor once, when it is first built on the first draw.
	 */
	private Paint getPaint() {
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setColor(mColor);
		}
		return mPaint;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Example: 50 percent of a 200 pixel width gives a 100 pixel bar; the float division keeps
		// fractional widths.
		float width = getMeasuredWidth() * (mPercentage / 100);
		canvas.drawRect(0, 0, width, getMeasuredHeight(), getPaint());
		super.onDraw(canvas);
	}
}
