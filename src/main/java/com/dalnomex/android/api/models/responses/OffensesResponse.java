/*
 * Parses the offenses array and returns it from getItems, or null when it is absent.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Offense;

import java.util.List;

public class OffensesResponse extends BaseResponse<Offense> {

	@Key
	private List<Offense> offenses;
	
	@Override
	public List<Offense> getItems() {
		return offenses;
	}

}
