/*
 * Parses a pin redemption and exposes its grants as the items of the response.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.PinRedemption;

import java.util.List;

public class PinRedemptionResponse extends BaseResponse<PinRedemption.Grant> {

	@Key
	private PinRedemption pin_redemption;
	
	/**
	 * Returns null, not an empty list, when the pin_redemption key is missing; otherwise it
	 * returns whatever getGrants gives.
	 */
	@Override
	public List<PinRedemption.Grant> getItems(){
		return pin_redemption != null ? pin_redemption.getGrants() : null;
	}
	
	public PinRedemption getPinRedemption(){
		return this.pin_redemption;
	}
}
