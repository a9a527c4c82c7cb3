package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pull-to-refresh post list of the profile, team, feed and challenge screens. A
 * ListMotionEventListener may decide touch events before the list does, e.g. to leave horizontal
 * swipes to a pager inside a list header. Each listener method answers -1 (let the list handle the
 * event as usual), 0 (the event is not handled: return false) or 1 (the event is taken: return
 * true).
 */
public class ProfileListView extends PullToRefreshListView {

    private ListMotionEventListener mMotionEventListener;

    public ProfileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMotionEventListener(ListMotionEventListener listener) {
        mMotionEventListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mMotionEventListener != null) {
            short result = mMotionEventListener.onDispatchMotionEvent(ev);
            if (result == 0) {
                return false;
            } else if (result == 1) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMotionEventListener != null) {
            short result = mMotionEventListener.onInterceptMotionEvent(ev);
            if (result == 0) {
                return false;
            } else if (result == 1) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Both methods answer -1 unless overridden, so a listener overrides only what it decides.
     */
    public static abstract class ListMotionEventListener {
        public short onDispatchMotionEvent(MotionEvent ev) {
            return -1;
        }

        public short onInterceptMotionEvent(MotionEvent ev) {
            return -1;
        }
    }
}
