/*
 * Wraps a challenge under the challenge JSON key, so the body has the form {"challenge": {...}}.
 */
package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.ChallengeBase;

public class CreateChallengeRequest {
	@Key
	private ChallengeBase challenge;

	public CreateChallengeRequest(ChallengeBase challenge) {
		this.challenge = challenge;
	}
}
