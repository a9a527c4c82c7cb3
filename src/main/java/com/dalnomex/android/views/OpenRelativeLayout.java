package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports a long press on itself and the end of every touch (finger up or a
 * touch taken over by a parent, e.g. a list that starts scrolling). Touches still go to the
 * children as usual; the layout only watches them.
 */
public class OpenRelativeLayout extends RelativeLayout {

    private GestureDetector mGestureDetector;
    private OnLongPressListener mOnLongPressListener;
    private OnTapUpListener mOnTapUpListener;

    public OpenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mOnLongPressListener != null) {
                    mOnLongPressListener.onLongPress();
                }
            }
        });
        mGestureDetector.setIsLongpressEnabled(true);
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        mOnLongPressListener = listener;
    }

    public void setOnTapUpListener(OnTapUpListener listener) {
        mOnTapUpListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        boolean handled = super.dispatchTouchEvent(ev);

        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mOnTapUpListener != null) {
            mOnTapUpListener.onTapUp();
        }

        // With a listener set, the layout keeps the gesture after the down event even when no
        // child takes it, so that it sees the up (or the cancel sent when a parent such as a
        // scrolling list intercepts the touch) that ends the long press.
        if (!handled && action == MotionEvent.ACTION_DOWN
                && (mOnLongPressListener != null || mOnTapUpListener != null)) {
            return true;
        }
        return handled;
    }

    public interface OnLongPressListener {
        public void onLongPress();
    }

    public interface OnTapUpListener {
        public void onTapUp();
    }
}
