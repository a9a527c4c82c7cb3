package com.dalnomex.android;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;

public class ListUtils {

    public final static int PREFILLED_VIEW = -5000;

    /**
     * Prefill a list's recycle bin.
     *
     * @param inflater used to inflate the views
     * @param listView to prefill the recycle bin on
     * @param viewResourceId of the views this list contains
     * @param numberToFill number to prefill (same as expected number of items for list view)
     */
    public static void prefillRecycleBin(LayoutInflater inflater, AbsListView listView, int viewResourceId, int numberToFill) {
        // A null list, a negative resource id or a count of zero or less returns without touching
        // the list.
        if (listView == null || viewResourceId < 0 || numberToFill <= 0) {
            return; // Play nice. Don't break my code.
        }
        try {
            String name = "LIST PREFILLER";
            // Reaches AbsListView's private recycle bin by reflection. If the field or method is
            // missing on a platform version, the outer catch swallows the error and the list is
            // left as it was.
            Field recyclerField = AbsListView.class.getDeclaredField("mRecycler");
            recyclerField.setAccessible(true);
            Object recycler = recyclerField.get(listView);

            // Prepare the recycle bin.
            Method addScrapView = null;
            // Different implementations depending on version number
            boolean useIntForMethod = false;
            // The scrap-view method has a different signature across platform versions. The single
            // View form is tried first and the (View, int) form second.
            try {
                addScrapView = recycler.getClass().getDeclaredMethod("addScrapView", View.class);
            } catch (NoSuchMethodException e) {
                useIntForMethod = true;
                try {
                    addScrapView = recycler.getClass().getDeclaredMethod("addScrapView", View.class, int.class);
                } catch (NoSuchMethodException e1) {
                    LkLog.d(name, "No methods found. GIVING UP OMG.");
                }
            }
            addScrapView.setAccessible(true);

            for (int i = 0; i < numberToFill; i++) {
                LkLog.d(name, "Prefilling scrap view " + (i + 1));

                // Inflate the view.
                View view = inflater.inflate(viewResourceId, null);

                // Set layout params for inflated view.

                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT, 1));
                // Callers can compare the tag with PREFILLED_VIEW to tell a view inflated here
                // from one an adapter has already bound.
                view.setTag(PREFILLED_VIEW);

                if (!useIntForMethod) {
                    // Gingerbread compatible version.
                    addScrapView.invoke(recycler, view);
                } else {
                    // Pre-gingerbread version.
                    addScrapView.invoke(recycler, view, i);
                }
            }

        } catch (Exception e) {
            // Ignore failures.
        }
    }


    /**
     * Inflate a list of views.
     *
     * @param inflater used to inflate the views
     * @param viewResourceId of the views this list contains
     * @param numberToFill number to inflate
     */
    public static Stack<View> getPreInflatedViews(LayoutInflater inflater, int viewResourceId, int numberToFill) {
        // A count of zero or less returns an empty stack. Views are inflated without a parent, so
        // no layout params are set.
        Stack<View> stack = new Stack<View>();
        for (int i = 0; i < numberToFill; i++) {
            // Inflate the view.
            View view = inflater.inflate(viewResourceId, null);
            view.setTag(PREFILLED_VIEW);
            stack.add(view);
        }
        return stack;
    }


    public static class FlingUtil {
        private static Field mFlingEndField = null;

        private static Method mFlingEndMethod = null;

        static {
            // The static block runs once per class load. If the field or endFling is absent,
            // mFlingEndMethod stays null and stop() does nothing.
            if (mFlingEndField == null) {
                try {
                    mFlingEndField =
                            AbsListView.class.getDeclaredField("mFlingRunnable");
                    mFlingEndField.setAccessible(true);

                    Class<?> flingRunnableClazz = mFlingEndField.getType();
                    mFlingEndMethod = flingRunnableClazz.getDeclaredMethod("endFling");
                    mFlingEndMethod.setAccessible(true);
                } catch (Exception e) {
                    mFlingEndMethod = null;
                }
            }
        }

        /**
         * Ends a fling if the list is flinging.
         *
         * @param listView to end a fling on
         */
        public static void stop(ListView listView) {

            if (mFlingEndMethod != null) {
                try {
                    // If the list holds no fling runnable, invoke throws, and that is ignored like
                    // any other failure.
                    mFlingEndMethod.invoke(mFlingEndField.get(listView));
                } catch (Exception e) {
                    // Ignore failures.
                }
            }
        }
    }
}
