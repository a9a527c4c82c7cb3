/*
 * Stand-in for the GCM client library's GCMBaseIntentService: the push service is not rebuilt.
 * An IntentService that turns the GCM intents GCMBroadcastReceiver hands it into callbacks:
 * com.google.android.c2dm.intent.RECEIVE calls onMessage; com.google.android.c2dm.intent.REGISTRATION
 * calls onRegistered (extra "registration_id"), onUnregistered (extra "unregistered") or onError
 * (extra "error").
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatches each GCM intent by its action and extras to one of the subclass's four callbacks. An
 * intent with neither action, or a registration with none of the three extras, is dropped.
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = this;
        String action = intent.getAction();
        if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (registrationId != null) {
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (error != null) {
                // Every error id reaches onError here, with no retry. The GCM library instead
                // retries SERVICE_NOT_AVAILABLE with backoff and calls onRecoverableError.
                onError(context, error);
            }
        }
    }
}
