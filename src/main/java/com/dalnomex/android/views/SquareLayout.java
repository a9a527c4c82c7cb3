package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
  public SquareLayout(Context context) {
    super(context);
  }

  public SquareLayout(Context context, AttributeSet attr) {
    super(context, attr);
  }

  public SquareLayout(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // The logic is simple, make the height equal to width
    // by overriding the onMeasure and passing the width measure
    // as the height measure spec to the super's onMeasure

    int measuredSize = View.MeasureSpec.getSize(widthMeasureSpec);
    // Both sides get the parent's width as an upper bound, so the height is capped by the width.
    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredSize,
            View.MeasureSpec.AT_MOST);
    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredSize,
            View.MeasureSpec.AT_MOST);

    // Rewritten on every measure pass. Layout params must already be set.
    this.getLayoutParams().height = measuredSize;
    this.getLayoutParams().width = measuredSize;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
