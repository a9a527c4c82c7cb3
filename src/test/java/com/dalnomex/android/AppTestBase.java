package com.dalnomex.android;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.dalnomex.android.api.ApiHttpManager;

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

	@Before
	public void startBackend() throws Exception {
		// HoloEverywhere's LayoutInflater registers these packages by name when first used; under
		// Robolectric a package is only known once one of its classes is loaded.
		Class.forName("android.support.v4.view.ViewPager");
		Class.forName("org.holoeverywhere.widget.TextView");
		server = BackendServer.start(PORT);
		store = server.getStore();
		System.setProperty("dalnomex.api.root", "http://localhost:" + server.getPort() + "/");
		CurrentUser.deleteData();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/**
	 * Signs in a new account that the stand-in holds, as the app does at start with a cached
	 * token (GET me, GET me/preferences), and returns the account's user id.
	 */
	protected int signIn(String email, String firstName, String lastName) {
		ApiHttpManager.setAccessToken(store.addUser(email, "secret1", firstName, lastName));
		final boolean[] done = new boolean[1];
		CurrentUser.request(new CurrentUser.UserRequestListener() {
			@Override
			public void onRequestComplete(boolean successful) {
				done[0] = successful;
			}
		});
		waitFor("the signed-in user", () -> done[0]);
		return store.findUserByEmail(email).id;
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

	/** The text of the last toast; HoloEverywhere's toasts carry it in their own view. */
	protected static String latestToastText() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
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

	/** The texts of the shown TextViews (buttons included) under a view, in layout order. */
	protected static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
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
