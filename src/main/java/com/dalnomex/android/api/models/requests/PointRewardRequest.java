/*
 * Wraps a point reward under the point_reward JSON key, set only through the constructor.
 */
package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.PointReward;

public class PointRewardRequest {
	@Key
	private PointReward point_reward;

	public PointRewardRequest(PointReward pointReward) {
		point_reward = pointReward;
	}
}
