/*
 * Checks the two starts of TutorialActivity. Without an access token, it shows its intro pager
 * with both buttons enabled. With a token already set on ApiHttpManager, it starts LkActivity and
 * finishes itself.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.dalnomex.android.api.ApiHttpManager;

public class StartJobTest extends AppTestBase {

	@Test
	public void withoutTokenShowsIntroWithTwoButtons() {
		// setupActivity takes the activity through create, start and resume before any view is
		// looked up.
		TutorialActivity activity = Robolectric.setupActivity(TutorialActivity.class);
		View buttons = activity.findViewById(R.id.tutorial_intro_button_layout);
		// The buttons are checked only once the pager is visible, since the intro may become
		// visible only after the activity's own start work runs.
		waitFor("the intro", () -> activity.findViewById(R.id.tutorial_pager_layout).getVisibility() == View.VISIBLE);

		assertEquals(View.VISIBLE, buttons.getVisibility());
		assertTrue(activity.findViewById(R.id.tutorial_get_started_button).isEnabled());
		assertTrue(activity.findViewById(R.id.tutorial_sign_up_button).isEnabled());
	}

	@Test
	public void withCachedTokenOpensLkActivity() {
		String token = store.addUser("ada@example.com", "secret1", "Ada", "Lovelace");
		// The token is set before the activity is built, so it is already in place when the
		// activity's start checks for one.
		ApiHttpManager.setAccessToken(token);

		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
		// peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
		// below still returns it.
		waitFor("LkActivity", () -> Shadows.shadowOf(controller.get()).peekNextStartedActivity() != null);

		Intent next = Shadows.shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(LkActivity.class.getName(), next.getComponent().getClassName());
		// Along with starting LkActivity, the tutorial must finish so it does not stay on the back
		// stack.
		assertTrue(controller.get().isFinishing());
	}
}
