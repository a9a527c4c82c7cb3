package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import org.holoeverywhere.widget.TextView;

/**
 * The "nothing to show" message that lists and grids add as an empty header or footer. Callers
 * set its text and padding; the text is centred unless the layout gives a gravity of its own.
 */
public class NoResultsView extends TextView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public NoResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs.getAttributeValue(ANDROID_NS, "gravity") == null) {
            setGravity(Gravity.CENTER);
        }
    }
}
