/*
 * A ListView that, once it has a parent, puts a PullToRefreshLayout in its own place in that
 * parent and moves itself inside it, copying its width and height onto the wrapper. The
 * constructors only record the context, since no parent exists yet; the swap itself happens in
 * onAttachedToWindow while pull-to-refresh is enabled, and mInitialized limits it to one run.
 * setPullToRefreshEnabled forwards the flag to the same lazily created layout.
 */
package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class PullToRefreshListView extends ListView {

    private PullToRefreshLayout mPtrLayout;
    private Context mContext;
    private boolean mInitialized = false;
    private boolean mEnabled = true;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mEnabled) {
            init(mContext);
        }
    }

    /**
     * Created on first use with the stored context, so the wrap and setPullToRefreshEnabled share
     * one instance.
     */
    public PullToRefreshLayout getPullToRefreshLayout() {
        if (mPtrLayout == null) {
            mPtrLayout = new PullToRefreshLayout(mContext);
        }
        return mPtrLayout;
    }

    public boolean isPullToRefreshEnabled() {
        return mEnabled;
    }
    
    public void setPullToRefreshEnabled(boolean enabled) {
        mEnabled = enabled;
        getPullToRefreshLayout().setPullToRefreshEnabled(enabled);
    }

    private void init(Context context) {
        mContext = context;
        ViewGroup parent = (ViewGroup) getParent();
        // AdapterView parents are skipped because they reject addView calls; mInitialized is set
        // before the search, so the wrap is tried at most once.
        if (parent != null && !mInitialized && !(parent instanceof AdapterView)) {
            mInitialized = true;
            // First, find the position that we will be inserting the
            // PullToRefreshLayout.
            final int index;
            {
                int tempIndex = -1;
                // The scan keeps the last match; with no match the method returns and leaves the
                // view where it is.
                for (int idx = 0; idx < parent.getChildCount(); idx++) {
                    if (parent.getChildAt(idx).equals(this)) {
                        tempIndex = idx;
                    }
                }
                index = tempIndex;
            }

            if (index <= -1) {
                return;
            }

            /*
             * 1. Get the width and height from the View's layout parameters.
             * 2. Remove it from its current parent. 3. Add the
             * PullToRefreshLayout at the previously found index and add the
             * View to it. 4. Give the PullToRefreshLayout the View's width
             * and height.
             */ 
            // 1
            final ViewGroup.LayoutParams lparams = getLayoutParams();
            // Read before re-adding, because adding the view to the new parent can convert its
            // layout params.
            int width = lparams.width;
            int height = lparams.height;
            // 2
            parent.removeView(this);

            // 3
            parent.addView(getPullToRefreshLayout(), index);
            getPullToRefreshLayout().addView(this);

            // 4
            ViewGroup.LayoutParams pullToRefreshLp = getPullToRefreshLayout().getLayoutParams();
            pullToRefreshLp.width = width;
            pullToRefreshLp.height = height;
        }
    }
}
