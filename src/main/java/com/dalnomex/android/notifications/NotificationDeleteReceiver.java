/*
 * Handles dismissal of a dispatched notification: LKNotificationDispatcher attaches this action
 * and an "activityID" extra as the delete intent. The activity is then marked read and the unread
 * counter is asked to update.
 */
package com.dalnomex.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnomex.android.api.controllers.ActivityFeedController;

public class NotificationDeleteReceiver extends BroadcastReceiver {
	public final static String ACTION_NOTIFICATION_DELETE = "com.dalnomex.android.NOTIFICATION_DELETE";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String activityID = intent.getStringExtra("activityID");
		// Without an ID nothing is marked and no count broadcast is sent.
		if (activityID != null) {
			ActivityFeedController.markItemAsRead(null, activityID);
			
			// Downgrade the unread list count
			Intent notifCntRefresh = new Intent().setAction("com.dalnomex.android.NOTIFICATION_COUNT_UPDATE").putExtra("requestUpdate", -1);
			context.sendBroadcast(notifCntRefresh);
		}
	}
}
