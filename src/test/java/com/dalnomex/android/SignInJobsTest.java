package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.Cache;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

/**
 * Jobs 1-9 of the start, sign-up and sign-in flow, each run from the screen the app opens with
 * the intent it builds, against the backend stand-in.
 */
public class SignInJobsTest extends AppTestBase {

	// ------------------------------------------------------------------ job 1: start with a cached token

	@Test
	public void refusedCachedTokenReturnsToIntroWithItsMessage() {
		ApiHttpManager.setAccessToken("a-token-the-server-never-issued");

		TutorialActivity tutorial = Robolectric.setupActivity(TutorialActivity.class);
		waitFor("the intro", () -> tutorial.findViewById(R.id.tutorial_pager_layout).getVisibility() == View.VISIBLE);

		assertEquals("Unable to access your account. Please log in again!", latestToastText());
		assertNull(cachedToken());
		assertNull(nextStarted(tutorial));
		assertFalse(tutorial.isFinishing());
	}

	@Test
	public void autoLoginThatTakesOver30SecondsIsWipedAndShowsIntro() {
		String token = store.addUser("slow@example.com", "secret1", "Sam", "Slow");
		ApiHttpManager.setAccessToken(token);

		TutorialActivity tutorial;
		synchronized (store) { // the stand-in answers under this lock: GET me waits
			tutorial = Robolectric.setupActivity(TutorialActivity.class);
			waitFor("GET me to reach the stand-in", SignInJobsTest::standInIsHeld);
			assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tutorial_pager_layout).getVisibility());

			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

			assertEquals(tutorial.getString(R.string.tutorial_autologin_timed_out), latestToastText());
			assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_pager_layout).getVisibility());
			assertNull(cachedToken());
			assertNull(nextStarted(tutorial));
		}
		// the late answer finds no token for GET me/preferences and leaves the intro showing
		waitFor("the late answer", () -> "Unable to access your account. Please log in again!".equals(latestToastText()));
		assertNull(nextStarted(tutorial));
	}

	private static String cachedToken() {
		Cache.CacheItem item = Cache.get(LkApplication.get(), "AccessToken");
		return item == null ? null : item.getValue();
	}

	/** True while a request thread of the stand-in waits for the store's lock that a test holds. */
	private static boolean standInIsHeld() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey().getState() == Thread.State.BLOCKED) {
				for (StackTraceElement frame : e.getValue()) {
					if (frame.getClassName().startsWith("backend.BackendServer")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ job 2: the intro tour

	@Test
	public void introTourOpensLoginForNewAndReturningUsers() {
		TutorialActivity tutorial = Robolectric.setupActivity(TutorialActivity.class);
		waitFor("the intro", () -> tutorial.findViewById(R.id.tutorial_pager_layout).getVisibility() == View.VISIBLE);
		JazzyViewPager pager = (JazzyViewPager) tutorial.findViewById(R.id.tutorial_pager);
		assertEquals(6, pager.getAdapter().getCount());

		// a card before the last one opens nothing
		pager.getChildAt(0).performClick();
		assertNull(nextStarted(tutorial));

		tutorial.findViewById(R.id.tutorial_get_started_button).performClick();
		Intent getStarted = nextStarted(tutorial);
		assertTrue(getStarted.getBooleanExtra(LoginActivity.EXTRA_IS_NEW_USER, false));
		LoginActivity login = startScreen(LoginActivity.class, getStarted);
		assertTrue(shownTexts(login.getWindow().getDecorView()).contains("Get started with"));

		tutorial.findViewById(R.id.tutorial_sign_up_button).performClick();
		Intent signIn = nextStarted(tutorial);
		assertFalse(signIn.getBooleanExtra(LoginActivity.EXTRA_IS_NEW_USER, true));
		login = startScreen(LoginActivity.class, signIn);
		assertTrue(shownTexts(login.getWindow().getDecorView()).contains("Sign in with"));

		// swiped to the sixth card, tapping it opens the sign-in
		pager.setCurrentItem(5, false);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) pager.findViewFromObject(5)).getChildAt(0).performClick(); // the card in its fragment's frame
		Intent lastCard = nextStarted(tutorial);
		assertEquals(LoginActivity.class.getName(), lastCard.getComponent().getClassName());
		assertFalse(lastCard.getBooleanExtra(LoginActivity.EXTRA_IS_NEW_USER, true));
	}
}
