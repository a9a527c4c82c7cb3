/*
 * Points the GCM broadcast receiver at the intent service that handles messages, by adding a fixed
 * relative class name to the app's package name.
 */
package com.dalnomex.android.notifications;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class LKGCMMessageReceiver extends GCMBroadcastReceiver {
    private static final String INTENT_SERVICE_CLASS_NAME = ".notifications.LKGCMIntentService";

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // For a package p, this returns p.notifications.LKGCMIntentService.
        return context.getPackageName() + INTENT_SERVICE_CLASS_NAME;
    }
}
