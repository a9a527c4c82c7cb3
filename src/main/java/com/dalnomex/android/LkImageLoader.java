package com.dalnomex.android;

import com.dalnomex.android.lazylist.ImageLoader;

/**
 * The app-wide image loader: one ImageLoader built with the application context, so all screens
 * share its memory cache, file cache and thread pool.
 */
public class LkImageLoader extends ImageLoader {

	private static LkImageLoader sInstance;

	private LkImageLoader() {
		super(LkApplication.get());
	}

	public static synchronized LkImageLoader get() {
		if (sInstance == null) {
			sInstance = new LkImageLoader();
		}
		return sInstance;
	}

	/**
	 * Drops the bitmaps kept in memory under one cache set, e.g. a screen's images when it closes.
	 */
	public void clearMemoryCacheSet(String cacheSetId) {
		getMemoryCache().clear(cacheSetId);
	}
}
