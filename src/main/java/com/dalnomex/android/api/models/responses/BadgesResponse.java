/*
 * Parses the badges array and returns it from getItems; the result is null if the key is absent.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Badge;

import java.util.List;

public class BadgesResponse extends BaseResponse<Badge> {

	@Key
	private List<Badge> badges;
	
	@Override
	public List<Badge> getItems() {
		return badges;
	}
}
