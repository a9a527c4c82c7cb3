package com.dalnomex.android;

import android.util.DisplayMetrics;

/**
 * Converts between dips and pixels and reports the screen size, from the application's display
 * metrics. The metrics are read on every call, so a rotation is seen at once.
 */
public class DimHelper {

	private static DimHelper sInstance;

	private DimHelper() { }

	public static DimHelper get() {
		if (sInstance == null) {
			sInstance = new DimHelper();
		}
		return sInstance;
	}

	private DisplayMetrics getDisplayMetrics() {
		return LkApplication.get().getResources().getDisplayMetrics();
	}

	/**
	 * Rounded to the nearest pixel: 10 dp at density 1.5 gives 15 px.
	 */
	public int convertDPToPixels(int dp) {
		return (int) (dp * getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Rounded to the nearest dip: 15 px at density 1.5 gives 10 dp.
	 */
	public int convertPixelsToDP(int px) {
		return (int) (px / getDisplayMetrics().density + 0.5f);
	}

	public int getScreenWidthPixels() {
		return getDisplayMetrics().widthPixels;
	}

	public int getScreenHeightPixels() {
		return getDisplayMetrics().heightPixels;
	}

	public int getScreenWidthDP() {
		DisplayMetrics dm = getDisplayMetrics();
		return (int) (dm.widthPixels / dm.density);
	}

	public int getScreenHeightDP() {
		DisplayMetrics dm = getDisplayMetrics();
		return (int) (dm.heightPixels / dm.density);
	}

	/**
	 * The longer side of the screen in dips, whatever the orientation.
	 */
	public int getMaxDimensionDP() {
		return Math.max(getScreenWidthDP(), getScreenHeightDP());
	}
}
