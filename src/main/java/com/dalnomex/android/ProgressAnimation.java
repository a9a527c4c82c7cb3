/*
 * Animates a view's layout width between zero and a target width, growing when the flag is set and
 * shrinking otherwise, and requests a layout each frame.
 */
package com.dalnomex.android;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ProgressAnimation extends Animation {

    private View mView;
    private int mTargetWidth;
    private boolean mExpanding;

    public ProgressAnimation( View v, int targetWidth, boolean ex ) {
        mView = v;
        mTargetWidth = targetWidth;
        mExpanding = ex;
    }

    @Override
    protected void applyTransformation( float interpolatedTime, Transformation t ) {
        if ( mExpanding ) {
            // With a target of 200 at time 0.25, expanding gives 50 and shrinking gives 150.
            mView.getLayoutParams().width = (int) ( mTargetWidth * interpolatedTime );
        } else {
            mView.getLayoutParams().width = (int) ( mTargetWidth * ( 1 - interpolatedTime ) );
        }

        mView.requestLayout();
    }

    @Override
    public void initialize( int width, int height, int parentWidth, int parentHeight ) {
        super.initialize( width, height, parentWidth, parentHeight );
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true declares that the animation changes the view's bounds.
        return true;
    }
}
