/*
 * Stand-in for the ActionBar-PullToRefresh library's PullToRefreshAttacher: one attacher per
 * Activity. It keeps the refreshing state, shows it as a bar across the top of the Activity's
 * content (a determinate bar while a pull is under way, an indeterminate one while refreshing),
 * and starts the refresh of a PullToRefreshLayout whose pull was released far enough.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Keeps one attacher per Activity in a weak map and shows the pull and refresh state as a bare
 * horizontal progress bar added at the top of the Activity's content frame, unlike the library,
 * whose header view with text is laid over the action bar.
 */
public class PullToRefreshAttacher {

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    /** Asked for each touch event a PullToRefreshLayout looks at; false keeps a pull from starting. */
    public interface OnVerifyPullToRefreshListener {
        boolean onVerify(MotionEvent ev);
    }

    private static final WeakHashMap<Activity, PullToRefreshAttacher> sAttachers =
            new WeakHashMap<Activity, PullToRefreshAttacher>();

    private final WeakReference<Activity> mActivity;
    private OnVerifyPullToRefreshListener mVerifyListener;
    private boolean mEnabled = true;
    private boolean mRefreshing = false;
    private boolean mPulling = false;
    private Drawable mBarBackground;
    private int mBarColor = 0;
    private FrameLayout mBar;
    private ProgressBar mProgress;

    protected PullToRefreshAttacher(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    public static PullToRefreshAttacher get(Activity activity) {
        PullToRefreshAttacher attacher = peek(activity);
        if (attacher == null) {
            attacher = register(activity, new PullToRefreshAttacher(activity));
        }
        return attacher;
    }

    public static boolean hasAttacher(Activity activity) {
        return peek(activity) != null;
    }

    protected static synchronized PullToRefreshAttacher peek(Activity activity) {
        return sAttachers.get(activity);
    }

    protected static synchronized <T extends PullToRefreshAttacher> T register(Activity activity, T attacher) {
        sAttachers.put(activity, attacher);
        return attacher;
    }

    public void setRefreshBarStyling(Drawable background, int color) {
        mBarBackground = background;
        mBarColor = color;
        if (mBar != null) {
            applyStyling();
        }
    }

    public void setOnVerifyPullToRefreshListener(OnVerifyPullToRefreshListener listener) {
        mVerifyListener = listener;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (!enabled && mPulling) {
            onPullCancelled();
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Shows or hides the refreshing state without calling any listener. */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mPulling = false;
        updateBar(0f);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    // Called by PullToRefreshLayout.

    boolean verify(MotionEvent ev) {
        return mVerifyListener == null || mVerifyListener.onVerify(ev);
    }

    void onPullProgress(float fraction) {
        mPulling = true;
        updateBar(Math.max(0f, Math.min(1f, fraction)));
    }

    void onPullCancelled() {
        mPulling = false;
        updateBar(0f);
    }

    void startRefresh(View view, OnRefreshListener listener) {
        mPulling = false;
        setRefreshing(true);
        if (listener != null) {
            listener.onRefreshStarted(view);
        }
    }

    private void updateBar(float fraction) {
        boolean show = mRefreshing || mPulling;
        if (!show) {
            if (mBar != null) {
                mBar.setVisibility(View.GONE);
            }
            return;
        }
        if (!ensureBar()) {
            return;
        }
        mProgress.setIndeterminate(mRefreshing);
        if (!mRefreshing) {
            mProgress.setProgress(Math.round(fraction * mProgress.getMax()));
        }
        mBar.setVisibility(View.VISIBLE);
        mBar.bringToFront();
    }

    /** Puts the bar on top of the Activity's content (again, after a setContentView removed it). */
    private boolean ensureBar() {
        Activity activity = mActivity.get();
        if (activity == null) {
            return false;
        }
        if (mBar == null) {
            mBar = new FrameLayout(activity);
            int pad = dp(activity, 6);
            mBar.setPadding(pad, pad, pad, pad);
            mProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            mProgress.setMax(100);
            mBar.addView(mProgress, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            applyStyling();
        }
        if (mBar.getParent() == null) {
            View host = activity.findViewById(android.R.id.content);
            if (!(host instanceof FrameLayout) && activity.getWindow() != null) {
                host = activity.getWindow().getDecorView();
            }
            if (!(host instanceof FrameLayout)) {
                return false;
            }
            ((FrameLayout) host).addView(mBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private void applyStyling() {
        mBar.setBackgroundDrawable(mBarBackground);
        if (mBarColor != 0) {
            Drawable progress = mProgress.getProgressDrawable();
            if (progress != null) {
                progress.mutate().setColorFilter(mBarColor, PorterDuff.Mode.SRC_IN);
            }
            Drawable indeterminate = mProgress.getIndeterminateDrawable();
            if (indeterminate != null) {
                indeterminate.mutate().setColorFilter(mBarColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private static int dp(Activity activity, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }
}
