/*
 * Holds one challenge statistic read from the challenge_statistic key.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.ChallengeStatistic;

public class ChallengeStatisticResponse extends BaseResponse<ChallengeStatistic> {

	@Key
	private ChallengeStatistic challenge_statistic;

	/**
	 * The empty form leaves the field for the parser to fill; the one-argument form wraps a
	 * statistic the caller already has.
	 */
	public ChallengeStatisticResponse(){}
	
	public ChallengeStatisticResponse(ChallengeStatistic _challengeStatistic){
		challenge_statistic = _challengeStatistic;
	}
	
	public ChallengeStatistic getChallengeStatistic() {
		return challenge_statistic;
	}
	
	public void setChallengeStatistic(ChallengeStatistic challengeStatistic) {
		challenge_statistic = challengeStatistic;
	}
}
