package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * ScrollView that, once attached, moves itself into a PullToRefreshLayout placed at its own former
 * position, as PullToRefreshListView does for lists.
 */
public class PullToRefreshScrollView extends ScrollView {

    private PullToRefreshLayout mPtrLayout;
    private boolean mInitialized = false;

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        wrap();
    }

    /**
     * Lazily created; callers may set it up before the view is attached and wrapped.
     */
    public PullToRefreshLayout getPullToRefreshLayout() {
        if (mPtrLayout == null) {
            mPtrLayout = new PullToRefreshLayout(getContext());
        }
        return mPtrLayout;
    }

    /**
     * Runs once, on the first attach with a parent that accepts addView. After wrapping, the
     * parent is the PullToRefreshLayout itself.
     */
    private void wrap() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null || mInitialized || parent instanceof AdapterView) {
            return;
        }
        mInitialized = true;

        int index = parent.indexOfChild(this);
        if (index < 0) {
            return;
        }

        // The wrapper takes over the scroll view's size; the scroll view fills the wrapper.
        ViewGroup.LayoutParams lparams = getLayoutParams();
        parent.removeView(this);
        PullToRefreshLayout ptrLayout = getPullToRefreshLayout();
        parent.addView(ptrLayout, index, lparams);
        ptrLayout.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
