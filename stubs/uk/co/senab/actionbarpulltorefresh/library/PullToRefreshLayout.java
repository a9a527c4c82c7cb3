/*
 * Stand-in for the ActionBar-PullToRefresh library's PullToRefreshLayout: a FrameLayout around one
 * refreshable view (its first child). When enabled and given an attacher, a downward drag that
 * starts with the refreshable view scrolled to its top, and that the attacher's verify listener
 * accepts, becomes a pull; released past a third of the layout's height it makes the attacher show
 * the refreshing state and call this layout's OnRefreshListener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Turns a downward drag that starts with the first child scrolled to its top, and that the
 * attacher's verify listener accepts, into a pull, and starts a refresh only when the finger is
 * lifted past the larger of 48dp and a third of this layout's height.
 */
public class PullToRefreshLayout extends FrameLayout {

    private PullToRefreshAttacher mAttacher;
    private PullToRefreshAttacher.OnRefreshListener mListener;
    private boolean mEnabled = true;
    private final int mTouchSlop;
    private float mDownX, mDownY, mPullStartY;
    private boolean mPulling = false;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, PullToRefreshAttacher.OnRefreshListener listener) {
        mAttacher = attacher;
        mListener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        mEnabled = enabled;
        if (!enabled) {
            cancelPull();
        }
    }

    public boolean isPullToRefreshEnabled() {
        return mEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = handleTouch(ev);
        // Keeps the gesture when no child took the down event.
        return handled || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && canPull());
    }

    private boolean canPull() {
        return mEnabled && mAttacher != null && mAttacher.isEnabled() && !mAttacher.isRefreshing();
    }

    private boolean handleTouch(MotionEvent ev) {
        if (!canPull()) {
            cancelPull();
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPulling = false;
                mAttacher.verify(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                if (!mPulling) {
                    float dy = y - mDownY;
                    if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)
                            && isRefreshableViewAtTop() && mAttacher.verify(ev)) {
                        mPulling = true;
                        mPullStartY = y;
                    }
                }
                if (mPulling) {
                    mAttacher.onPullProgress((y - mPullStartY) / pullThreshold());
                }
                return mPulling;
            case MotionEvent.ACTION_UP:
                if (mPulling) {
                    mPulling = false;
                    if (ev.getY() - mPullStartY >= pullThreshold()) {
                        mAttacher.startRefresh(getRefreshableView(), mListener);
                    } else {
                        mAttacher.onPullCancelled();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                boolean wasPulling = mPulling;
                cancelPull();
                return wasPulling;
            default:
                return mPulling;
        }
    }

    private void cancelPull() {
        if (mPulling) {
            mPulling = false;
            if (mAttacher != null) {
                mAttacher.onPullCancelled();
            }
        }
    }

    private float pullThreshold() {
        float minimum = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        return Math.max(minimum, getHeight() / 3f);
    }

    private View getRefreshableView() {
        return getChildCount() > 0 ? getChildAt(0) : this;
    }

    private boolean isRefreshableViewAtTop() {
        View view = getRefreshableView();
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return view == this || !view.canScrollVertically(-1);
    }
}
