/*
 * Stand-in for the ActionBar-PullToRefresh library's ActionBarSherlock flavour of
 * PullToRefreshAttacher: the same per-Activity attacher as the library one (whose refresh bar sits
 * at the top of the content, right under the Sherlock/HoloEverywhere action bar), typed for
 * activities that use that action bar.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.app.Activity;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

    protected PullToRefreshAttacher(Activity activity) {
        super(activity);
    }

    public static PullToRefreshAttacher get(Activity activity) {
        uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher attacher = peek(activity);
        if (attacher instanceof PullToRefreshAttacher) {
            return (PullToRefreshAttacher) attacher;
        }
        return register(activity, new PullToRefreshAttacher(activity));
    }
}
