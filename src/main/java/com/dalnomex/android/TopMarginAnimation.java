/*
 * Animates a view's top margin inside a RelativeLayout, handing start and target values to
 * DropDownAnimation and writing a value back as the margin in setDimension.
 */
package com.dalnomex.android;

import android.view.View;
import android.widget.RelativeLayout;

public class TopMarginAnimation extends DropDownAnimation {
	
	public TopMarginAnimation(View view, int targetValue, boolean down) {
		// Starts from the view's current top margin, so the view must already hold
		// RelativeLayout.LayoutParams or this cast fails.
		super(view, ((RelativeLayout.LayoutParams)view.getLayoutParams()).topMargin, targetValue, down);
		setWillChangeBounds(false);
	}
	
	public TopMarginAnimation(View view, int startValue, int targetValue, boolean down) {
		super(view, startValue, targetValue, down);
		setWillChangeBounds(false);
	}

	@Override
	public void setDimension(View view, int newDimension) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.topMargin = newDimension;
        // Reassigning the params makes the view lay out again with the new margin.
        view.setLayoutParams(lp);
	}
}
