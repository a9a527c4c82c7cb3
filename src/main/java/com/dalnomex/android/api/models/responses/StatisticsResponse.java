/*
 * Parses one statistic object from the plural statistics key and returns it through getStatistic.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Statistic;

public class StatisticsResponse extends BaseResponse {

	@Key
	private Statistic statistics;
	
	public Statistic getStatistic() {
		return statistics;
	}
}
