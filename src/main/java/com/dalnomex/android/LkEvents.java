package com.dalnomex.android;

import android.content.Context;

import com.dalnomex.android.api.Cache;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Logging facade for breadcrumbs, user-action events and errors. The last argument of every
 * log() is a bit mask of where the entry goes:
 * 1 (BREADCRUMB) the breadcrumb trail, the last MAX_BREADCRUMBS entries, kept in the cache under
 *   "Breadcrumbs" so it survives a crash;
 * 2 and 4 (EVENT, EVENT_DETAIL) the user-action event log;
 * 8 (ERROR) the error log, which also carries the breadcrumb trail.
 * Everything is written through LkLog. A failure here never reaches the caller.
 */
public class LkEvents {
	public static final int BREADCRUMB = 1;
	public static final int EVENT = 2;
	public static final int EVENT_DETAIL = 4;
	public static final int ERROR = 8;

	private static final String TAG = "LkEvents";
	private static final String BREADCRUMBS_KEY = "Breadcrumbs";
	private static final int MAX_BREADCRUMBS = 50;

	private static final Deque<String> sBreadcrumbs = new ArrayDeque<String>();
	/**
	 * Set while this thread is writing an entry. A cache failure while storing the trail logs an
	 * error through LkLog.e, which comes back here; that entry is then dropped instead of
	 * recursing.
	 */
	private static final ThreadLocal<Boolean> sWriting = new ThreadLocal<Boolean>();
	private static boolean sBreadcrumbsLoaded = false;
	private static Context sContext;

	private LkEvents() { } // can't instantiate

	/**
	 * Called when an activity or service is created: remembers the application context and
	 * reloads the breadcrumb trail a previous run left in the cache.
	 */
	public static void initActivity(Context ctx) {
		if (ctx == null)
			return;
		sContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		try {
			loadBreadcrumbs();
		} catch (Exception ex) {
		}
		log(TAG, "Init " + ctx.getClass().getSimpleName(), BREADCRUMB);
	}

	/**
	 * Records the heap use at the time an activity resumes as a breadcrumb.
	 */
	public static void takeMemorySnapshot(android.app.Activity activity) {
		Runtime rt = Runtime.getRuntime();
		long usedKb = (rt.totalMemory() - rt.freeMemory()) / 1024;
		long maxKb = rt.maxMemory() / 1024;
		log("Memory", String.format("%s: %dKB used of %dKB", activity != null ? activity.getClass().getSimpleName() : "-", usedKb, maxKb), BREADCRUMB);
	}

	/**
	 * Sends a message to the error log together with the current breadcrumb trail.
	 */
	public static void sendMessage(String message) {
		LkLog.e(TAG, message + "\n" + getBreadcrumbTrail());
	}

	public static void log(String event, int flags) {
		write(event, null, null, flags);
	}

	public static void log(String tag, String message, int flags) {
		write(tag, message, null, flags);
	}

	public static void log(String event, Map<String, String> params, int flags) {
		write(event, formatParams(params), null, flags);
	}

	public static void log(String tag, String message, Throwable t, int flags) {
		write(tag, message, t, flags);
	}

	public static void log(String event, String action, Map<String, String> params, int flags) {
		String paramText = formatParams(params);
		write(event, paramText == null ? action : action + " " + paramText, null, flags);
	}

	/**
	 * value is a number that goes with the event, e.g. the amount of points given.
	 */
	public static void log(String event, Map<String, String> params, int value, int flags) {
		String paramText = formatParams(params);
		write(event, (paramText == null ? "" : paramText + " ") + "value=" + value, null, flags);
	}

	private static void write(String tag, String message, Throwable t, int flags) {
		if (sWriting.get() != null)
			return;
		sWriting.set(Boolean.TRUE);
		try {
			String text = message == null ? tag : tag + ": " + message;

			if ((flags & BREADCRUMB) != 0) {
				addBreadcrumb(text);
				LkLog.d(tag, message == null ? tag : message);
			}
			if ((flags & (EVENT | EVENT_DETAIL)) != 0) {
				LkLog.i("Event", text);
			}
			if ((flags & ERROR) != 0) {
				String errorText = t == null ? text : text + " (" + t.getClass().getName() + ": " + t.getMessage() + ")";
				// The two-argument LkLog.e does not call back into LkEvents.
				LkLog.e(tag, errorText + "\n" + getBreadcrumbTrail());
			}
		} catch (Exception ex) {
		} finally {
			sWriting.remove();
		}
	}

	private static String formatParams(Map<String, String> params) {
		if (params == null || params.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return "{" + sb.toString() + "}";
	}

	/**
	 * Appends to the trail, dropping the oldest entry beyond MAX_BREADCRUMBS, and stores it. The
	 * Deque form of Cache.put does not log, so this does not recurse.
	 */
	private static void addBreadcrumb(String text) {
		Context ctx = getContext();
		synchronized (sBreadcrumbs) {
			sBreadcrumbs.addLast(String.format("%tT %s", System.currentTimeMillis(), text.replace("\n", " ")));
			while (sBreadcrumbs.size() > MAX_BREADCRUMBS) {
				sBreadcrumbs.removeFirst();
			}
			if (ctx != null) {
				Cache.put(ctx, BREADCRUMBS_KEY, sBreadcrumbs);
			}
		}
	}

	/**
	 * Loads the stored trail once per process, ahead of anything logged since. Reads without a
	 * breadcrumb of its own.
	 */
	private static void loadBreadcrumbs() {
		Context ctx = getContext();
		if (ctx == null)
			return;
		synchronized (sBreadcrumbs) {
			if (sBreadcrumbsLoaded)
				return;
			sBreadcrumbsLoaded = true;
			Cache.CacheItem stored = Cache.get(ctx, BREADCRUMBS_KEY, false);
			if (stored != null && stored.getValue() != null) {
				String[] lines = stored.getValue().split("\n");
				for (int i = lines.length - 1; i >= 0; i--) {
					if (lines[i].length() > 0)
						sBreadcrumbs.addFirst(lines[i]);
				}
				while (sBreadcrumbs.size() > MAX_BREADCRUMBS) {
					sBreadcrumbs.removeFirst();
				}
			}
		}
	}

	private static String getBreadcrumbTrail() {
		StringBuilder sb = new StringBuilder("Breadcrumbs:");
		synchronized (sBreadcrumbs) {
			for (String crumb : sBreadcrumbs) {
				sb.append('\n').append(crumb);
			}
		}
		return sb.toString();
	}

	private static Context getContext() {
		if (sContext == null)
			sContext = LkApplication.get();
		return sContext;
	}
}
