/*
 * Parses the challenges array and returns it from getItems, or null when the key is absent.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Challenge;

import java.util.List;

public class ChallengesResponse extends BaseResponse<Challenge> {
	@Key
	private List<Challenge> challenges;

	@Override
	public List<Challenge> getItems() {
		return this.challenges;
	}
}
