/*
 * Parses one badge from the badge key; getItems is not overridden.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Badge;

public class BadgeResponse extends BaseResponse<Badge> {
	@Key
	private Badge badge;
	
	public Badge getBadge() {
		return badge;
	}
}
