/*
 * Parses a single challenge from the challenge key; getItems is not overridden here.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Challenge;

public class ChallengeResponse extends BaseResponse<Challenge> {
	@Key
	private Challenge challenge;
	
	public Challenge getChallenge() {
		return this.challenge;
	}
}
