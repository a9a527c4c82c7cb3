package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the challenge scroll cell (R.layout.challenge_scroll_cell). A plain LinearLayout under
 * the app's package, so that the cell layout can name it and ChallengeCellRenderer can cast to it.
 */
public class OpenLinearLayout extends LinearLayout {

    public OpenLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
