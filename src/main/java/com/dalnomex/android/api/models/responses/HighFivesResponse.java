/*
 * Parses the high_fives array, reached through getHighFives because getItems is not overridden.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.HighFive;

import java.util.List;

public class HighFivesResponse extends BaseResponse {

	@Key
	private List<HighFive> high_fives;
	
	public List<HighFive> getHighFives() {
		return this.high_fives;
	}
}
