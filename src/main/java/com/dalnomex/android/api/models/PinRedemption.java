package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * A redeemed PIN, under the "pin_redemption" key. It is sent back whole with the user's decision
 * as its state.
 */
public class PinRedemption {
	@Key
	private String pin;
	@Key
	private String state;
	@Key
	private List<Grant> grants;

	public String getPin() {
		return pin;
	}
	public void setState(String state) {
		this.state = state;
	}
	public List<Grant> getGrants() {
		return grants;
	}

	/**
	 * Something the PIN grants. terms may be empty.
	 */
	public static class Grant {
		@Key
		private String title;
		@Key
		private String type;
		@Key
		private String terms;
		@Key
		private String image_url;

		public String getTitle() {
			return title;
		}
		public String getType() {
			return type;
		}
		public String getTerms() {
			return terms;
		}
		public String getImageUrl() {
			return image_url;
		}
	}
}
