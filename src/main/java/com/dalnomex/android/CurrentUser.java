/*
 * Keeps the signed-in user in a static field that is backed by a persisted cache entry. get()
 * restores the user from that entry when the field is empty. set() is the single place that syncs
 * the user with UserManager, rewrites the cache, updates the activity count and, for a new user,
 * sets up push and analytics; setting null tears those down again. request() fetches the user and
 * then its preferences in two chained calls and reports through UserRequestListener, while
 * refresh() and refreshIfStale() merge a fresh copy into the existing object. logout() clears all
 * data, closes session screens and opens the tutorial.
 */
package com.dalnomex.android;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.Cache;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.datamanagers.PostManager;
import com.dalnomex.android.datamanagers.TeamManager;
import com.dalnomex.android.datamanagers.UserManager;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.Date;

import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Always cached, updated on manual refresh or changes.
 */
public class CurrentUser {
    /**
     * In-memory user; null means either not yet restored from the cache or signed out, and get()
     * decides which by reading the cache.
     */
    private static User mCurrentUser = null;
    /**
     * Epoch milliseconds of the last non-null set() or successful refresh, 0 before that. A
     * restore from the cache goes through set() and resets this to now, so a restored user looks
     * fresh to the 15-minute check.
     */
    private static long mCurrentUserLastRefreshed = 0;

    private CurrentUser() { } // can't instantiate

    /**
     * Called by request() with true only when both the user and its preferences were loaded.
     */
    public static interface UserRequestListener {
        void onRequestComplete(boolean success);
    }

    /**
     * Get the current user, loading it from the cache if needed.
     * @param abortOnNull if true and no user is available, signal an unauthorized access token
     * @return the current user or null
     */
    public static User get(boolean abortOnNull){
        // Lazy restore: the cache is read only while the field is empty, so later calls return the
        // same in-memory object.
        if (mCurrentUser == null){
            // try to get user from cache
            Cache.CacheItem currentUser = Cache.get(LkApplication.get(), "CurrentUser");
            // A blank or whitespace-only cached value counts as missing. The restore passes
            // newUser true, so the push alias and analytics setup run again after every process
            // start.
            if (currentUser != null && currentUser.getValue() != null && currentUser.getValue().trim().length() > 0){
                set(User.fromJson(currentUser.getValue()), true);
                LkEvents.log("LKApplication", "Getting current user from cached JSON", LkEvents.BREADCRUMB);
            }
        }

        // The unauthorized handler is only notified; null is still returned, so callers passing
        // true must still handle null.
        if (mCurrentUser == null && abortOnNull){
            LkEvents.log("LKApplication", "Getting current user, but user is null and uncached.", LkEvents.BREADCRUMB);
            LkApplication.get().getGEL().onUnauthorizedAccessToken();
        }

        return mCurrentUser;
    }

    /**
     * newUser chooses whether the push and analytics setup runs; update() passes false to skip it.
     */
    public static void set(User user, boolean newUser){
        mCurrentUser = user;

        if (mCurrentUser != null){
            mCurrentUserLastRefreshed = new Date().getTime();
            // The field then holds whatever syncUser returns, which is not necessarily the object
            // that was passed in.
            mCurrentUser = UserManager.syncUser(mCurrentUser);

            // set current user
            Cache.put(LkApplication.get(), "CurrentUser", mCurrentUser.toJson());
            // The ID is cached as its own string key next to the full JSON.
            Cache.put(LkApplication.get(), "CurrentUserID", mCurrentUser.getId().toString());

            // update the activity count
            LkApplication.get().getActivityCountTracker().setCount(mCurrentUser.getUnreadActivitiesCount());

            if (newUser){
                // Push is only touched once the push library reports it is flying; otherwise the
                // alias is left alone.
                if (UAirship.shared().isFlying()){
                    PushManager.enablePush();
                    PushManager.shared().setAlias(mCurrentUser.getId().toString());
                }

                // Analytics errors are swallowed so they can never stop set() after the cache has
                // already been written.
                try {
                    int age = mCurrentUser.getAge();
                    LkLog.d("FLURRY AGE", Integer.toString(age));
                    // An age of 0 or less is treated as unknown and is not sent.
                    if (age > 0)
                        FlurryAgent.setAge(age);

                    // A gender of "male" in any case maps to 1; any other non-null value maps to
                    // 0.
                    if(mCurrentUser.getGender() != null)
                        FlurryAgent.setGender(mCurrentUser.getGender().equalsIgnoreCase("male") ? (byte) 1 : (byte) 0);

                    JSONObject params = new JSONObject();
                    try {
                        params.put("user_id", mCurrentUser.getId());
                        params.put("user_fullname", mCurrentUser.getFullName());
                    } catch (JSONException jex) {
                    }
                } catch (Exception ex) {
                }
            }
        }
        else {
            // delete the cached current user
            LkEvents.log("CurrentUser", "Setting current user to null.", LkEvents.BREADCRUMB);
            // Both cache keys written by the non-null branch are removed, and all shown
            // notifications are cancelled.
            Cache.delete(LkApplication.get(), "CurrentUser");
            Cache.delete(LkApplication.get(), "CurrentUserID");
            LkApplication.get().getNotificationManager().cancelAll();

            // clear the push alias
            if (UAirship.shared().isFlying())
                PushManager.shared().setAlias(null);
        }
    }

    /**
     * Rewrites the cache, the sync and the activity count without redoing the push and analytics
     * setup.
     */
    public static void update(User currentUser) {
        set(currentUser, false);
    }

    /**
     * Refreshes the current user if the cache is stale.
     * Use CurrentUser.refresh() to force a refresh
     */
    public static boolean refreshIfStale(){
        boolean refreshCalled = false;

        // make sure current user is set
        User user = get(false);
        // With no user at all, the global unauthorized handler runs and false is returned without
        // any request.
        if (user == null)
            LkApplication.get().getGEL().onUnauthorizedAccessToken();
        else if (ApiHttpManager.isConnectionAvailable()) {
            // 15 minute threshold
            long thresholdDate = new Date().getTime() - (15 * 60 * 1000);
            // Example: with now at 1,000,000 ms the threshold is 100,000; a refresh at 40,000
            // triggers a refresh, while one at 500,000 triggers only if the user is flagged stale.
            // get(true) cannot be null here because the user was just found.
            if (mCurrentUserLastRefreshed < thresholdDate || get(true).isStale()) {
                refresh();
                refreshCalled = true;
            }
        }

        // True only means a request was sent; the merge itself happens later in the listener.
        return refreshCalled;
    }

    public static void refresh(){
        // Asynchronous; the result is merged by getCurrentUserListener().
        UserController.requestMe(getCurrentUserListener());
    }

    /**
     * @return a response listener that merges the fetched user into the current user
     */
    private static ApiHttpManager.ResponseListener<UserResponse> getCurrentUserListener(){
        return new ApiHttpManager.ResponseListener<UserResponse>(LkApplication.get()){

            @Override
            public void onDataUpdate(ApiResponse<UserResponse> res) {
                // On failure, or if there is no longer a current user, only a toast is shown and
                // the existing user is kept.
                if (!res.isSuccessful() || res.getData() == null || res.getData().getUser() == null || CurrentUser.get(false) == null){
                    Toast.makeText(LkApplication.get(), LkApplication.get().getString(R.string.lkapplication_error_retrieving_user), Toast.LENGTH_LONG).show();
                }
                else {
                    // The fetched data is merged into the existing instance rather than passed to
                    // set(), so the cache entry is not rewritten here.
                    mCurrentUser.merge(res.getData().getUser());
                    mCurrentUser.setStale(false);
                    mCurrentUserLastRefreshed = new Date().getTime();
                }
            }

            @Override
            public void onNoResponse() {}
        };
    }

    /**
     * Sets the current user and global preferences.
     */
    public static void request(UserRequestListener userListener) {
        // Defaults to letting unauthorized responses reach the global handler.
        request(userListener, true);
    }

    /**
     * Sets the current user and global preferences.
     */
    public static void request(final UserRequestListener userListener, final boolean useGlobalUnauthError) {
        LkEvents.log("CurrentUser", "Requesting current user.", LkEvents.BREADCRUMB);

        // First step: fetch the user; only on success is the preferences request issued from
        // inside this callback.
        ApiHttpManager.ResponseListener<UserResponse> userListener2 = new ApiHttpManager.ResponseListener<UserResponse>(LkApplication.get()) {
            @Override
            public void onDataUpdate(ApiResponse<UserResponse> res) {

                // get user preferences
                ApiHttpManager.ResponseListener<UserResponse> prefsListener = new ApiHttpManager.ResponseListener<UserResponse>(LkApplication.get()) {
                    @Override
                    public void onDataUpdate(ApiResponse<UserResponse> res) {
                        try {
                            // Any missing piece, or the current user having been cleared in
                            // between, reports false.
                            if (!(res.getData() == null || res.getData().getUser() == null
                                    || res.getData().getUser().getPreferences() == null || CurrentUser.get(false) == null)){

                                // set() runs a second time so the cached JSON includes the
                                // preferences; this repeats the new-user side effects.
                                mCurrentUser.setPreferences(res.getData().getUser().getPreferences());
                                set(mCurrentUser, true);
                                userListener.onRequestComplete(true);
                            }
                            else {
                                LkLog.e("Request Current User", "Unable to set current user's preferences. Aborting.");
                                userListener.onRequestComplete(false);
                            }
                        }
                        catch (Exception ex){
                            LkLog.e("Request Current User", "Error: " + ex.getMessage(), ex);
                            userListener.onRequestComplete(false);
                        }
                    }

                    @Override
                    public void onNoResponse(){
                        userListener.onRequestComplete(false);
                    }
                };

                try {
                    // The user becomes current before its preferences arrive, so a later
                    // preferences failure still leaves it set and cached.
                    if (res.isSuccessful() && res.getData() != null && res.getData().getUser() != null){
                        set(res.getData().getUser(), true);
                        // The same unauthorized-error setting is passed on to the second request.
                        prefsListener.setGlobalUnauthErrorUsage(useGlobalUnauthError);
                        UserController.requestPrefs(prefsListener);
                    }
                    else {
                        if (!res.isSuccessful())
                            LkLog.d("Request Current User", "Exception while getting current user: " + res.getEx().getMessage());
                        else if (res.getData() != null && res.getData().getError() != null)
                            LkLog.e("Request Current User", "Error while getting current user: " + res.getData().getError().getMessage(), res.getEx());

                        // Each failure branch reports false directly, because no preferences
                        // request was made.
                        userListener.onRequestComplete(false);
                    }
                }
                catch (Exception ex){
                    userListener.onRequestComplete(false);
                }
            }

            @Override
            public void onNoResponse(){
                userListener.onRequestComplete(false);
            }
        };
        userListener2.setGlobalUnauthErrorUsage(useGlobalUnauthError);
        UserController.requestMe(userListener2);
    }

    /**
     * Order: the whole cache is wiped, then the access token is dropped, then set(null) cancels
     * notifications and the push alias, and last the in-memory managers are emptied.
     */
    public static void deleteData() {
        LkEvents.log("LKApplication", "Deleting all user objects and cache.", LkEvents.BREADCRUMB);

        // remove all cache
        Cache.deleteAll(LkApplication.get());

        // logout
        ApiHttpManager.setAccessToken(null);
        CurrentUser.set(null, true);
        PostManager.clearPosts();
        UserManager.clearUsers();
        TeamManager.clearTeams();
    }


    public static void logout(android.app.Activity activity, boolean showLogoutError) {
        LkEvents.log("LKActivity", "Logging out and taking all the data with me!", LkEvents.BREADCRUMB);
        // Data is cleared before the session screens close and the tutorial starts, so nothing
        // that opens afterwards can read the old user.
        CurrentUser.deleteData();
        // closes every screen of the session that listens for it (the base Activity's receiver)
        LkApplication.get().sendBroadcast(new Intent("com.dalnomex.android.FINISH_SESSION"));

        // start web tutorial
        Intent i = TutorialActivity.getStartIntent(activity != null ? activity : LkApplication.get(), showLogoutError);
        // kill previous activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is needed because the intent is started from the application context below, not
        // from the activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The caller is finished before the tutorial starts; with no activity, only the
        // application context is used.
        if (activity != null)
            activity.finish();
        LkApplication.get().startActivity(i);
        // The transition override must come right after startActivity to apply to this switch.
        if (activity != null)
            activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
