/*
 * Parses the activities array and exposes it through both the overridden getItems and
 * getActivities, which return the same list object.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.ActivityItem;

import java.util.List;

public class ActivityItemsResponse extends BaseResponse<ActivityItem> {

	@Key
	private List<ActivityItem> activities;
	
	@Override
	public List<ActivityItem> getItems() {
		return activities;
	}
	
	public List<ActivityItem> getActivities() {
		return activities;
	}

}
