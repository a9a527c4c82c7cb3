/*
 * Parses one offense from the offense key; getItems is not overridden.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Offense;

public class OffenseResponse extends BaseResponse<Offense> {

	@Key
	private Offense offense;
	
	public Offense getOffense() {
		return offense;
	}
}
