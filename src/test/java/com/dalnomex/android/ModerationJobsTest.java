/*
 * End-to-end Robolectric tests of the moderation screens, in which moderators, team admins and org
 * admins act on flagged posts, comments and profiles. Each test seeds the backend `store` through
 * `api` calls or direct store methods, signs in the acting account, then walks the screens: a
 * settings page, the offense queue in `OffensesActivity`, and the post or profile it opens. The
 * opened screen reports its outcome as a result code. The test hands that code back to the queue
 * by hand with `receiveResult`, and a row's background then switches from the inverted drawable to
 * the plain one. Assertions check both the drawn views and the store's recorded moderation
 * actions.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import com.dalnomex.android.api.models.Offense;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


import backend.Store;

/**
 * Shares the server, store and screen helpers of `AppTestBase`; each test builds its own accounts
 * and content from scratch.
 */
public class ModerationJobsTest extends AppTestBase {


	/** A post by a new account, flagged by a second one; returns the post's id. */
	private int flaggedPost(String body) throws Exception {
		// `addUser` returns the account's token, which `api` takes as its first argument, so these
		// strings identify the author and the flagger in later calls.
		String author = store.addUser("bob@example.com", "secret1", "Bob", "Baker");
		String flagger = store.addUser("cat@example.com", "secret1", "Cat", "Carter");
		// The body is spliced into the JSON without escaping, so callers must pass text with no
		// quotes or backslashes.
		int postId = api(author, "POST", "posts", "{\"post\":{\"type\":\"thought\",\"body\":\"" + body + "\"}}")
				.getAsJsonObject("post").get("id").getAsInt();
		// One flag from the second account is the single offense that the queue tests below expect
		// to find.
		api(flagger, "POST", "posts/" + postId + "/flag", null);
		return postId;
	}

	/** Signs in an account that the stand-in holds as a moderator. */
	private int signInModerator() {
		int id = signIn("mo@example.com", "Mo", "Reyes");
		// `refreshMe` must come after `setModerator` so that the app's current user reloads with
		// the moderator flag that the next line asserts.
		store.setModerator(id, true);
		refreshMe();
		assertTrue(CurrentUser.get(true).isModerator());
		return id;
	}

	/** The moderation overlay of a screen once it offers an action. */
	private static View overlayOffering(android.app.Activity screen, int overlayId, String action) {
		// The overlay fills in after its data loads, so the wait needs both the view to exist and
		// the action label to be shown; checking for the view alone could return an empty panel.
		waitFor("the moderation overlay", () -> screen.findViewById(overlayId) != null && shownTexts(screen.findViewById(overlayId)).contains(action));
		return screen.findViewById(overlayId);
	}

	/** The row the offense list draws for an item, through the app's own adapter. */
	private static View row(ListView list, int position) {
		// Adapter positions count header views first, so with one header, item 0 is adapter
		// position 1. Passing a null convertView builds a fresh row from the current item state,
		// which is how later calls see a changed background.
		return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
	}

	/**
	 * Covers the global moderator path: settings, the queue, the post screen and the hide action,
	 * and then the queue row marked as moderated.
	 */
	@Test
	public void moderatorHidesAFlaggedPostFromTheQueueAndTheRowIsMarked() throws Exception {
		int postId = flaggedPost("Buy cheap watches");
		signInModerator();

		SettingsActivity settings = startScreen(SettingsActivity.class, new Intent());
		// The moderation section of settings is visible once `signInModerator` has set the
		// moderator flag.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_moderation_layout).getVisibility());
		settings.findViewById(R.id.settings_offenses_layout).performClick();

		OffensesActivity offenses = startScreen(OffensesActivity.class, nextStarted(settings));
		waitFor("the offense queue", () -> !offensesOf(offenses).getItemList().isEmpty());
		View first = row(offensesOf(offenses), 0);
		List<String> texts = shownTexts(first);
		assertTrue(texts.toString(), texts.contains("Bob Baker"));
		assertTrue(texts.toString(), texts.contains("Buy cheap watches"));
		assertEquals(R.drawable.button_shaded_press_inverted, Shadows.shadowOf(first.getBackground()).getCreatedFromResId());

		first.performClick();
		Intent postIntent = nextStarted(offenses);
		assertEquals(PostActivity.class.getName(), postIntent.getComponent().getClassName());
		PostActivity post = startScreen(PostActivity.class, postIntent);
		View panel = overlayOffering(post, R.id.comments_moderation_layout, "Hide");
		assertEquals(View.VISIBLE, panel.getVisibility());
		clickText(panel, "Hide");
		// The flagged post is the only post in the store, so index 0 is it.
		waitFor("the post hidden", () -> store.listPosts().get(0).hidden);
		waitFor("the overlay to offer Unhide", () -> shownTexts(panel).contains("Unhide"));

		// Robolectric does not pass results between screens that the test started separately, so
		// the post's result code and intent are read from its shadow and delivered to the queue
		// manually.
		assertEquals(OffensesActivity.OFFENSE_MODERATED, Shadows.shadowOf(post).getResultCode());
		Shadows.shadowOf(offenses).receiveResult(postIntent, Shadows.shadowOf(post).getResultCode(), Shadows.shadowOf(post).getResultIntent());
		assertEquals(R.drawable.button_shaded_press, Shadows.shadowOf(row(offensesOf(offenses), 0).getBackground()).getCreatedFromResId());
		// Moderation actions are kept per target under a key such as "post:1", as a list whose
		// first entry here is the hide.
		assertEquals("hide", store.moderation.get("post:" + postId).get(0).action);
	}

	@Test
	public void flaggedProfileOpensInModerationModeAndAWarningMarksTheRow() throws Exception {
		// The author ends up with two offenses, a flagged post and a flagged profile, so the queue
		// below holds exactly two items.
		flaggedPost("Spam again");
		int bob = store.findUserByEmail("bob@example.com").id;
		store.flagUser(bob, store.findUserByEmail("cat@example.com").id);
		signInModerator();

		// The queue is started directly with list type SELF and target id -1 instead of being
		// reached through settings.
		Intent queue = new Intent(RuntimeEnvironment.getApplication(), OffensesActivity.class)
				.putExtra(OffensesActivity.EXTRA_LIST_TYPE, OffensesActivity.ListType.SELF.toString())
				.putExtra(OffensesActivity.EXTRA_TARGET_ID, -1);
		OffensesActivity offenses = startScreen(OffensesActivity.class, queue);
		waitFor("the offense queue", () -> offensesOf(offenses).getItemList().size() == 2);
		// The two offenses can arrive in either order, so the profile row is picked by its target
		// type and the post row is the other one (1 - profileRow).
		int profileRow = "user".equals(((Offense) offensesOf(offenses).getItemList().get(0)).getTargetType()) ? 0 : 1;
		row(offensesOf(offenses), profileRow).performClick();
		Intent profileIntent = nextStarted(offenses);
		assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());

		ProfileActivity profile = startScreen(ProfileActivity.class, profileIntent);
		View panel = overlayOffering(profile, R.id.profile_moderation_layout, "Warn");
		// Before any action, the profile screen's result is already set to unmoderated, so backing
		// out leaves the queue row unchanged.
		assertEquals(OffensesActivity.OFFENSE_UNMODERATED, Shadows.shadowOf(profile).getResultCode());
		clickText(panel, "Warn");
		waitFor("the warning", () -> store.moderation.containsKey("user:" + bob));
		assertEquals("warn", store.moderation.get("user:" + bob).get(0).action);
		assertEquals("A moderator warned about your profile.", store.listActivities(bob).get(0).sentence);
		// The result code changes only after the warning request completes, hence the wait rather
		// than a direct assertion.
		waitFor("the result", () -> Shadows.shadowOf(profile).getResultCode() == OffensesActivity.OFFENSE_MODERATED);

		Shadows.shadowOf(offenses).receiveResult(profileIntent, Shadows.shadowOf(profile).getResultCode(), null);
		assertEquals(R.drawable.button_shaded_press, Shadows.shadowOf(row(offensesOf(offenses), profileRow).getBackground()).getCreatedFromResId());
		// Only the row for the acted-on offense changes; the post offense stays inverted.
		assertEquals(R.drawable.button_shaded_press_inverted, Shadows.shadowOf(row(offensesOf(offenses), 1 - profileRow).getBackground()).getCreatedFromResId());

		// The overlay's history label lists all of this user's offenses: the profile and the post.
		clickText(panel, profile.getString(R.string.user_moderation_view_history));
		OffensesActivity userOffenses = startScreen(OffensesActivity.class, nextStarted(profile));
		waitFor("the user's offenses", () -> offensesOf(userOffenses).getItemList().size() == 2);
		// The order of the user's two offenses is not fixed, so either row may hold the post.
		assertTrue(shownTexts(row(offensesOf(userOffenses), 0)).contains("Spam again")
				|| shownTexts(row(offensesOf(userOffenses), 1)).contains("Spam again"));
	}

	/**
	 * Covers a team admin's view: the account that creates the team sees its offenses from team
	 * settings rather than from the global moderator flag.
	 */
	@Test
	public void teamAdminHidesAFlaggedCommentAndReadsItsHistory() throws Exception {
		int mo = signIn("mo@example.com", "Mo", "Reyes");
		int teamId = api(store.tokenOf(mo), "POST", "teams", "{\"team\":{\"name\":\"Runners\"}}").getAsJsonObject("team").get("id").getAsInt();
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Baker");
		// PUT on membership joins the author to the team so that he can post in it.
		api(bob, "PUT", "teams/" + teamId + "/membership", null);
		int postId = api(bob, "POST", "posts", "{\"post\":{\"body\":\"Ran 5k\",\"team_id\":" + teamId + "}}")
				.getAsJsonObject("post").get("id").getAsInt();
		int commentId = api(bob, "POST", "posts/" + postId + "/comments", "{\"comment\":{\"body\":\"You all are slow\"}}")
				.getAsJsonObject("comment").get("id").getAsInt();
		// The comment is flagged by a third account created inline; its token is used only for
		// this call.
		api(store.addUser("cat@example.com", "secret1", "Cat", "Carter"), "POST", "comments/" + commentId + "/flag", null);

		TeamSettingsActivity settings = startScreen(TeamSettingsActivity.class, TeamSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), teamId));
		// The count label loads asynchronously; "1" is the single unread comment offense.
		waitFor("the team's unread offenses", () -> "1".equals(((TextView) settings.findViewById(R.id.team_settings_offenses_count_label)).getText().toString()));
		assertEquals(List.of("Offenses", "1"), shownTexts(settings.findViewById(R.id.team_settings_offenses_layout)));
		settings.findViewById(R.id.team_settings_offenses_layout).performClick();
		OffensesActivity offenses = startScreen(OffensesActivity.class, nextStarted(settings));
		waitFor("the team's offenses", () -> offensesOf(offenses).getItemList().size() == 1);
		row(offensesOf(offenses), 0).performClick();

		Intent postIntent = nextStarted(offenses);
		PostActivity post = startScreen(PostActivity.class, postIntent);
		View panel = overlayOffering(post, R.id.comments_moderation_layout, "Hide");
		// The overlay shows the comment body and its flag count in one text, joined by a newline.
		assertTrue(shownTexts(panel).toString(), shownTexts(panel).contains("You all are slow\nFlagged 1 time"));
		clickText(panel, "Hide");
		waitFor("the comment hidden", () -> store.listComments().get(0).hidden);
		waitFor("the overlay to offer Unhide", () -> shownTexts(panel).contains("Unhide"));
		// Only the result code matters to the queue here, so no result intent is passed.
		Shadows.shadowOf(offenses).receiveResult(postIntent, Shadows.shadowOf(post).getResultCode(), null);
		assertEquals(R.drawable.button_shaded_press, Shadows.shadowOf(row(offensesOf(offenses), 0).getBackground()).getCreatedFromResId());

		clickText(panel, post.getString(R.string.moderation_view_history));
		ModerationActionHistoryActivity history = startScreen(ModerationActionHistoryActivity.class, nextStarted(post));
		ModerationActionHistoryActivity.ActionListView actions = find(history.getWindow().getDecorView(), ModerationActionHistoryActivity.ActionListView.class);
		waitFor("the moderation history", () -> actions.getItemList().size() == 1);
		// The history lists the hide just made, phrased with the moderator's full name.
		assertTrue(shownTexts(row(actions, 0)).contains("Mo Reyes hid this comment"));

		clickText(panel, post.getString(R.string.moderation_view_author_history));
		Intent authorOffenses = nextStarted(post);
		assertEquals(OffensesActivity.ListType.USER.toString(), authorOffenses.getStringExtra(OffensesActivity.EXTRA_LIST_TYPE));
		// A -1 default would mean the extra was missing, so this also checks that the author's id
		// was passed.
		assertEquals(store.findUserByEmail("bob@example.com").id, authorOffenses.getIntExtra(OffensesActivity.EXTRA_TARGET_ID, -1));
	}

	@Test
	public void orgAdminsUnreadFilterLeavesOutDecidedOffenses() throws Exception {
		int mo = signIn("mo@example.com", "Mo", "Reyes");
		Store.Organization org = store.addOrganization("Acme", "acme", "We run.", null);
		store.addOrgMember(org.id, mo, "admin");
		int teamId = api(store.tokenOf(mo), "POST", "teams", "{\"team\":{\"name\":\"Acme runners\",\"organization_id\":" + org.id + "}}")
				.getAsJsonObject("team").get("id").getAsInt();
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Baker");
		String cat = store.addUser("cat@example.com", "secret1", "Cat", "Carter");
		store.addOrgMember(org.id, store.findUserByEmail("bob@example.com").id, "member");
		api(bob, "PUT", "teams/" + teamId + "/membership", null);
		for (String body : new String[] {"First rant", "Second rant"}) {
			int postId = api(bob, "POST", "posts", "{\"post\":{\"body\":\"" + body + "\",\"team_id\":" + teamId + "}}")
					.getAsJsonObject("post").get("id").getAsInt();
			api(cat, "POST", "posts/" + postId + "/flag", null);
		}
		// Dismisses the first post's offense; the test relies on "First rant" having id 1, which
		// leaves "Second rant" as the only undecided offense.
		api(store.tokenOf(mo), "PUT", "posts/1/offense/dismiss", null);

		OrgSettingsActivity settings = startScreen(OrgSettingsActivity.class, OrgSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), org.id));
		// The unread count is 1 because the dismissed offense is no longer counted.
		waitFor("the org's unread offenses", () -> "1".equals(((TextView) settings.findViewById(R.id.org_settings_offenses_count_label)).getText().toString()));
		assertEquals(List.of("Offenses", "1"), shownTexts(settings.findViewById(R.id.org_settings_offenses_layout)));
		settings.findViewById(R.id.org_settings_offenses_layout).performClick();
		OffensesActivity offenses = startScreen(OffensesActivity.class, nextStarted(settings));
		waitFor("all the org's offenses", () -> offensesOf(offenses).getItemList().size() == 2);

		// Navigation item 1 of the action bar selects the unread filter; the default view lists
		// all offenses.
		offenses.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor("the unread offenses", () -> offensesOf(offenses).getItemList().size() == 1);
		List<String> texts = shownTexts(row(offensesOf(offenses), 0));
		assertTrue(texts.toString(), texts.contains("Second rant"));
	}

	@Test
	public void aFailedActionKeepsTheOffenseUnmoderated() throws Exception {
		int postId = flaggedPost("Gone soon");
		signInModerator();
		// The post screen is opened straight from its start intent, without the queue, so no queue
		// row is involved.
		PostActivity post = startScreen(PostActivity.class, PostActivity.getStartIntent(RuntimeEnvironment.getApplication(), postId, -1, -1, false, null, true));
		View panel = overlayOffering(post, R.id.comments_moderation_layout, "Hide");
		// The author deletes the post while the moderator looks at it.
		api(store.tokenOf(store.findUserByEmail("bob@example.com").id), "DELETE", "posts/" + postId, null);

		clickText(panel, "Hide");
		// The hide request fails because the post no longer exists, and the screen reports this
		// with a toast.
		waitFor("the error", () -> post.getString(R.string.moderation_error_unable_to_moderate).equals(latestToastText()));
		// The button stays enabled after the failure, so the moderator can retry.
		assertTrue(shownTextView(panel, "Hide").isEnabled());
		assertEquals(OffensesActivity.OFFENSE_UNMODERATED, Shadows.shadowOf(post).getResultCode());
		// No moderation entry is recorded for the post after the failed request.
		assertFalse(store.moderation.containsKey("post:" + postId));
	}

	/**
	 * Searches the whole window for the offense list, since it is not reached through a fixed id.
	 */
	private static OffensesActivity.OffenseListView offensesOf(OffensesActivity activity) {
		return find(activity.getWindow().getDecorView(), OffensesActivity.OffenseListView.class);
	}
}
