/*
 * Parses one reward from the reward key, with a setter so callers can replace it after parsing.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Reward;

public class RewardResponse extends BaseResponse<Reward> {
	@Key
	private Reward reward;
	
	public Reward getReward() {
		return reward;
	}
	public void setReward(Reward reward) {
		this.reward = reward;
	}
}
