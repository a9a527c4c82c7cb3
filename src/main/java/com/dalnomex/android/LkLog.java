/*
 * Logging entry points where only the four-argument error call does anything, forwarding to
 * LkEvents as a breadcrumb and an error.
 */
package com.dalnomex.android;

@SuppressWarnings("all")
public class LkLog {

	public static void i(String tag, String msg) {
	}

	public static void d(String tag, String msg) {
	}

	public static void e(String tag, String message) {
	}

	public static void e(String tag, String message, Throwable e) {
		LkEvents.log(tag, message, e, LkEvents.BREADCRUMB | LkEvents.ERROR);
	}
}
