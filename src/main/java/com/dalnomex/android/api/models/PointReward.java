package com.dalnomex.android.api.models;

import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/**
 * Points given to a post: the amount and, when read back, the user who gave them.
 */
public class PointReward {
	/** Boxed so a JSON null does not fail the parse, and an unset amount is not sent. */
	@Key
	private Integer amount;
	@Key
	private User user;

	public PointReward() {
	}

	/**
	 * 0 when the amount is missing or null.
	 */
	public int getAmount() {
		return amount != null && !Data.isNull(amount) ? amount : 0;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	/**
	 * The user, carrying this reward's amount for the lists that show it beside the name.
	 */
	public User getUser() {
		if (user != null) user.setRewardAmount(getAmount());
		return user;
	}
}
