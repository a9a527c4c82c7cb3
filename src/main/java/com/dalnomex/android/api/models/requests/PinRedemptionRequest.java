/*
 * Wraps a pin redemption under the pin_redemption JSON key; the value is set only through the
 * constructor.
 */
package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.PinRedemption;

public class PinRedemptionRequest {
	@Key
	private PinRedemption pin_redemption;
	
	public PinRedemptionRequest(PinRedemption pinRedemption) {
		this.pin_redemption = pinRedemption;
	}
}
