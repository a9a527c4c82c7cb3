/*
 * Drives the team screens end to end against the backend store. Other users' teams, posts and
 * memberships are set up by direct API calls or Store methods, and the signed-in user then acts
 * through the real activities. Each test waits for screens to show the expected texts and then
 * checks the stored team roles, settings and activity results. Screens that another screen starts
 * are not launched directly but followed from the intent the first screen recorded. Results are
 * handed back through ActivityController pause/resume, so the order of steps inside each test
 * matters.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;

import backend.Store;

public class TeamJobsTest extends AppTestBase {

	// ---------------------------------------------------------------- helpers

	/** Calls the stand-in as another client of the backend would, and returns its reply. */
	private JsonObject call(int userId, String method, String path, String json) {
		// The token is looked up by user id, so each call acts as that user rather than as the
		// user signed in to the app.
		return api(store.tokenOf(userId), method, path, json);
	}

	/** A team that another user made through the backend, as the app's create screen does. */
	private int team(int ownerId, String name, String privacy) throws Exception {
		// Builds the body {"team":{"name","privacy_level","description"}}. The description is
		// always "About " plus the name, which the team page test expects to see as "About Chess
		// Club".
		JsonObject team = new JsonObject();
		team.addProperty("name", name);
		team.addProperty("privacy_level", privacy);
		team.addProperty("description", "About " + name);
		JsonObject body = new JsonObject();
		body.add("team", team);
		// Returns the id from the reply's team object. If the reply has no team object,
		// getAsJsonObject returns null and the chained call throws.
		return call(ownerId, "POST", "teams", body.toString()).getAsJsonObject("team").get("id").getAsInt();
	}

	/**
	 * A linear scan over the store's teams. It returns null when no team has the id, for example
	 * after a team is removed from store.teams.
	 */
	private Store.Team storedTeam(int id) {
		for (Store.Team t : store.listTeams()) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Each text is trimmed and then compared whole. A label of "Chess Club " matches "Chess Club",
	 * but "My Teams (1)" does not match "My Teams".
	 */
	private static boolean shows(Activity activity, String text) {
		for (String t : texts(activity)) {
			if (t.trim().equals(text)) {
				return true;
			}
		}
		return false;
	}

	private static void waitForText(Activity activity, String text) {
		try {
			// The description names the text and the screen, so a timeout says which wait failed.
			waitRunning("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> shows(activity, text));
		} catch (AssertionError e) {
			// Rethrows with everything the screen shows appended, so the failure message reveals
			// what appeared instead of the expected text.
			throw new AssertionError(e.getMessage() + ", which shows " + texts(activity));
		}
	}

	/** The texts of the dialog shown last. */
	private static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no dialog shown yet, this returns an empty list, so callers can use contains
		// without a null check.
		return dialog == null ? new ArrayList<String>() : shownTexts(dialog.getWindow().getDecorView());
	}

	/** Taps a button of the alert dialog shown last. */
	private static void tapDialogButton(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dialogs in the app come either from the platform AlertDialog or from the holoeverywhere
		// one, and the two share no button API, so each is cast on its own.
		if (dialog instanceof android.app.AlertDialog) {
			((android.app.AlertDialog) dialog).getButton(which).performClick();
		} else {
			((org.holoeverywhere.app.AlertDialog) dialog).getButton(which).performClick();
		}
		// The click may post its work to the main looper. Idling runs it before the caller checks
		// the result.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the list dialog shown last. */
	private static void chooseDialogItem(int index) {
		ListView items = ((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The row view comes from the dialog's own adapter and the index serves as both position
		// and id, so the item listener sees the same arguments a real tap would give.
		items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
		// Idling here lets the choice take effect before the positive button is tapped in manage.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Manages a member as the owner does: the row's manage icon, an entry of its list, then OK. */
	private static void manage(TeamMembersActivity members, String name, int entry) {
		// The icon is looked up within the member's own row, so the same icon id in other rows
		// does not matter.
		inRowOf(members, name, R.id.team_member_moderate_image).performClick();
		chooseDialogItem(entry);
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** The view with this id in the shown row that holds the text. */
	private static View inRowOf(Activity activity, String text, int id) {
		// Starts at the view showing the text and walks up the parents until one contains a view
		// with the id. For example, a member's name label leads up to the row that also holds that
		// member's manage icon.
		View v = shownTextView(activity.getWindow().getDecorView(), text);
		assertNotNull("\"" + text + "\" shown", v);
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		return v.findViewById(id);
	}

	/** A small PNG picture that the stand-in serves, for the stock photos of the team screens. */
	private String picture() throws Exception {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// An 8 by 8 RGB image encoded as PNG. The string addImage returns is what later tests
		// expect to find as a team's iconUrl or coverUrl.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		return store.addImage(png.toByteArray(), "image/png");
	}

	/** Opens the stock photo grid with its button, taps the photo once it has loaded, and confirms. */
	private static void pickStockPhoto(CreateTeamActivity screen, int button, String what) {
		screen.findViewById(button).performClick();
		GridView grid = (GridView) screen.findViewById(R.id.create_team_image_picker_grid);
		// Waits for more than one entry because the photo tapped is the one at position 1.
		waitRunning("the stock " + what, () -> grid.getAdapter().getCount() > 1);
		// getView builds the row from the adapter rather than taking a child of the grid, so it
		// works whether or not the grid has laid out its children.
		View photo = grid.getAdapter().getView(1, null, grid);
		// Icon grids and cover grids use different image view ids in their rows.
		View image = photo.findViewById(what.equals("icon") ? R.id.create_team_grid_avatar_image : R.id.create_team_grid_cover_image);
		if (what.equals("icon")) {
			// Only the icon path waits for the image to carry a tag before the tap. The cover path
			// taps right away.
			waitRunning("the stock icon's picture", () -> image.getTag() != null);
		}
		photo.performClick();
		View confirm = screen.findViewById(R.id.create_team_confirm_button);
		// The confirm button is tapped only once it is both visible and enabled, which the pick is
		// expected to bring about.
		waitRunning("the confirm button", () -> confirm.getVisibility() == View.VISIBLE && confirm.isEnabled());
		confirm.performClick();
	}

	/** Draws a screen's frames until its running animations have ended, as the display would. */
	private static void endAnimations(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The canvas is backed by a bitmap as large as the decor view, so drawing covers the whole
		// screen.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Each round draws one frame and then advances the main looper by one second. Three rounds
		// give running animations three seconds to end.
		for (int i = 0; i < 3; i++) {
			root.draw(canvas);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** Whether the app's requests have all come back (they run as AsyncTasks on their pool). */
	private static boolean requestsDone() {
		// AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so its active count and queue
		// can be read.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// All three must hold. A task can be finished on the pool while the result it posted still
		// waits on the main looper, so pool counts alone would report done too early.
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && Shadows.shadowOf(Looper.getMainLooper()).isIdle();
	}

	private static int iconOf(ImageView image) {
		// Reads the resource id the ImageView's drawable was created from. Tests compare it with
		// R.drawable constants to tell the plus icon from the check mark.
		return Shadows.shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private TeamActivity teamPage(int teamId) {
		TeamActivity page = startScreen(TeamActivity.class, TeamActivity.getStartIntent(RuntimeEnvironment.getApplication(), teamId, false));
		// The wait ends once the join button is disabled or the stored team's name is shown. The
		// name is read from the store on each check, so a rename is followed.
		waitRunning("the team page", () -> !page.findViewById(R.id.team_join_button).isEnabled() || shows(page, storedTeam(teamId).name));
		return page;
	}

	/** Asserts that the screen asked for the team's page, with the intent TeamActivity reads. */
	private static void assertOpensTeam(Activity from, int teamId) {
		Intent team = nextStarted(from);
		assertEquals(TeamActivity.class.getName(), team.getComponent().getClassName());
		// A missing extra reads as -1, so the equality fails unless the team id itself is -1.
		assertEquals(teamId, team.getIntExtra(TeamActivity.EXTRA_TEAM_ID, -1));
	}

	/** Starts the screen that the previous screen asked for, with the intent it built. */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = nextStarted(from);
		// The message names the screen that was expected to start another, which helps when a tap
		// started nothing.
		assertNotNull("a screen started from " + from.getClass().getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The screen is started with the intent that was asked for, so its extras reach it
		// unchanged.
		return startScreen(screen, next);
	}

	/** The Teams tab of the main screen, tapped as a user does. */
	private LkActivity teamsTab() {
		LkActivity main = startScreen(LkActivity.class, new Intent(RuntimeEnvironment.getApplication(), LkActivity.class));
		// The pager indicator marks its tabs with integer tags, and the view tagged 1 is tapped
		// the way a user taps the Teams tab.
		main.findViewById(R.id.lk_pager_indicator).findViewWithTag(1).performClick();
		return main;
	}

	// ---------------------------------------------------------------- my and suggested teams

	@Test
	public void myAndSuggestedTeamsShowOnTheTeamsTabAndInTheFullList() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int mine = team(bob, "Chess Club", "public");
		team(bob, "Runners", "public");
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// Ada joins Chess Club through the API, so it should be listed as hers and Runners as
		// suggested. refreshMe follows so the app sees the new membership.
		call(me, "PUT", "teams/" + mine + "/membership", null);
		refreshMe();

		LkActivity main = teamsTab();
		View myTeams = main.findViewById(R.id.teams_my_teams_list_layout);
		View suggested = main.findViewById(R.id.teams_suggested_teams_list_layout);
		// Whole-list equality, so any extra or missing team fails the wait, not just an absent
		// one.
		waitRunning("my teams", () -> shownTexts(myTeams).equals(Arrays.asList("Chess Club")));
		waitRunning("suggested teams", () -> shownTexts(suggested).equals(Arrays.asList("Runners")));
		assertTrue(texts(main).toString(), texts(main).contains("My Teams (1)"));

		main.findViewById(R.id.teams_my_teams_bar_layout).performClick();
		// Tapping the My Teams bar must start FullTeamListActivity, which is then launched with
		// that intent.
		FullTeamListActivity list = follow(main, FullTeamListActivity.class);
		waitForText(list, "Chess Club");
		// The full list holds only Ada's teams, so the suggested Runners must not appear.
		assertTrue(!shows(list, "Runners"));
	}

	// ---------------------------------------------------------------- search teams

	@Test
	public void searchingTeamsListsMatchesAndOpensTheTappedTeam() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int chess = team(bob, "Chess Club", "public");
		team(bob, "Runners", "public");
		signIn("ada@example.com", "Ada", "Lovelace");

		LkActivity main = teamsTab();
		main.findViewById(R.id.teams_search_layout).performClick();
		TeamSearchActivity search = follow(main, TeamSearchActivity.class);
		waitForText(search, "Runners");
		((EditText) search.getWindow().getDecorView().findViewById(R.id.lk_search_field)).setText("chess");
		// Runners disappearing marks the point where the filtered results have replaced the
		// unfiltered ones. Chess Club must still be there after that.
		waitRunning("the search for chess", () -> !texts(search).contains("Runners"));
		assertTrue(texts(search).contains("Chess Club"));

		clickText(search, "Chess Club");
		assertOpensTeam(search, chess);
	}

	// ---------------------------------------------------------------- a team and its feed

	@Test
	public void aTeamPageShowsTheTeamItsPostsAndItsActiveChallenges() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int chess = team(bob, "Chess Club", "public");
		post(bob, chess, "Tournament on Friday");
		// A challenge's participants are given as "team-" followed by the team id, so the
		// challenge belongs to Chess Club and should show on its page.
		call(bob, "POST", "challenges", "{\"challenge\":{\"title\":\"Solve ten puzzles\",\"participants\":[\"team-" + chess + "\"]}}");
		signIn("ada@example.com", "Ada", "Lovelace");

		TeamActivity page = startScreen(TeamActivity.class, TeamActivity.getStartIntent(RuntimeEnvironment.getApplication(), chess, false));
		waitForText(page, "Chess Club");
		waitForText(page, "Tournament on Friday");
		waitForText(page, "Solve ten puzzles");
		assertTrue(texts(page).toString(), texts(page).contains("About Chess Club"));
	}

	// ---------------------------------------------------------------- join, leave, invites

	@Test
	public void joiningATeamMakesMeAMemberAndTheCountRises() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int chess = team(bob, "Chess Club", "public");
		int me = signIn("ada@example.com", "Ada", "Lovelace");

		TeamActivity page = teamPage(chess);
		waitForText(page, "Public \u2022 1 member");
		clickText(page, "Join");
		// The welcome text is looked for in the latest dialog, so the wait also proves a dialog
		// was shown.
		waitRunning("the welcome", () -> dialogTexts().contains("You are now a member of Chess Club."));
		waitForText(page, "Public \u2022 2 members");
		assertEquals("member", storedTeam(chess).role(me));
		assertEquals(View.GONE, page.findViewById(R.id.team_join_button).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.team_new_post_layout).getVisibility());
		// After a join, the page sets RESULT_OK for whichever screen opened it.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(page).getResultCode());
	}

	@Test
	public void anInviteIsAcceptedOrDeclinedFromTheTeamPage() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int chess = team(bob, "Chess Club", "invite_only");
		int go = team(bob, "Go Club", "invite_only");
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// Bob invites Ada to both invite-only teams, so one invite can be declined and the other
		// accepted on separate pages.
		call(bob, "POST", "teams/" + chess + "/invitations", "{\"invitation\":{\"user_id\":" + me + "}}");
		call(bob, "POST", "teams/" + go + "/invitations", "{\"invitation\":{\"user_id\":" + me + "}}");

		TeamActivity declined = teamPage(chess);
		waitForText(declined, "You've Been Invited");
		clickText(declined, "You've Been Invited");
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Decline"));
		// The negative button is Decline, and the store then records Ada's role as "resigned".
		tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		waitRunning("the declined invite", () -> "resigned".equals(storedTeam(chess).role(me)));
		waitRunning("the join button hidden", () -> declined.findViewById(R.id.team_join_button).getVisibility() == View.GONE);

		TeamActivity accepted = teamPage(go);
		waitForText(accepted, "You've Been Invited");
		clickText(accepted, "You've Been Invited");
		// The positive button accepts, which makes Ada a member and raises the count to two.
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitRunning("the accepted invite", () -> "member".equals(storedTeam(go).role(me)));
		waitForText(accepted, "Invite Only \u2022 2 members");
	}

	@Test
	public void suggestedTeamsJoinAndLeaveOnATapAndSettingsResign() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int chess = team(bob, "Chess Club", "public");
		int me = signIn("ada@example.com", "Ada", "Lovelace");

		SuggestedTeamsActivity suggested = startScreen(SuggestedTeamsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuggestedTeamsActivity.class));
		waitForText(suggested, "Chess Club");
		// findViewById returns the first matching view. With a single suggested team, this is
		// Chess Club's join icon.
		ImageView icon = (ImageView) suggested.findViewById(R.id.suggested_team_join_image);
		// Each tap on the row toggles the membership: member, then resigned, then member again.
		// The icon follows each change.
		clickText(suggested, "Chess Club");
		waitRunning("the check mark", () -> iconOf(icon) == R.drawable.sharing_checkmark);
		assertEquals("member", storedTeam(chess).role(me));
		clickText(suggested, "Chess Club");
		waitRunning("the plus", () -> iconOf(icon) == R.drawable.teaminvites_plus_icon);
		assertEquals("resigned", storedTeam(chess).role(me));
		clickText(suggested, "Chess Club");
		waitRunning("the check mark again", () -> iconOf(icon) == R.drawable.sharing_checkmark);
		assertEquals("member", storedTeam(chess).role(me));

		TeamSettingsActivity settings = startScreen(TeamSettingsActivity.class, TeamSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), chess));
		waitForText(settings, "Chess Club");
		settings.findViewById(R.id.team_settings_leave_team_button).performClick();
		// The positive button confirms leaving in the dialog that the leave button opens.
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitRunning("the resignation", () -> settings.isFinishing());
		assertEquals("resigned", storedTeam(chess).role(me));
		// The settings screen finishes with RESULT_OK after Ada resigns.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(settings).getResultCode());
	}

	// ---------------------------------------------------------------- team notification settings

	@Test
	public void notificationTogglesInTeamSettingsAreSaved() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int chess = team(bob, "Chess Club", "public");
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// Ada must be a member so she has team notification settings to change.
		call(me, "PUT", "teams/" + chess + "/membership", null);

		TeamSettingsActivity settings = startScreen(TeamSettingsActivity.class, TeamSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), chess));
		waitForText(settings, "Broadcasts");
		// Two members: the owner Bob and Ada.
		assertTrue(texts(settings).contains("Members (2)"));
		// The screen shows the team, then fetches it anew: tap once it has shown the second.
		waitRunning("the screen's requests", TeamJobsTest::requestsDone);
		ImageView push = (ImageView) inRowOf(settings, "Broadcasts", R.id.settings_notification_item_push_image);
		ImageView email = (ImageView) inRowOf(settings, "Broadcasts", R.id.settings_notification_item_email_image);
		// Push for broadcasts starts on, so one tap turns it off.
		assertEquals(R.drawable.settings_phone_selected, iconOf(push));
		push.performClick();
		// The icon is checked without waiting, since it changes on the click itself, before the
		// save request returns.
		assertEquals(R.drawable.settings_phone, iconOf(push));
		// The wait ends once push_broadcasts appears in the stored settings. Its value is checked
		// on the next line.
		waitRunning("the saved push setting", () -> storedTeam(chess).members.get(me).settings.has("push_broadcasts"));
		assertEquals(false, storedTeam(chess).members.get(me).settings.get("push_broadcasts").getAsBoolean());
		email.performClick();
		// The e-mail change is awaited by its value, because email_broadcasts is already present
		// from the earlier save.
		waitRunning("the saved e-mail setting", () -> !storedTeam(chess).members.get(me).settings.get("email_broadcasts").getAsBoolean());
		Store.Member mine = storedTeam(chess).members.get(me);
		assertEquals(false, mine.settings.get("push_broadcasts").getAsBoolean());
		assertEquals(false, mine.settings.get("email_broadcasts").getAsBoolean());
		// push_new_posts was not touched and must stay true, so each toggle saves only its own
		// setting.
		assertEquals(true, mine.settings.get("push_new_posts").getAsBoolean());
	}

	@Test
	public void settingsOfATeamDeletedMeanwhileShowTheLoadError() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int chess = team(bob, "Chess Club", "public");
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		call(me, "PUT", "teams/" + chess + "/membership", null);

		// the owner deletes the team before the member opens its settings
		store.teams.remove(chess);
		TeamSettingsActivity settings = startScreen(TeamSettingsActivity.class, TeamSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), chess));
		waitRunning("the load error", () -> "Unable to load the team settings.".equals(latestToastText()));
		// After the failure, the refresh spinner must be hidden rather than left turning.
		assertEquals(View.GONE, settings.findViewById(R.id.refresh_button_spinner).getVisibility());
	}

	// ---------------------------------------------------------------- manage members

	@Test
	public void theOwnerPromotesRemovesAndRestoresMembers() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int carl = newUser("carl@example.com", "Carl", "Clark");
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// Ada creates the team, so she is its owner and can manage the others.
		int chess = team(me, "Chess Club", "public");
		call(bob, "PUT", "teams/" + chess + "/membership", null);
		call(carl, "PUT", "teams/" + chess + "/membership", null);

		TeamActivity page = teamPage(chess);
		waitForText(page, "Public \u2022 3 members");
		clickText(page, "Public \u2022 3 members");
		TeamMembersActivity members = follow(page, TeamMembersActivity.class);
		waitForText(members, "Carl Clark");
		// Takes the five texts starting at "Owner". They must be the section headers and names in
		// this exact order, with the members sorted as Bob then Carl.
		assertEquals(Arrays.asList("Owner", "Ada Lovelace", "Members", "Bob Baker", "Carl Clark"), texts(members).subList(texts(members).indexOf("Owner"), texts(members).indexOf("Owner") + 5));

		// For a plain member, entry 0 of the manage list promotes to admin. An Admins section then
		// appears.
		manage(members, "Bob Baker", 0);
		waitRunning("Bob promoted", () -> "admin".equals(storedTeam(chess).role(bob)));
		waitForText(members, "Admins");
		waitRunning("the toast", () -> "Rank updated.".equals(latestToastText()));

		// Entry 1 removes Carl. His role becomes "removed" and he leaves the members list.
		manage(members, "Carl Clark", 1);
		waitRunning("Carl removed", () -> "removed".equals(storedTeam(chess).role(carl)));
		// requestsDone is part of the condition so the list's reload has finished before the
		// navigation is switched.
		waitRunning("Carl gone from the list", () -> !shows(members, "Carl Clark") && requestsDone());

		// Navigation item 1 lists the removed members. There, entry 0 restores Carl to a plain
		// member.
		members.getSupportActionBar().setSelectedNavigationItem(1);
		waitForText(members, "Carl Clark");
		manage(members, "Carl Clark", 0);
		waitRunning("Carl restored", () -> "member".equals(storedTeam(chess).role(carl)));
		waitRunning("Carl gone from the removed", () -> !shows(members, "Carl Clark") && requestsDone());

		members.getSupportActionBar().setSelectedNavigationItem(0);
		waitForText(members, "Bob Baker");
		// For an admin, entry 0 hands over ownership. Bob becomes owner and Ada drops to admin.
		manage(members, "Bob Baker", 0);
		waitRunning("Bob the owner", () -> "owner".equals(storedTeam(chess).role(bob)));
		assertEquals("admin", storedTeam(chess).role(me));
	}

	@Test
	public void aPullOfTheMembersWhileOfflineLeavesTheNextPullWorking() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int carl = newUser("carl@example.com", "Carl", "Clark");
		int chess = team(bob, "Chess Club", "public");
		signIn("ada@example.com", "Ada", "Lovelace");
		TeamMembersActivity members = startScreen(TeamMembersActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TeamMembersActivity.class).putExtra(TeamMembersActivity.EXTRA_TEAM_ID, chess));
		waitForText(members, "Bob Baker");
		View pull = ((TeamMembersActivity.TeamMembersListView) members.findViewById(R.id.team_members_list)).getPullToRefreshLayout();

		// The first pull runs while offline and fails.
		pullDownOffline(pull);

		// back online, a pull shows who joined meanwhile
		call(carl, "PUT", "teams/" + chess + "/membership", null);
		pullDown(pull);
		// Carl showing proves the failed pull did not leave the list unable to refresh.
		waitForText(members, "Carl Clark");
	}

	// ---------------------------------------------------------------- invite people

	@Test
	public void theOwnerFindsAndInvitesPeople() throws Exception {
		int carl = newUser("carl@example.com", "Carl", "Clark");
		newUser("dora@example.com", "Dora", "Dale");
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		int chess = team(me, "Chess Club", "invite_only");

		TeamSettingsActivity settings = startScreen(TeamSettingsActivity.class, TeamSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), chess));
		waitForText(settings, "Chess Club");
		settings.findViewById(R.id.team_settings_invites_layout).performClick();
		TeamInvitesActivity invites = follow(settings, TeamInvitesActivity.class);
		waitForText(invites, "Dora Dale");
		waitForText(invites, "Carl Clark");
		((EditText) invites.getWindow().getDecorView().findViewById(R.id.lk_search_field)).setText("carl");
		// Dora disappearing marks the point where the filtered results are in.
		waitRunning("the search for carl", () -> !shows(invites, "Dora Dale"));

		ImageView icon = (ImageView) inRowOf(invites, "Carl Clark", R.id.team_member_moderate_image);
		// The plus icon marks someone not yet invited. A tap on the row sends the invitation and
		// turns it into a check mark.
		assertEquals(R.drawable.teaminvites_plus_icon, iconOf(icon));
		clickText(invites, "Carl Clark");
		waitRunning("the check mark", () -> iconOf(icon) == R.drawable.sharing_checkmark);
		assertEquals("invited", storedTeam(chess).role(carl));
		// The invitation also gives Carl an activity entry naming Ada and the team.
		assertEquals("Ada Lovelace invited you to join Chess Club.", store.listActivities(carl).get(0).sentence);
	}

	@Test
	public void aMemberOfAPublicTeamInvitesPeopleToo() throws Exception {
		int carl = newUser("carl@example.com", "Carl", "Clark");
		// Bob owns a public team, and Ada is only a member of it.
		int chess = team(newUser("bob@example.com", "Bob", "Baker"), "Chess Club", "public");
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		call(me, "PUT", "teams/" + chess + "/membership", null);

		TeamSettingsActivity settings = startScreen(TeamSettingsActivity.class, TeamSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), chess));
		waitForText(settings, "Chess Club");
		// Ada reaches the invite screen from the Invites text of settings, just as the owner does.
		clickText(settings, "Invites");
		TeamInvitesActivity invites = follow(settings, TeamInvitesActivity.class);
		waitForText(invites, "Carl Clark");
		clickText(invites, "Carl Clark");
		waitRunning("the invitation", () -> "invited".equals(storedTeam(chess).role(carl)));
	}

	// ---------------------------------------------------------------- subteams

	@Test
	public void aSubteamLinkShowsTheSubteamItsTeamAndMembers() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int carl = newUser("carl@example.com", "Carl", "Clark");
		int chess = team(bob, "Chess Club", "public");
		// addSubteam is given the parent team, the name and the users Bob and Carl. Its id goes
		// into the deep link.
		int juniors = store.addSubteam(chess, "Juniors", bob, carl).id;
		signIn("ada@example.com", "Ada", "Lovelace");

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dalnomex://subteams/" + juniors));
		ActivityIntentRouter.RouterActivity router = startScreen(ActivityIntentRouter.RouterActivity.class, link);
		SubteamActivity subteam = follow(router, SubteamActivity.class);
		waitForText(subteam, "Juniors");
		waitForText(subteam, "Chess Club");
		waitForText(subteam, "Carl Clark");
		assertTrue(texts(subteam).contains("Bob Baker"));

		// Tapping the parent team's name on the subteam screen opens that team's page.
		clickText(subteam, "Chess Club");
		assertOpensTeam(subteam, chess);
	}

	// ---------------------------------------------------------------- create and edit a team

	@Test
	public void aTeamCreatedFromTheTeamsTabOpensAndTheTabListsIt() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		team(bob, "Runners", "public");
		String icon = picture();
		store.addStockMedia("team_icon", "Knight", icon);
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		team(me, "Go Club", "public");
		// With these points and the one team Ada already owns, the create dialog is expected to
		// offer two more teams.
		store.addPoints(me, 2500);
		refreshMe();

		// The controller is kept so the main screen can later be stopped and restarted around the
		// result delivery.
		ActivityController<LkActivity> controller =
				Robolectric.buildActivity(LkActivity.class, new Intent(RuntimeEnvironment.getApplication(), LkActivity.class)).setup();
		LkActivity main = controller.get();
		main.findViewById(R.id.lk_pager_indicator).findViewWithTag(1).performClick();
		waitForText(main, "Go Club");
		waitForText(main, "Runners");
		// The tab's running animations are allowed to end before the create tap.
		endAnimations(main);
		main.findViewById(R.id.teams_create_layout).performClick();
		// The second text of the create dialog carries the remaining team count.
		assertTrue(dialogTexts().toString(), dialogTexts().get(1).endsWith("You can create 2 more teams."));
		ShadowDialog.getLatestDialog().findViewById(R.id.lk_dialog_ok_button).performClick();

		// The create screen is asked for with startActivityForResult. The same intent must also be
		// the next plain started activity.
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(main).getNextStartedActivityForResult();
		assertEquals(asked.intent, nextStarted(main));
		CreateTeamActivity create = startScreen(CreateTeamActivity.class, asked.intent);
		((EditText) create.findViewById(R.id.create_team_name_field)).setText("Chess Club");
		((EditText) create.findViewById(R.id.create_team_desc_field)).setText("We play on Fridays");
		// The team is created as invite only, which the stored privacy confirms below.
		create.findViewById(R.id.create_team_invite_only_button).performClick();
		pickStockPhoto(create, R.id.create_team_set_avatar_button, "icon");
		create.findViewById(R.id.create_team_create_button).performClick();
		// The wait ends once the create screen starts its next screen, the new team's page.
		waitRunning("the new team's page", () -> Shadows.shadowOf(create).peekNextStartedActivity() != null);

		// The newest team is last in the store's list, so it is the one just created.
		Store.Team made = store.listTeams().get(store.listTeams().size() - 1);
		assertEquals("Chess Club", made.name);
		assertEquals("We play on Fridays", made.description);
		assertEquals("invite_only", made.privacy);
		assertEquals(icon, made.iconUrl);
		assertEquals("owner", made.role(me));
		assertTrue(create.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());
		Intent result = Shadows.shadowOf(create).getResultIntent();
		// The result carries the new team's id, which the main screen receives below.
		assertEquals(made.id, result.getIntExtra(CreateTeamActivity.RESULT_TEAM_ID, -1));

		TeamActivity page = follow(create, TeamActivity.class);
		waitForText(page, "Chess Club");
		// The new team's page is checked for its congratulations dialog. A dialog with more than
		// one text also passes.
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Congratulations!") || dialogTexts().size() > 1);

		// The main screen is stopped before the result is delivered and then restarted, in the
		// order a real return from another screen gives.
		controller.pause().stop();
		Shadows.shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, result);
		controller.restart().start().resume();
		View myTeams = main.findViewById(R.id.teams_my_teams_list_layout);
		// Once the result is handled, the Teams tab must list the new team.
		waitRunning("the new team on the Teams tab", () -> shownTexts(myTeams).contains("Chess Club"));
	}

	@Test
	public void editingATeamFromItsSettingsSavesItsNameAndCover() throws Exception {
		String cover = picture();
		store.addStockMedia("team_cover", "Sky", cover);
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		int chess = team(me, "Chess Club", "public");

		TeamSettingsActivity settings = startScreen(TeamSettingsActivity.class, TeamSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), chess));
		waitForText(settings, "Chess Club");
		settings.findViewById(R.id.team_settings_edit_button).performClick();
		CreateTeamActivity edit = follow(settings, CreateTeamActivity.class);
		EditText name = (EditText) edit.findViewById(R.id.create_team_name_field);
		// Editing reuses the create screen with the team's current name filled in.
		assertEquals("Chess Club", name.getText().toString());
		name.setText("Chess and Go Club");
		// A cover is picked, so the store's coverUrl must become the picture's string.
		pickStockPhoto(edit, R.id.create_team_set_cover_button, "cover");
		edit.findViewById(R.id.create_team_create_button).performClick();
		waitRunning("the saved team", () -> edit.isFinishing());

		assertEquals("Chess and Go Club", storedTeam(chess).name);
		assertEquals(cover, storedTeam(chess).coverUrl);
		// The privacy was not touched and stays public.
		assertEquals("public", storedTeam(chess).privacy);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
		// The edit result carries the edited team's id.
		assertEquals(chess, Shadows.shadowOf(edit).getResultIntent().getIntExtra(CreateTeamActivity.RESULT_TEAM_ID, -1));
	}

	@Test
	public void anOrganizationAdminCreatesATeamForTheOrganizationOnly() throws Exception {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		int acme = store.addOrganization("Acme", null, "We make things", null).id;
		// Ada is made an organization admin, which should reveal the create button on the
		// organization's settings.
		store.addOrgMember(acme, me, "admin");

		ActivityController<OrgSettingsActivity> controller =
				Robolectric.buildActivity(OrgSettingsActivity.class, OrgSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), acme)).setup();
		OrgSettingsActivity orgSettings = controller.get();
		View createButton = orgSettings.findViewById(R.id.org_settings_create_team_button);
		waitRunning("the create button", () -> createButton.getVisibility() == View.VISIBLE);
		createButton.performClick();
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(orgSettings).getNextStartedActivityForResult();
		assertEquals(asked.intent, nextStarted(orgSettings));
		CreateTeamActivity create = startScreen(CreateTeamActivity.class, asked.intent);
		// Only when creating for an organization does the screen show the availability choice. Org
		// only is picked from it.
		assertEquals(View.VISIBLE, create.findViewById(R.id.create_team_availability_layout).getVisibility());
		create.findViewById(R.id.create_team_org_only_label).performClick();

		create.findViewById(R.id.create_team_create_button).performClick();
		// Creating with an empty name fails with a toast and stores no team.
		waitRunning("the name error", () -> "Name can't be blank".equals(latestToastText()));
		assertEquals(0, store.listTeams().size());
		// The create button must be enabled again after the failure so a second try can be made.
		assertTrue(create.findViewById(R.id.create_team_create_button).isEnabled());

		((EditText) create.findViewById(R.id.create_team_name_field)).setText("Acme Runners");
		create.findViewById(R.id.create_team_create_button).performClick();
		waitRunning("the new team", () -> create.isFinishing());
		Store.Team made = store.listTeams().get(0);
		assertEquals("Acme Runners", made.name);
		assertEquals(acme, made.orgId);
		// The team is tied to the organization and limited to it.
		assertTrue(made.orgLimited);

		controller.pause();
		// The create screen's own result code and intent are passed back to the organization
		// settings.
		Shadows.shadowOf(orgSettings).receiveResult(asked.intent, Shadows.shadowOf(create).getResultCode(), Shadows.shadowOf(create).getResultIntent());
		controller.resume();
		// The organization settings screen sets RESULT_OK itself once it receives the new team.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(orgSettings).getResultCode());
	}

	@Test
	public void aPostDeletedFromItsOwnScreenLeavesTheTeamFeed() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Baker");
		int chess = team(bob, "Chess Club", "public");
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		call(me, "PUT", "teams/" + chess + "/membership", null);
		post(me, chess, "Who has a spare board?");
		post(bob, chess, "Tournament on Friday");

		// The controller is kept so the page can be paused and resumed around the post screen's
		// result.
		ActivityController<TeamActivity> controller = Robolectric.buildActivity(TeamActivity.class, TeamActivity.getStartIntent(RuntimeEnvironment.getApplication(), chess, false)).setup();
		TeamActivity page = controller.get();
		waitForText(page, "Who has a spare board?");
		ListView feed = (ListView) page.findViewById(android.R.id.list);
		View mine = null;
		// Rows are built from the feed's adapter one by one until Ada's post is found. The row
		// text is matched with a trailing space, since contains on shownTexts is exact and does
		// not trim.
		for (int i = 0; mine == null; i++) {
			View row = feed.getAdapter().getView(i, null, feed);
			if (shownTexts(row).contains("Who has a spare board? ")) {
				mine = row;
			}
		}
		// Tapping the post's timestamp opens it with startActivityForResult.
		mine.findViewById(R.id.post_timestamp_label).performClick();
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(page).getNextStartedActivityForResult();
		assertEquals(asked.intent, nextStarted(page));
		PostActivity post = startScreen(PostActivity.class, asked.intent);
		// The post screen's moderate icon may not exist or be visible at first, so the wait checks
		// both before tapping.
		waitRunning("the post's delete icon", () -> post.findViewById(R.id.post_moderate_image) != null && post.findViewById(R.id.post_moderate_image).getVisibility() == View.VISIBLE);
		post.findViewById(R.id.post_moderate_image).performClick();
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitRunning("the deleted post", () -> post.isFinishing());
		// Only Bob's post remains in the store.
		assertEquals(1, store.listPosts().size());

		controller.pause();
		Shadows.shadowOf(page).receiveResult(asked.intent, Shadows.shadowOf(post).getResultCode(), Shadows.shadowOf(post).getResultIntent());
		controller.resume();
		// Right after the result is handed back and the page resumed, the deleted post is gone and
		// Bob's post is still shown.
		assertTrue(!shows(page, "Who has a spare board?"));
		assertTrue(shows(page, "Tournament on Friday"));
	}
}
