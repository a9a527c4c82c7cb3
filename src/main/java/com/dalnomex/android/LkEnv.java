package com.dalnomex.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The environment of this build: the API root, the OAuth client of the app, the Facebook, Twitter
 * and analytics keys, and the developer-mode flag.
 *
 * The API root comes from the Java system property "dalnomex.api.root", else the environment
 * variable DALNOMEX_API_ROOT, else "http://localhost:8765/"; a "/" is added when it lacks one.
 * Developer mode is kept in the app's shared preferences, so it survives restarts. get() reads
 * both again on every call and builds a new environment when either has changed.
 */
public class LkEnv {

	private static final String DEFAULT_API_ROOT = "http://localhost:8765/";
	private static final String API_ROOT_PROPERTY = "dalnomex.api.root";
	private static final String API_ROOT_ENV = "DALNOMEX_API_ROOT";

	/** The app's preferences file, the one FeedFragment also uses. */
	private static final String PREFS_NAME = "com.dalnomex.android";
	private static final String PREF_DEV_MODE = "com.dalnomex.android.devmode";

	private static LkEnv sEnv;

	public final String API_ROOT;
	public final String CLIENT_ID = "dalnomex-android";
	public final String CLIENT_SECRET = "dalnomex-android-secret";
	public final String FLURRY_API_KEY = "dalnomex-android";
	public final String FACEBOOK_APP_ID = "dalnomex-android";
	public final String[] FACEBOOK_PERMISSIONS = new String[] { "email" };
	public final String FACEBOOK_ASSERTION_TYPE = "facebook";
	/** Also the redirect_uri of the Twitter token exchange. */
	public final String FACEBOOK_REDIRECT_URI = "dalnomex-android://oauth/callback";
	public final String TWITTER_ASSERTION_TYPE = "twitter";
	public final String TWITTER_CONSUMER_KEY = "dalnomex-android";
	public final String TWITTER_CONSUMER_SECRET = "dalnomex-android-secret";
	/**
	 * Where Twitter's authorize page sends the browser back, under the API root; the Twitter web
	 * view closes when a page's URL contains it.
	 */
	public final String TWITTER_CALLBACK_URL;

	private final boolean mDevMode;

	private LkEnv(String apiRoot, boolean devMode) {
		API_ROOT = apiRoot;
		TWITTER_CALLBACK_URL = apiRoot + "twitter/callback";
		mDevMode = devMode;
	}

	public static synchronized LkEnv get() {
		String apiRoot = readApiRoot();
		boolean devMode = readDevMode();
		if (sEnv == null || sEnv.mDevMode != devMode || !sEnv.API_ROOT.equals(apiRoot)) {
			sEnv = new LkEnv(apiRoot, devMode);
		}
		return sEnv;
	}

	public boolean isDevMode() {
		return mDevMode;
	}

	/**
	 * Stores the flag; the next get() returns an environment with it.
	 */
	public void setDevMode(boolean devMode) {
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			prefs.edit().putBoolean(PREF_DEV_MODE, devMode).commit();
			LkEvents.log("LkEnv", "Dev mode " + (devMode ? "enabled." : "disabled."), LkEvents.BREADCRUMB);
		}
	}

	private static String readApiRoot() {
		String apiRoot = System.getProperty(API_ROOT_PROPERTY);
		if (apiRoot == null || apiRoot.trim().length() == 0) {
			apiRoot = System.getenv(API_ROOT_ENV);
		}
		if (apiRoot == null || apiRoot.trim().length() == 0) {
			apiRoot = DEFAULT_API_ROOT;
		}
		apiRoot = apiRoot.trim();
		return apiRoot.endsWith("/") ? apiRoot : apiRoot + "/";
	}

	/**
	 * False while the application is not created yet.
	 */
	private static boolean readDevMode() {
		SharedPreferences prefs = getPreferences();
		return prefs != null && prefs.getBoolean(PREF_DEV_MODE, false);
	}

	private static SharedPreferences getPreferences() {
		LkApplication app = LkApplication.get();
		return app == null ? null : app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
