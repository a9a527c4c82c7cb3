/*
 * Keeps the local polling fallback for notifications on or off. A check broadcast (from the
 * repeating alarm) or the boot-completed broadcast schedules the alarm and starts
 * NotificationCheckService, but only when the cache has an "AccessToken" entry and no
 * "gcmFunctional" entry. The disable action cancels the alarm. The alarm re-sends the check action
 * to this same receiver, so each firing re-checks the cache conditions before polling again.
 */
package com.dalnomex.android.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalnomex.android.LkEvents;
import com.dalnomex.android.api.Cache;

public class NotificationCheckReceiver extends BroadcastReceiver {
	public final static String ACTION_NOTIFICATION_CHECK = "com.dalnomex.android.NOTIFICATION_CHECK";
	public final static String ACTION_NOTIFICATION_DISABLE = "com.dalnomex.android.NOTIFICATION_DISABLE";
	private final static String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		Log.v("NOTIF", "Received a CheckReceiver Request: Action - " + intent.getAction());
		
		if ( intent.getAction().equals(ACTION_NOTIFICATION_CHECK) || intent.getAction().equals(BOOT_COMPLETED)) {
			Log.v ("NOTIF", "Attempting to enable local notification service.");
			// Both cache conditions must hold: a missing "AccessToken" or any stored
			// "gcmFunctional" value leaves the alarm unscheduled and the service unstarted.
			if ((Cache.get(context, "gcmFunctional") == null) && (Cache.get(context, "AccessToken") != null)) {
				Log.v ("NOTIF", "Successfully enabled local notification service.");
				LkEvents.log("NotificationCheckReceiver", "Enabling local notification service.", LkEvents.BREADCRUMB);
				setAlarm(context);
				context.startService(new Intent(context, NotificationCheckService.class));
			}
			else {
				Log.v ("NOTIF", "Did not meet criteria to enable local notification service.");
			}
		}
		else if (intent.getAction().equals(ACTION_NOTIFICATION_DISABLE)) {
			Log.v ("NOTIF", "Successfully disabled local notification service.");
			LkEvents.log("NotificationCheckReceiver", "Disabling local notification service.", LkEvents.BREADCRUMB);
			cancelAlarm(context);			
		}
	}
	
	public void setAlarm(Context context) {
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, NotificationCheckReceiver.class);
	    i.setAction(ACTION_NOTIFICATION_CHECK);
	    // Component, action and request code 0 here must stay identical to cancelAlarm, so that
	    // both calls resolve to the same PendingIntent.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	    // setting for every 15 minutes
	    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
	  }
	  
	  public void cancelAlarm(Context context) {
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, NotificationCheckReceiver.class);
	    i.setAction(ACTION_NOTIFICATION_CHECK);
	    // The PendingIntent has to match the one built in setAlarm or the cancel call would not
	    // find the scheduled alarm.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	    am.cancel(pi);
	  }
}
