package com.dalnomex.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView with a smooth scroll that ends with a given item a given distance below the top.
 */
public class LkListView extends ListView {

    public LkListView(Context context) {
        super(context);
    }

    public LkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LkListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Smoothly scrolls so that the item at position ends offsetPx below the top of the list.
     * Before API 11 there is no such scroll, so the list scrolls to the item and is then set to
     * the exact position.
     */
    @TargetApi(11)
    public void smoothScrollToPositionOffset(final int position, final int offsetPx) {
        if (Build.VERSION.SDK_INT >= 11) {
            smoothScrollToPositionFromTop(position, offsetPx);
        } else {
            smoothScrollToPosition(position);
            post(new Runnable() {
                @Override
                public void run() {
                    setSelectionFromTop(position, offsetPx);
                }
            });
        }
    }
}
