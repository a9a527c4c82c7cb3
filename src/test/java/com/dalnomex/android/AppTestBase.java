package com.dalnomex.android;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import com.dalnomex.android.api.ApiHttpManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.BackendServer;
import backend.Store;

/**
 * Runs each test against a fresh backend stand-in on this machine, with the app's API root
 * pointed at it, and starts each test signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The port that twitter4j.properties on the test class path names too. */
	static final int PORT = Integer.getInteger("backend.port", 8765);

	protected BackendServer server;
	protected Store store;

	/** The screens that are resumed now: their pollers run on their own threads until paused. */
	private final List<Activity> mResumed = new ArrayList<Activity>();

	@Before
	public void startBackend() throws Exception {
		// HoloEverywhere's LayoutInflater registers these packages when first used and fails on a
		// package that no loaded class has defined yet in the sandbox (any first screen but the
		// tutorial): load one class of each.
		Class.forName("android.support.v4.view.ViewPager");
		Class.forName("android.webkit.URLUtil");
		Class.forName("org.holoeverywhere.widget.TextView");
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityResumed(Activity activity) { mResumed.add(activity); }
			@Override public void onActivityPaused(Activity activity) { mResumed.remove(activity); }
			@Override public void onActivityCreated(Activity activity, Bundle state) { }
			@Override public void onActivityStarted(Activity activity) { }
			@Override public void onActivityStopped(Activity activity) { }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
			@Override public void onActivityDestroyed(Activity activity) { }
		});
		server = BackendServer.start(PORT);
		store = server.getStore();
		System.setProperty("dalnomex.api.root", "http://localhost:" + server.getPort() + "/");
		CurrentUser.deleteData();
	}

	@After
	public void stopBackend() {
		// Screens left resumed are paused, as Android pauses a screen that is left: their pollers stop.
		for (Activity activity : new ArrayList<Activity>(mResumed)) {
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		}
		// The app's requests run one at a time: those still queued or in flight, and the ones
		// their answers start, end in this test, not in the next one.
		for (int i = 0; i < 3; i++) {
			boolean[] reached = new boolean[1];
			AsyncTask.SERIAL_EXECUTOR.execute(() -> reached[0] = true);
			waitFor("the app's queued requests", () -> reached[0]);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop();
	}

	/**
	 * Signs in a new account that the stand-in holds, as the app does at start with a cached
	 * token (GET me, GET me/preferences), and returns the account's user id.
	 */
	protected int signIn(String email, String firstName, String lastName) {
		ApiHttpManager.setAccessToken(store.addUser(email, "secret1", firstName, lastName));
		refreshMe();
		return store.findUserByEmail(email).id;
	}

	/** Fetches the signed-in user anew, as the app does, after the test changed it at the stand-in. */
	protected static void refreshMe() {
		boolean[] known = new boolean[1];
		CurrentUser.request(successful -> known[0] = successful);
		waitFor("the signed-in user", () -> known[0]);
	}

	/** An account that the stand-in holds, not signed in here; its user id. */
	protected int newUser(String email, String first, String last) {
		store.addUser(email, "secret1", first, last);
		return store.findUserByEmail(email).id;
	}

	/** Calls the stand-in with an account's token as another client would, and returns its JSON. */
	protected JsonObject api(String token, String method, String path, String json) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/" + path).openConnection();
			con.setRequestMethod(method);
			con.setRequestProperty("Authorization", "OAuth2 " + token);
			if (json != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = con.getOutputStream()) {
					out.write(json.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Posts a thought as the account with this token, and returns the new post's id. */
	protected int post(String token, String body) {
		return post(token, "thought", body, 0);
	}

	/** Posts as that user, and returns the new post's id. */
	protected int post(int userId, String type, String body) {
		return post(store.tokenOf(userId), type, body, 0);
	}

	/** A thought that a member wrote on the team's page. */
	protected int post(int authorId, int teamId, String body) {
		return post(store.tokenOf(authorId), "thought", body, teamId);
	}

	private int post(String token, String type, String body, int teamId) {
		return api(token, "POST", "posts", "{\"post\":{\"type\":\"" + type + "\",\"body\":\"" + body + "\""
				+ (teamId > 0 ? ",\"team_id\":" + teamId : "") + "}}").getAsJsonObject("post").get("id").getAsInt();
	}

	/** Starts a screen with the intent the app builds, through its lifecycle to resumed. */
	protected static <T extends Activity> T startScreen(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The screen that an activity asked to start last, or null. */
	protected static Intent nextStarted(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The text of the last toast; HoloEverywhere's toasts carry it in their own view, the
	 * platform's in the toast itself.
	 */
	protected static String latestToastText() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null || toast.getView() == null) {
			return ShadowToast.getTextOfLatestToast();
		}
		List<String> texts = shownTexts(toast.getView());
		return texts.isEmpty() ? null : texts.get(0);
	}

	/** Runs the main looper until the condition holds, while requests run on their own threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Like waitFor, but lets the main looper's clock run on, for the screens' delayed steps. */
	protected static void waitRunning(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The texts of the shown TextViews (buttons included) under a view, in layout order. */
	protected static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	/** The shown TextView (buttons included) under a view whose text is exactly this one, or null. */
	protected static TextView shownTextView(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = shownTextView(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A pull-down gesture on a pull-to-refresh layout, as a finger makes it. */
	protected static void pullDown(View layout) {
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 40; y <= 640; y += 100) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 640, 0));
	}

	/** A pull down while the network is gone, until the offline notice shows; then the network is back. */
	protected static void pullDownOffline(View layout) {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		Shadows.shadowOf(network).setActiveNetworkInfo(null);
		pullDown(layout);
		waitRunning("the offline notice", () -> "No internet connection.".equals(latestToastText()));
		Shadows.shadowOf(network).setActiveNetworkInfo(online);
	}

	/** The texts a screen shows, with every row of its lists, also those scrolled out of sight. */
	protected static List<String> texts(Activity activity) {
		List<String> texts = shownTexts(activity.getWindow().getDecorView());
		addListRows(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void addListRows(View view, List<String> texts) {
		if (view instanceof AdapterView && view.getVisibility() == View.VISIBLE) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				texts.addAll(shownTexts(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				addListRows(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps the shown view with this text, or its nearest ancestor that takes taps. */
	protected static void clickText(Activity activity, String text) {
		clickText(activity.getWindow().getDecorView(), text);
	}

	protected static void clickText(View root, String text) {
		View v = shownTextView(root, text);
		if (v == null) throw new AssertionError("Nothing shows " + text + " in " + shownTexts(root));
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of a class under a view, or null. */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The row of a list on the screen that shows the text, or null. */
	protected static View rowWithText(Activity activity, String text) {
		return rowWithText(activity.getWindow().getDecorView(), text);
	}

	protected static View rowWithText(View view, String text) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (shownTexts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View row = rowWithText(((ViewGroup) view).getChildAt(i), text);
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
