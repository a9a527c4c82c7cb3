/*
 * Draws a white bar centred within one tab slot and shifted right by a whole tab position plus a
 * fractional offset measured in tab widths. Callers supply the tab width, the slider width and the
 * translation. The setters only store values and do not call invalidate.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalnomex.android.R;

public class TranslateView extends View {

    private Paint mLkPaint;

    private float mTransX = 0f;
    private float mTransY = 0f;

    private float mTabWidth = 0f;
    private float mSliderWidth = 0f;
    private int mPosition = 0;

    public TranslateView(Context context) {
        super(context);
    }

    public TranslateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Example: tab width 100, position 2 and transX 0.5 give an x offset of 250.
        canvas.translate(mTabWidth * mPosition + mTransX * mTabWidth, mTransY);
        // Centres the bar in its slot. Example: tab 100 and slider 60 give a start of 20.
        float start = (mTabWidth - mSliderWidth) / 2f;
        if (mTabWidth > 0f) {
            canvas.drawRect(start, 0, start + mSliderWidth, canvas.getHeight(), getLkPaint());
        }
        super.onDraw(canvas);
    }

    public void setTranslate(float transX, float transY, int position) {
        mTransX = transX;
        mTransY = transY;
        mPosition = position;
    }

    public void setSliderWidth(int width) {
        mSliderWidth = width;
    }

    public void setTabWidth(int width) {
        mTabWidth = width;
        // When no slider width has been set yet, the bar fills the whole tab.
        if (mSliderWidth == 0f) {
            mSliderWidth = mTabWidth;
        }
    }

    public void setCurrentPosition(int position) {
        // While mTransX is nonzero, the call is ignored and mPosition keeps its value.
        if (mTransX == 0f) {
            mPosition = position;
        }
    }

    private Paint getLkPaint() {
        // The paint is created once on first draw and reused after that.
        if (mLkPaint == null) {
            mLkPaint = new Paint();
            mLkPaint.setColor(getContext().getResources().getColor(R.color.white));
        }

        return mLkPaint;
    }
}
