/*
 * Watches GCM registration broadcasts. When a registration id arrives without an error, it stores
 * "gcmFunctional" = "true" in Cache and sends the app's NOTIFICATION_DISABLE broadcast.
 */
package com.dalnomex.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnomex.android.LkLog;
import com.dalnomex.android.api.Cache;

public class LKGCMRegistrationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        LkLog.d("REG RECEIVER", "Reciever called. Action: " + action);
        
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            String registrationID = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            
            LkLog.d("REG RECEIVER", "RegID: " + registrationID + " Error: " + error);
            
            // A missing id, or a non-empty error, leaves the cache untouched and sends nothing.
            // This receiver only ever sets the flag and never clears it.
            if (registrationID != null) {
                if(error == null || error.isEmpty()) {
                    Cache.put(context, "gcmFunctional", "true");
                    broadcastNotificationDisable(context);
                    LkLog.d("NOTIF", "Registered Successfully!");
                } 
            }
        }

    }
    
    /**
     * Sends an implicit broadcast that carries only an action and no extras, so every receiver
     * registered for that action gets it.
     */
    private void broadcastNotificationDisable(Context context) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.dalnomex.android.NOTIFICATION_DISABLE");
        context.sendBroadcast(bcIntent);
    }
}
