/*
 * Parses a single activity item from the activity key; unlike the list responses, it does not
 * override getItems.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.ActivityItem;

public class ActivityItemResponse extends BaseResponse<ActivityItem> {
	@Key
	private ActivityItem activity;
	
	public ActivityItem getActivity() {
		return activity;
	}
	public void setActivity(ActivityItem content) {
		this.activity = content;
	}
}
