/*
 * Parses statistics from the basic_challenge_statistics key and returns them from getItems.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.ChallengeStatistic;

import java.util.List;

public class ChallengeStatisticsResponse extends BaseResponse<ChallengeStatistic> {

	/**
	 * Package-private, unlike the other fields here, so classes in this package can reach the list
	 * directly.
	 */
	@Key
	List<ChallengeStatistic> basic_challenge_statistics;
	
	@Override
	public List<ChallengeStatistic> getItems() {
		return basic_challenge_statistics;
	}
}
