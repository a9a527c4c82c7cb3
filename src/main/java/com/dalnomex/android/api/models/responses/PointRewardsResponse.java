/*
 * Parses the point_rewards array, read through getPointRewards because this raw subclass does not
 * override getItems.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.PointReward;

import java.util.List;

public class PointRewardsResponse extends BaseResponse {

	@Key
	private List<PointReward> point_rewards;
	
	public List<PointReward> getPointRewards() {
		return this.point_rewards;
	}
}
