/*
 * Parses the organizations array; getItems and getOrganizations return the same list object, so a
 * change made through one shows in the other.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Organization;

import java.util.List;

public class OrgsResponse extends BaseResponse<Organization> {

	@Key
	private List<Organization> organizations;
	
	@Override
	public List<Organization> getItems() {
		return organizations;
	}
	
	public List<Organization> getOrganizations() {
		return organizations;
	}

}
