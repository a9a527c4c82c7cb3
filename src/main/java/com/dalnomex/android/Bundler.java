/*
 * Builds Android Bundles by chaining put calls; bundle() hands back the Bundler's own Bundle, so
 * later puts still change it.
 */
package com.dalnomex.android;

import android.os.Bundle;

public class Bundler {
	// Member fields
	private Bundle mBundle = new Bundle();

	// Static methods
	public static Bundle getBundle(String key, String value) {
		// Each static helper makes a new Bundler holding one entry.
		return getInstance().put(key, value).bundle();
	}

	public static Bundle getBundle(String key, int value) {
		return getInstance().put(key, value).bundle();
	}

	public static Bundle getBundle(String key, boolean value) {
		return getInstance().put(key, value).bundle();
	}

	public static Bundler getInstance() {
		return new Bundler();
	}

	// Public methods
	public Bundler put(String key, String value) {
		mBundle.putString(key, value);
		return this;
	}

	public Bundler put(String key, int value) {
		mBundle.putInt(key, value);
		return this;
	}

	public Bundler put(String key, boolean value) {
		mBundle.putBoolean(key, value);
		return this;
	}

	public Bundle bundle() {
		return mBundle;
	}
}
