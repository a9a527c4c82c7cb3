/*
 * Parses a single organization from the organization key; getItems is left to the base class.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Organization;

public class OrgResponse extends BaseResponse<Organization> {

	@Key
	private Organization organization;
	
	public Organization getOrganization() {
		return this.organization;
	}
	
}
