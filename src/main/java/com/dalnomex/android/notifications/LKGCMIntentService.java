/*
 * Receives GCM callbacks for the app. Registration, unregistration and errors are only logged. A
 * pushed message is turned into a notification through LKNotificationDispatcher, but only when it
 * carries an activity id and a current user id is cached.
 */
package com.dalnomex.android.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.api.Cache;

public class LKGCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onError(Context context, String errorId) {
        LkLog.e("NOTIF", "Registration Error!");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        LkLog.i("NOTIF", "Registered Successfully!");
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        LkLog.i("NOTIF", "Unregistered Successfully!");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        if(data != null) {
            String activityID = data.getString("a_id");
            Cache.CacheItem currentUserID = Cache.get(context, "CurrentUserID");
            // A message without "a_id", or one that arrives while no user id is cached, is dropped
            // without notice.
            if(currentUserID != null && activityID != null) {
                // The cached value must be a decimal integer string, or parseInt throws
                // NumberFormatException.
                int currentUserIDInteger = Integer.parseInt(currentUserID.getValue());
                LKNotificationDispatcher.dispatchNotification(context, activityID, currentUserIDInteger);
            }
        }
    }
}
