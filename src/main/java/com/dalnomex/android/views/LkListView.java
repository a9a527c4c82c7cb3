package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView with a smooth scroll that ends with a given item a given distance below the top.
 */
public class LkListView extends ListView {

    public LkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Smoothly scrolls so that the item at position ends offsetPx below the top of the list.
     */
    public void smoothScrollToPositionOffset(int position, int offsetPx) {
        smoothScrollToPositionFromTop(position, offsetPx);
    }
}
