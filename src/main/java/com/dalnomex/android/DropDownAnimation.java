package com.dalnomex.android;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that toggles the view it wraps between minimized and full size.
 */
public class DropDownAnimation extends Animation {

    private View mView;

    private int mTargetHeight;
    private int mStartHeight;

    private boolean mDown;
    private boolean mWillChangeBounds;

    /**
     * Sets no view; only the other constructors supply the one applyTransformation needs.
     */
    public DropDownAnimation() { mWillChangeBounds = true; }

    /**
     * Heights are in pixels and go straight into the view's layout params.
     */
    public DropDownAnimation(View view, int startHeight, int targetHeight, boolean down) {
        this();

        this.mView = view;
        this.mStartHeight = startHeight;
        this.mTargetHeight = targetHeight;
        this.mDown = down;
    }

    public DropDownAnimation(View view, int targetHeight, boolean down) {
        this(view, 0, targetHeight, down);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight;

        if (mDown) {
            // Both directions interpolate from start to target, e.g. start 0, target 200 at t 0.25
            // gives 50 either way.
            newHeight = mStartHeight + (int)((mTargetHeight - mStartHeight) * interpolatedTime);
        } else {
            newHeight = mTargetHeight + (int)((mStartHeight - mTargetHeight) * (1-interpolatedTime));
        }

        // Before the last frame, reaching the target height hides the view. The final frame, where
        // t is 1, always leaves it visible, even when the target is 0.
        if (interpolatedTime < 1 && newHeight == mTargetHeight) {
            mView.setVisibility(View.INVISIBLE);
        } else  if (mView.getVisibility() != View.VISIBLE) {
            mView.setVisibility(View.VISIBLE);
        }

        setDimension(mView, newHeight);
        if (mWillChangeBounds) {
            mView.requestLayout();
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return mWillChangeBounds;
    }

    /**
     * Sets the height of the view.
     *
     * @param view
     * @param heightVal
     */
    public void setDimension(View view, int heightVal) {
        // Requires the view to already have layout params; the new height takes effect only on the
        // next layout.
        view.getLayoutParams().height = heightVal;
    }

    /**
     * Define whether or not this animation will change the object's boundaries when the transformation
     * is applied. If false, view layout will not be requested; otherwise, the layout of the
     * underlying view will need re-calculation.
     *
     * @param willChangeBounds
     */
    public void setWillChangeBounds(boolean willChangeBounds) {
        mWillChangeBounds = willChangeBounds;
    }

}
