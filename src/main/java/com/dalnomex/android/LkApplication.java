package com.dalnomex.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.responses.UserResponse;

import org.holoeverywhere.app.Application;
import org.holoeverywhere.widget.Toast;

/**
 * The application: the app-wide context, the global API error listener, the unread activity
 * counter and whether the dashboard (LkActivity) is alive.
 */
public class LkApplication extends Application {

	/** Sent by the notification code with "delta" (add to the count) or "requestUpdate" (refetch it). */
	public static final String ACTION_NOTIFICATION_COUNT_UPDATE = "com.dalnomex.android.NOTIFICATION_COUNT_UPDATE";

	private static LkApplication sInstance;
	private static boolean sIsLKActivityRunning = false;

	private final UnreadDataCountTracker mActivityCountTracker = new UnreadDataCountTracker();
	private ApiHttpManager.GlobalErrorListener mGlobalErrorListener;

	/**
	 * Null until onCreate has run.
	 */
	public static LkApplication get() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		mGlobalErrorListener = createGlobalErrorListener();

		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onNotificationCountUpdate(intent);
			}
		}, new IntentFilter(ACTION_NOTIFICATION_COUNT_UPDATE));
	}

	public static boolean isLKActivityRunning() {
		return sIsLKActivityRunning;
	}

	public static void setIsLKActivityRunning(boolean running) {
		sIsLKActivityRunning = running;
	}

	public ApiHttpManager.GlobalErrorListener getGEL() {
		return mGlobalErrorListener;
	}

	public UnreadDataCountTracker getActivityCountTracker() {
		return mActivityCountTracker;
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * No connection: tell the user. Rejected access token: sign out to the tutorial, which then
	 * says the session has expired.
	 */
	private ApiHttpManager.GlobalErrorListener createGlobalErrorListener() {
		return new ApiHttpManager.GlobalErrorListener() {
			@Override
			public void onNoNetworkConnectionError(Context context) {
				LkEvents.log("LKApplication", "No network connection.", LkEvents.BREADCRUMB);
				Toast.makeText(context != null ? context : LkApplication.this, getString(R.string.generic_no_internet), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onUnauthorizedAccessToken() {
				LkEvents.log("LKApplication", "Unauthorized access token. Logging out.", LkEvents.BREADCRUMB);
				CurrentUser.logout(null, true);
			}
		};
	}

	/**
	 * A "delta" extra is added to the current count; a "requestUpdate" extra fetches the count
	 * from the server for the signed-in user.
	 */
	private void onNotificationCountUpdate(Intent intent) {
		if (intent.hasExtra("delta")) {
			Integer count = mActivityCountTracker.getCount();
			mActivityCountTracker.setCount((count != null ? count : 0) + intent.getIntExtra("delta", 0));
		} else if (intent.hasExtra("requestUpdate") && CurrentUser.get(false) != null) {
			UserController.requestMe(new ApiHttpManager.ResponseListener<UserResponse>(this) {
				@Override
				public void onDataUpdate(ApiResponse<UserResponse> res) {
					if (res.isSuccessful() && res.getData().getUser() != null && res.getData().getUser().getUnreadActivitiesCount() != null) {
						mActivityCountTracker.setCount(res.getData().getUser().getUnreadActivitiesCount());
					}
				}
			});
		}
	}

	/**
	 * The number of unread activity items. Every setCount notifies the observers with the count,
	 * even when it is unchanged, so a new observer can be brought up to date by setting the
	 * current value again.
	 */
	public static class UnreadDataCountTracker extends LkObservable {
		private Integer mCount;

		public Integer getCount() {
			return mCount;
		}

		public void setCount(Integer count) {
			mCount = count;
			setChanged();
			notifyObservers(count);
		}
	}
}
