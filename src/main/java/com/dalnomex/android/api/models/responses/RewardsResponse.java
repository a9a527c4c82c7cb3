/*
 * Parses the rewards array and returns it from getItems, or null if the key is absent.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Reward;

import java.util.List;

public class RewardsResponse extends BaseResponse<Reward> {
	@Key
	private List<Reward> rewards;
	
	@Override
	public List<Reward> getItems() {
		return this.rewards;
	}
}
