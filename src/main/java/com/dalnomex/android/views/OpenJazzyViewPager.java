package com.dalnomex.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

/**
 * The app's own base for JazzyViewPager pagers (ChallengePager, the challenge winner pager), so
 * that they can be subclassed and inflated from layouts under the app's package.
 */
public class OpenJazzyViewPager extends JazzyViewPager {

    public OpenJazzyViewPager(Context context) {
        super(context);
    }

    public OpenJazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
