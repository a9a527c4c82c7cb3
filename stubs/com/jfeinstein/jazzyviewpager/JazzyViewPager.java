/*
 * Stand-in for the JazzyViewPager library's JazzyViewPager: a support-v4 ViewPager that applies a
 * transition effect to the two pages on either side of the scroll position while the user pages.
 * The adapter registers each page object with setObjectForPosition so the pager can find the page
 * views (findViewFromObject). Tablet turns both pages about their vertical centre line, like the
 * faces of a rotating box; Standard leaves them as ViewPager draws them.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard,
        Tablet
    }

    private static final float TABLET_MAX_ANGLE = 30f;

    private TransitionEffect mEffect = TransitionEffect.Standard;
    private final Map<Integer, Object> mObjects = new HashMap<Integer, Object>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        mEffect = effect != null ? effect : TransitionEffect.Standard;
        resetPages();
    }

    public void setObjectForPosition(Object obj, int position) {
        mObjects.put(position, obj);
    }

    /** The page view of the object registered for position, or null if it is not laid out. */
    public View findViewFromObject(int position) {
        Object obj = mObjects.get(position);
        PagerAdapter adapter = getAdapter();
        if (obj == null || adapter == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, obj)) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        if (offset == 0f) {
            // Settled on a page: every page goes back to its plain state.
            resetPages();
        } else if (mEffect == TransitionEffect.Tablet) {
            animateTablet(findViewFromObject(position), findViewFromObject(position + 1), offset);
        }
        super.onPageScrolled(position, offset, offsetPixels);
    }

    protected void animateTablet(View left, View right, float offset) {
        if (left != null) {
            turn(left, TABLET_MAX_ANGLE * offset);
        }
        if (right != null) {
            turn(right, -TABLET_MAX_ANGLE * (1f - offset));
        }
    }

    private static void turn(View page, float angle) {
        page.setPivotX(page.getWidth() / 2f);
        page.setPivotY(page.getHeight() / 2f);
        page.setRotationY(angle);
    }

    private void resetPages() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setRotationY(0f);
        }
    }
}
