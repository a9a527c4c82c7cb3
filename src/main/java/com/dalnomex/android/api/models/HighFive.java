package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

/**
 * One high five, an element of the "high_fives" list: the user who gave it.
 */
public class HighFive {
	@Key
	private User user;

	public User getUser() {
		return user;
	}
}
