/*
 * Stand-in for the FlipImageView library's FlipImageView (here built on the RoundedImageView
 * stand-in, as its callers expect corner radius and border setters): an image view with a front
 * and a flipped drawable. A click or toggleFlip() turns it about its vertical axis, showing the
 * other drawable from the half-way point, and reports through its OnFlipListener.
 */
package fr.castorflex.android.flipimageview.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.makeramen.rounded.RoundedImageView;

public class FlipImageView extends RoundedImageView {

    public interface OnFlipListener {
        /** A click started a flip; flip is the state the view is flipping to. */
        void onClick(boolean flip);

        void onFlipStart();

        void onFlipEnd();
    }

    private static final int DEFAULT_DURATION = 500;

    private Drawable mDrawable;
    private Drawable mFlippedDrawable;
    private boolean mFlipped = false;
    private boolean mShowingFlipped = false;
    private boolean mAnimating = false;
    private int mDuration = DEFAULT_DURATION;
    private OnFlipListener mListener;

    public FlipImageView(Context context) {
        super(context);
        init();
    }

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mDrawable = getDrawable();
        setClickable(true);
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (!mShowingFlipped) {
            setImageDrawable(drawable);
        }
    }

    public void setFlippedDrawable(Drawable drawable) {
        mFlippedDrawable = drawable;
        if (mShowingFlipped) {
            setImageDrawable(drawable);
        }
    }

    public void setDuration(int duration) {
        mDuration = Math.max(0, duration);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mListener = listener;
    }

    public boolean isFlipped() {
        return mFlipped;
    }

    @Override
    public boolean performClick() {
        if (!mAnimating) {
            if (mListener != null) {
                mListener.onClick(!mFlipped);
            }
            toggleFlip();
        }
        return super.performClick();
    }

    /** Flips to the other drawable; ignored while a flip is running. */
    public void toggleFlip() {
        if (mAnimating) {
            return;
        }
        mAnimating = true;
        mFlipped = !mFlipped;
        if (mListener != null) {
            mListener.onFlipStart();
        }
        if (mDuration == 0) {
            showFace();
            endFlip();
            return;
        }
        animate().rotationY(90f).setDuration(mDuration / 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showFace();
                setRotationY(-90f);
                animate().rotationY(0f).setDuration(mDuration - mDuration / 2).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        endFlip();
                    }
                });
            }
        });
    }

    private void showFace() {
        mShowingFlipped = mFlipped;
        setImageDrawable(mFlipped ? mFlippedDrawable : mDrawable);
    }

    private void endFlip() {
        setRotationY(0f);
        mAnimating = false;
        if (mListener != null) {
            mListener.onFlipEnd();
        }
    }
}
