package com.dalnomex.android.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;

import com.dalnomex.android.LkEvents;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ActivityFeedController;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.ActivityItem;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.ActivityItemsResponse;
import com.dalnomex.android.api.models.responses.UserResponse;

import java.util.List;

/**
 * Polls the signed-in user's unread count and dispatches a notification for each unread activity.
 * IntentService runs onHandleIntent on a worker thread.
 */
public class NotificationCheckService extends IntentService {
	public final static String INTENT_DATA_HOST = "notification";
	public final static String TARGET_POST = "post";
	public final static String TARGET_USER = "user";
	
	public NotificationCheckService() {
		super("lkNotificationService");		
	}
	public NotificationCheckService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Init our events tracking
		LkEvents.initActivity(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Two requests are chained. The user record supplies the unread count and the user id
		// passed to the dispatcher.
		ApiHttpManager.ResponseListener<UserResponse> meListener = new ApiHttpManager.ResponseListener<UserResponse>(this) {
			@Override
			public void onDataUpdate(ApiResponse<UserResponse> response) {
				// Make sure we have a payload
				if (response.getData() != null) {
					// Pull the user data
					final User userData = response.getData().getUser();
					
					// Get the NotificationManager
					NotificationManager notificationMgr = (NotificationManager) NotificationCheckService.this.getSystemService(NOTIFICATION_SERVICE);
					
					// Check the unread count and pull new activities if necessary
					if (userData.getUnreadActivitiesCount() > 0) {
						// Pull the latest activity item
						ApiHttpManager.ResponseListener<ActivityItemsResponse> afListener = new ApiHttpManager.ResponseListener<ActivityItemsResponse>(NotificationCheckService.this) {

							@Override
							public void onDataUpdate(ApiResponse<ActivityItemsResponse> afRes) {
								// Make sure we have data to work with
								if (afRes.getData() != null) {
									// Pull the activity
									List<ActivityItem> afItems = afRes.getData().getActivities();
									// Each item is dispatched on its own thread. Items that share
									// a tag share one notification slot, so only one of them stays
									// visible.
									for (ActivityItem activityItem : afItems) {
										LKNotificationDispatcher.dispatchNotification(NotificationCheckService.this, activityItem, userData.getId());
									}
								}								
							}

							@Override
							public void onNoResponse() {
							}
						};
						
						// Request the activities from the recent unread count to the most recent
						ActivityFeedController.requestAll(afListener, userData.getUnreadActivitiesCount(), 1, true, false, "full");
					}
					// No unread activity; clear our queue
					else {
						// With nothing unread, every notification from this app is removed,
						// including upload progress notifications.
						notificationMgr.cancelAll();
					}
				}
			}
		};
		
		// Finally, request the payload
		UserController.requestMe(meListener);
	}
}
