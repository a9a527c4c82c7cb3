/*
 * Shifts its image horizontally in step with a pager: when the image is relatively wider than the
 * view, the width it would overflow at the view's height is split into mPageCount equal tabs, and
 * onDraw translates the canvas by whole tabs for mPosition plus the fraction mTransX before the
 * superclass draws.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SplashImageView extends ImageView {
  private float mTransX = 0;
  private float mTabWidth = 0;
  private float mSliderWidth = 0;
  private int mDwidth;
  private int mDheight;
  private int mPosition = 0;
  private int mPageCount = 1;

  public SplashImageView(Context context) {
    super(context);
  }

  public SplashImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public SplashImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    mDwidth = drawable.getIntrinsicWidth();
    mDheight = drawable.getIntrinsicHeight();
  }

  @Override
  public void onDraw(Canvas canvas) {
    float scale;
    float dx;
    int vwidth = getMeasuredWidth();
    int vheight = getMeasuredHeight();

    // Aspect comparison by cross-multiplying: a 1000x1000 image in a 400x800 view gives scale 0.8
    // and dx = (400 - 800) * 0.5 = -200; with 3 pages each tab is -133.3, so position 0 shifts by
    // 200 px and position 1 by 66.7.
    if (mDwidth * vheight > mDheight * vwidth) {
      scale = (float) vheight / (float) mDheight; // crop width to preserve aspect ratio
      dx = (vwidth - mDwidth * scale) * 0.5f;
      mTabWidth = 2 * dx / (float) mPageCount;
      canvas.translate(-dx + mTabWidth * mPosition + mTransX * mTabWidth, 0);
    }

    super.onDraw(canvas);
  }

  public void setTranslate(float transX, int p) {
    mTransX = transX;
    mPosition = p;
  }

  public void setPageCount(int pageCount) {
    mPageCount = pageCount;
  }

  public void setCurrentPosition(int position) {
    if (mTransX == 0)
      mPosition = position;
  }
}
