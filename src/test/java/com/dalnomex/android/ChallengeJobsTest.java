/*
 * Robolectric tests that drive the app's challenge screens against an in-memory backend store.
 * Each test first seeds accounts, teams, organizations, challenges, posts and point rewards
 * through JSON requests or direct store calls. It then opens screens and taps their views as a
 * user would. Where one screen starts another, the helpers start the next screen from the captured
 * intent and pass its result back to the caller by hand. Assertions check the texts shown on
 * screen, toasts, result codes and the records left in the store.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import backend.Store;

/** Browse, view and respond to, create and edit, archive or delete challenges, keep score. */
public class ChallengeJobsTest extends AppTestBase {

	/**
	 * One day in milliseconds (86,400,000), used for the start and end offsets passed to
	 * newChallenge.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	// ---------------------------------------------------------------- helpers


	private static String iso(long millis) {
		// The trailing Z is only a literal, so the formatter is pinned to UTC to make it true;
		// epoch 0 formats as 1970-01-01T00:00:00Z. A new formatter is built on each call rather
		// than shared.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/**
	 * Creates a public team for the given account and returns the id read from the response's team
	 * object; the name is pasted into the JSON as it stands.
	 */
	private int newTeam(String token, String name) {
		return api(token, "POST", "teams", "{\"team\":{\"name\":\"" + name + "\",\"privacy_level\":\"public\"}}")
				.getAsJsonObject("team").get("id").getAsInt();
	}

	/** A challenge made by the given account; start and end as offsets in ms from now (null: none). */
	private int newChallenge(String token, String title, String participants, Long start, Long end) {
		// One reading of the clock is the base for both offsets, so start and end keep their exact
		// gap. For example, start null and end 3 * DAY send only an end_time three days ahead, and
		// the server then treats the challenge as already running.
		long now = System.currentTimeMillis();
		// Participants is raw JSON array text such as ["team-7"], inserted without quoting; the
		// description is always "About " plus the title, which the tests later look for on screen.
		String json = "{\"challenge\":{\"title\":\"" + title + "\",\"description\":\"About " + title + "\",\"participants\":" + participants
				+ (start != null ? ",\"start_time\":\"" + iso(now + start) + "\"" : "")
				+ (end != null ? ",\"end_time\":\"" + iso(now + end) + "\"" : "")
				+ ",\"score_type\":\"overall\"}}";
		// Returns the new challenge's id from the response's challenge object.
		return api(token, "POST", "challenges", json).getAsJsonObject("challenge").get("id").getAsInt();
	}

	private String tokenOf(int userId) {
		return store.tokenOf(userId);
	}

	private static boolean shows(View view, String text) {
		// A case-sensitive substring test over every text shown under the view, so "Respond" does
		// not match "You responded" but "1 response" would also match "11 responses".
		return shownTexts(view).stream().anyMatch(t -> t.contains(text));
	}

	/** The direct child of a list that shows the given text (a row the user can tap). */
	private static View row(ViewGroup parent, String text) {
		// Walks down one path only: inside a ListView, the first child showing the text is the
		// tappable row; elsewhere, it descends into the first child group that shows the text.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// The ListView check comes first, so a list's row is returned whole instead of being
			// searched further down.
			if (parent instanceof ListView && shows(child, text)) {
				return child;
			}
			if (child instanceof ViewGroup && shows(child, text)) {
				// The recursive result is returned as is, so if the matching branch holds no
				// ListView the search fails there, even when a later sibling would have matched.
				return row((ViewGroup) child, text);
			}
		}
		throw new AssertionError("No row shows " + text + " in " + shownTexts(parent));
	}

	/** Lets the main looper's clock run on, for the app's delayed runnables and animations. */
	private static void letTimePass() {
		// Advances the main looper's clock by 100 ms and runs whatever falls due, so calling this
		// inside a waitFor condition lets posted work and animations progress between checks.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** An action-bar item's view, found as the user sees it, by its description. */
	private static View actionItem(android.app.Activity screen, int descriptionId) {
		ArrayList<View> found = new ArrayList<View>();
		// The search is by content description, not by visible text, which is how action-bar icons
		// are labelled.
		root(screen).findViewsWithText(found, screen.getString(descriptionId), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Exactly one match is required, so a duplicated or missing item fails here instead of
		// tapping the wrong view.
		assertEquals(1, found.size());
		return found.get(0);
	}

	/** Taps Settings on a challenge's screen, then the entry of the list it shows. */
	private static void settingsEntry(ChallengePostsActivity screen, String entry) {
		actionItem(screen, R.string.lb_settings).performClick();
		// Idling after the tap lets the Settings dialog show before getLatestDialog reads it; the
		// second idle runs whatever the chosen entry posts.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		labelled(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown view whose text is exactly the given one. */
	private static View labelled(View root, String text) {
		// Unlike shows, this needs the whole text to match, which keeps a short label such as
		// "Edit" from matching longer texts.
		View view = shownTextView(root, text);
		if (view == null) {
			throw new AssertionError("Nothing shows " + text);
		}
		return view;
	}

	private static View root(android.app.Activity screen) {
		return screen.getWindow().getDecorView();
	}

	/** Picks a date, then a time, on one of ChallengeChooseTimeActivity's pickers through their dialogs. */
	private static void pick(android.app.Activity screen, int pickerId, int year, int month, int day, int hour, int minute) {
		View picker = screen.findViewById(pickerId);
		// Each tap opens a dialog only after the looper runs, hence the idle before
		// getLatestDialog after each tap.
		picker.findViewById(R.id.time_picker_date_layout).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog dates = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so a calendar month of 3 (March) is passed as 2.
		find(dates.getWindow().getDecorView(), DatePicker.class).updateDate(year, month - 1, day);
		dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		picker.findViewById(R.id.time_picker_time_layout).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog times = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker time = find(times.getWindow().getDecorView(), TimePicker.class);
		// setHour takes the 24-hour clock, so 18 with minute 30 means 6:30 PM.
		time.setHour(hour);
		time.setMinute(minute);
		times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands a finished screen's result back to the screen that started it, which pauses meanwhile as on a device. */
	private static void returnResult(ActivityController<?> caller, Intent started, android.app.Activity finished) {
		// The finished screen must already have called finish, otherwise there would be no final
		// result code or intent to hand back.
		assertTrue(finished.isFinishing());
		// Pausing before the result and resuming after it follows the device's order, where
		// onActivityResult arrives while the caller is paused and before onResume.
		caller.pause();
		Shadows.shadowOf(caller.get()).receiveResult(started, Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
		caller.resume();
		// Idling lets the caller's work after the result, such as redrawing its summary, finish
		// before the test asserts.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The create screen, as a team admin opens it from the team's screen. */
	private static ActivityController<CreateChallengePlusActivity> createFromTeam(int teamId) {
		TeamActivity team = startScreen(TeamActivity.class, TeamActivity.getStartIntent(RuntimeEnvironment.getApplication(), teamId, false));
		// The button becomes visible only after the team's details load, so the test waits for
		// that before tapping it.
		waitFor("the new-challenge button", () -> team.findViewById(R.id.new_post_challenge_layout).getVisibility() == View.VISIBLE);
		team.findViewById(R.id.new_post_challenge_layout).performClick();
		// Returned as a controller rather than an activity so that returnResult can pause and
		// resume the create screen later.
		return open(CreateChallengePlusActivity.class, nextStarted(team));
	}

	/** A challenge's screen, opened by its id as a link to it does, once its details show. */
	private static ChallengePostsActivity viewChallenge(int id) {
		ChallengePostsActivity screen = startScreen(ChallengePostsActivity.class, ChallengePostsActivity.getStartIntent(RuntimeEnvironment.getApplication(), id));
		// The info block becomes visible only once the challenge has loaded, so callers can read
		// its texts right away.
		waitFor("the challenge", () -> screen.findViewById(R.id.challenge_info_layout).getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Opens the participant chooser that a screen started, taps the named row, then Done, and hands the choice back. */
	private static void chooseParticipant(ActivityController<?> caller, Intent choose, String name) {
		ChallengeChooseParticipantsActivity chooser = startScreen(ChallengeChooseParticipantsActivity.class, choose);
		// Waits until the name shows, because row throws at once instead of retrying.
		waitFor("the participants offered", () -> shows(root(chooser), name));
		row((ViewGroup) chooser.findViewById(android.R.id.content), name).performClick();
		// signupNextButton serves as the chooser's Done; without a choice it stays open, as the
		// organization test shows.
		root(chooser).findViewById(R.id.signupNextButton).performClick();
		returnResult(caller, choose, chooser);
	}

	private static <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup carries the screen through create, start and resume; the idle then runs the
		// requests and posts those steps queued.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	// ---------------------------------------------------------------- browse challenges

	@Test
	public void browseTeamChallengesByStateAndOpenOne() {
		// The active challenge has no start and ends in three days; the other one starts in two
		// days, so it counts as scheduled.
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		int team = newTeam(tokenOf(ada), "Rowers");
		int active = newChallenge(tokenOf(ada), "Row a mile", "[\"team-" + team + "\"]", null, 3 * DAY);
		newChallenge(tokenOf(ada), "Swim later", "[\"team-" + team + "\"]", 2 * DAY, 5 * DAY);

		TeamSettingsActivity settings = startScreen(TeamSettingsActivity.class, TeamSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), team));
		waitFor("the team's settings", () -> shows(root(settings), "Challenges"));
		settings.findViewById(R.id.team_settings_challenges_label).performClick();
		ChallengesActivity screen = startScreen(ChallengesActivity.class, nextStarted(settings));
		waitFor("the active challenge", () -> shows(root(screen), "Row a mile"));
		// The first tab lists only running challenges, so the scheduled one must not show yet.
		assertFalse(shows(root(screen), "Swim later"));

		// Tab index 1 holds scheduled challenges, whose rows show their start date instead of a
		// countdown.
		screen.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor("the scheduled challenge", () -> shows(root(screen), "Swim later") && !shows(root(screen), "Row a mile"));
		assertTrue(shows(root(screen), "Starts on"));

		screen.getSupportActionBar().setSelectedNavigationItem(0);
		waitFor("the active challenge again", () -> shows(root(screen), "Row a mile"));
		row((ViewGroup) screen.findViewById(android.R.id.content), "Row a mile").performClick();
		// The tapped row starts the challenge screen, with the challenge's id in the intent.
		Intent open = nextStarted(screen);
		assertEquals(ChallengePostsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(active, open.getIntExtra(ChallengePostsActivity.EXTRA_CHALLENGE_ID, -1));
	}

	// ---------------------------------------------------------------- view a challenge and respond

	@Test
	public void respondToChallengeAndTellTheList() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		int team = newTeam(tokenOf(ada), "Rowers");
		int id = newChallenge(tokenOf(ada), "Row a mile", "[\"team-" + team + "\"]", null, 3 * DAY);

		// as the Me tab's Challenges button does
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ChallengesActivity.start(host, -1, ChallengesActivity.SourceType.ME, false);
		ChallengesActivity list = startScreen(ChallengesActivity.class, nextStarted(host));
		waitFor("the challenge", () -> shows(root(list), "Row a mile"));
		row((ViewGroup) list.findViewById(android.R.id.content), "Row a mile").performClick();
		Intent open = nextStarted(list);
		ChallengePostsActivity screen = startScreen(ChallengePostsActivity.class, open);
		waitFor("the challenge", () -> shows(root(screen), "About Row a mile"));
		// A fresh challenge shows no responses and a call to respond.
		assertTrue(shows(root(screen), "0 responses"));
		assertTrue(shows(root(screen), "You haven't responded yet"));

		screen.findViewById(R.id.challenge_info_respond_label).performClick();
		Intent reply = nextStarted(screen);
		// The response editor is tied to the challenge through this extra, which then shows up as
		// the post's challengeId.
		assertEquals(id, reply.getIntExtra(CreatePostActivity.EXTRA_CHALLENGE_ID, -1));
		CreatePostActivity create = startScreen(CreatePostActivity.class, reply);
		((TextView) create.findViewById(R.id.create_post_editor_field)).setText("Rowed it in nine minutes");
		root(create).findViewById(R.id.post_create_button_label).performClick();
		waitFor("the post", create::isFinishing);
		// No other post exists in this test, so the first listed post is the one just created.
		Store.Post post = store.listPosts().get(0);
		assertEquals(id, post.challengeId);
		assertEquals("Rowed it in nine minutes", post.body);

		// The post screen's result is handed straight back, without a pause, to refresh the count
		// and the "You responded" line.
		Shadows.shadowOf(screen).receiveResult(reply, Shadows.shadowOf(create).getResultCode(), Shadows.shadowOf(create).getResultIntent());
		waitFor("the count", () -> shows(root(screen), "1 response"));
		assertTrue(shows(root(screen), "You responded"));
		ListView posts = (ListView) screen.findViewById(android.R.id.list);
		// Scrolls to the first row after the headers so the new post's row is laid out; the wait
		// below keeps advancing the clock until it renders.
		posts.setSelection(posts.getHeaderViewsCount());
		waitFor("the response", () -> {
			letTimePass();
			return shows(posts, "Rowed it in nine minutes");
		});

		// Having gained a response, the challenge screen sets RESULT_OK, and passing that result
		// to the list updates its row's count and status.
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		Shadows.shadowOf(list).receiveResult(open, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
		waitFor("the list told", () -> shows(root(list), "1 response") && shows(root(list), "You responded"));
	}

	@Test
	public void countdownRunsOutAndClosesTheChallenge() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		int team = newTeam(tokenOf(ada), "Rowers");
		// Ends five minutes from now, with no start, so the screen shows a countdown at once.
		int id = newChallenge(tokenOf(ada), "Sprint", "[\"team-" + team + "\"]", null, 5 * 60 * 1000L);

		ChallengePostsActivity screen = viewChallenge(id);
		waitFor("the countdown", () -> shows(root(screen), "Ends in "));
		assertTrue(shows(root(screen), "Respond"));

		// Six minutes of looper time take the clock past the end, which turns the countdown into
		// an end date and removes the Respond action.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertTrue(shows(root(screen), "Ended on"));
		assertFalse(shows(root(screen), "Respond"));
	}

	// ---------------------------------------------------------------- create and edit a challenge

	@Test
	public void createTeamChallengeWithTimeAndScore() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		int team = newTeam(tokenOf(ada), "Rowers");

		ActivityController<CreateChallengePlusActivity> creating = createFromTeam(team);
		CreateChallengePlusActivity create = creating.get();
		((TextView) create.findViewById(R.id.create_challenge_plus_title_field)).setText("  Row a mile ");
		((TextView) create.findViewById(R.id.create_challenge_plus_desc_field)).setText("On the river");

		create.findViewById(R.id.create_challenge_plus_participant_label).performClick();
		Intent type = nextStarted(create);
		ChallengeChooseTypeActivity typeScreen = startScreen(ChallengeChooseTypeActivity.class, type);
		// A team without an organization: only its own members can take part (the chooser's result is not asked for).
		assertEquals(View.VISIBLE, typeScreen.findViewById(R.id.challenge_choose_type_my_team_layout).getVisibility());
		assertEquals(View.GONE, typeScreen.findViewById(R.id.challenge_choose_type_teams_layout).getVisibility());

		create.findViewById(R.id.create_challenge_plus_time_image).performClick();
		Intent time = nextStarted(create);
		ChallengeChooseTimeActivity timeScreen = startScreen(ChallengeChooseTimeActivity.class, time);
		// The end date is three days ahead, with its time set to 18:30 by the pickers; the saved
		// end must equal those local-time millis exactly.
		DateTime end = DateTime.now().plusDays(3);
		pick(timeScreen, R.id.challenge_choose_end_time_layout, end.getYear(), end.getMonthOfYear(), end.getDayOfMonth(), 18, 30);
		timeScreen.findViewById(R.id.challenge_choose_time_done_layout).performClick();
		returnResult(creating, time, timeScreen);

		create.findViewById(R.id.create_challenge_plus_score_label).performClick();
		Intent score = nextStarted(create);
		ChallengeKeepScoreActivity scoreScreen = startScreen(ChallengeKeepScoreActivity.class, score);
		// Turns score keeping on, then Done returns the choice to the create screen.
		scoreScreen.findViewById(R.id.challenge_keep_score_button_label).performClick();
		root(scoreScreen).findViewById(R.id.signupNextButton).performClick();
		returnResult(creating, score, scoreScreen);
		// The create screen summarizes its choices; all three assertions check texts built from
		// the results handed back above.
		assertTrue(shows(root(create), end.toString("MMM d")));
		assertTrue(shows(root(create), "6:30PM"));
		assertTrue(shows(root(create), "Score keeping is on"));

		root(create).findViewById(R.id.signupNextButton).performClick();
		waitFor("the challenge made", create::isFinishing);
		Intent open = nextStarted(create);
		assertEquals(ChallengePostsActivity.class.getName(), open.getComponent().getClassName());
		// This test made no other challenge, so the first stored challenge is the new one.
		Store.Challenge made = store.challenges.values().iterator().next();
		assertEquals(made.id, open.getIntExtra(ChallengePostsActivity.EXTRA_CHALLENGE_ID, -1));
		assertEquals("Row a mile", made.title);
		assertEquals("On the river", made.description);
		// With no participants chosen, the challenge goes to the team it was created from.
		assertEquals(List.of("team-" + team), made.participants);
		// Score keeping on is stored as the "overall" score type.
		assertEquals("overall", made.scoreType);
		assertEquals(end.withTime(18, 30, 0, 0).getMillis(), made.end.longValue());
	}

	private Store.Organization orgWith(int... members) {
		// Every account passed in joins the new organization with the "member" role.
		Store.Organization org = store.addOrganization("Acme", null, null, null);
		for (int member : members) {
			store.addOrgMember(org.id, member, "member");
		}
		return org;
	}

	private int newOrgTeam(String token, String name, int orgId) {
		// Same as newTeam, but the team is placed in the given organization.
		return api(token, "POST", "teams", "{\"team\":{\"name\":\"" + name + "\",\"privacy_level\":\"public\",\"organization_id\":" + orgId + "}}")
				.getAsJsonObject("team").get("id").getAsInt();
	}

	@Test
	public void createChallengeBetweenTeamsOfTheOrganization() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		// Bob is added straight to the store, and his token is kept so that he can own the
		// Swimmers team.
		String bobToken = store.addUser("bob@example.com", "secret1", "Bob", "Baker");
		int bob = store.findUserByEmail("bob@example.com").id;
		Store.Organization org = orgWith(ada, bob);
		int rowers = newOrgTeam(tokenOf(ada), "Rowers", org.id);
		int swimmers = newOrgTeam(bobToken, "Swimmers", org.id);

		ActivityController<CreateChallengePlusActivity> creating = createFromTeam(rowers);
		CreateChallengePlusActivity create = creating.get();
		((TextView) create.findViewById(R.id.create_challenge_plus_title_field)).setText("Most meters");

		create.findViewById(R.id.create_challenge_plus_participant_label).performClick();
		Intent type = nextStarted(create);
		// Opened through a controller because the type screen starts a chooser of its own and
		// needs that chooser's result handed back.
		ActivityController<ChallengeChooseTypeActivity> choosingType = open(ChallengeChooseTypeActivity.class, type);
		ChallengeChooseTypeActivity typeScreen = choosingType.get();
		// With an organization behind the team, the teams option is offered and leads to the
		// participants chooser.
		typeScreen.findViewById(R.id.challenge_choose_type_teams_layout).performClick();
		Intent choose = nextStarted(typeScreen);
		chooseParticipant(choosingType, choose, "Swimmers");
		// Receiving the chooser's result makes the type screen finish, and returnResult checks
		// this before passing the choice on.
		returnResult(creating, type, typeScreen);
		// Two teams: the one the challenge is created from plus the chosen Swimmers.
		assertTrue(shows(root(create), "2 teams"));

		root(create).findViewById(R.id.signupNextButton).performClick();
		waitFor("the challenge made", create::isFinishing);
		Store.Challenge made = store.challenges.values().iterator().next();
		assertEquals("Most meters", made.title);
		// The creating team comes first and the chosen team second, in the order the participants
		// are stored.
		assertEquals(List.of("team-" + rowers, "team-" + swimmers), made.participants);
	}

	@Test
	public void createOrganizationChallengeShowsMistakesFirst() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		String bobToken = store.addUser("bob@example.com", "secret1", "Bob", "Baker");
		Store.Organization org = orgWith(store.findUserByEmail("bob@example.com").id);
		// Ada administers the organization but belongs to none of its teams, so she can set a
		// challenge only for the organization's teams.
		store.addOrgMember(org.id, ada, "admin");
		int swimmers = newOrgTeam(bobToken, "Swimmers", org.id);

		OrgSettingsActivity settings = startScreen(OrgSettingsActivity.class, OrgSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), org.id));
		waitFor("the organization's settings", () -> shows(root(settings), "Challenges"));
		settings.findViewById(R.id.org_settings_challenges_label).performClick();
		ActivityController<ChallengesActivity> listing = open(ChallengesActivity.class, nextStarted(settings));
		// From the organization's list, the Add action creates an organization-wide challenge.
		actionItem(listing.get(), R.string.lb_add).performClick();
		Intent created = nextStarted(listing.get());
		ActivityController<CreateChallengePlusActivity> creating = open(CreateChallengePlusActivity.class, created);
		CreateChallengePlusActivity create = creating.get();

		// Here the participant label opens the team chooser directly, with no type screen in
		// between.
		create.findViewById(R.id.create_challenge_plus_participant_label).performClick();
		Intent choose = nextStarted(create);
		ChallengeChooseParticipantsActivity chooser = startScreen(ChallengeChooseParticipantsActivity.class, choose);
		waitFor("the organization's teams", () -> shows(root(chooser), "Swimmers"));
		root(chooser).findViewById(R.id.signupNextButton).performClick();
		// Done with nothing chosen shows a toast and keeps the chooser open.
		assertEquals("Please choose at least one team.", latestToastText());
		assertFalse(chooser.isFinishing());
		row((ViewGroup) chooser.findViewById(android.R.id.content), "Swimmers").performClick();
		root(chooser).findViewById(R.id.signupNextButton).performClick();
		returnResult(creating, choose, chooser);
		assertTrue(shows(root(create), "1 team"));

		root(create).findViewById(R.id.signupNextButton).performClick();
		// The blank title is refused only after the save request has returned, so the test waits
		// for the toast; nothing is stored and the screen stays open.
		waitFor("the validation error", () -> "Title can't be blank".equals(latestToastText()));
		assertFalse(create.isFinishing());
		assertTrue(store.challenges.isEmpty());

		((TextView) create.findViewById(R.id.create_challenge_plus_title_field)).setText("Swim relay");
		root(create).findViewById(R.id.signupNextButton).performClick();
		waitFor("the challenge made", create::isFinishing);
		Store.Challenge made = store.challenges.values().iterator().next();
		assertEquals(List.of("team-" + swimmers), made.participants);
		// The challenge is tied to the organization the list was opened for.
		assertEquals(org.id, made.orgId);

		// The finished create screen's result goes back to the list, which then reloads to show
		// the new challenge.
		returnResult(listing, created, create);
		waitFor("the new challenge listed", () -> shows(root(listing.get()), "Swim relay"));
	}

	@Test
	public void editChallengeParticipantsAndTitle() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		int rowers = newTeam(tokenOf(ada), "Rowers");
		int swimmers = newTeam(tokenOf(ada), "Swimmers");
		int divers = newTeam(tokenOf(ada), "Divers");
		// The challenge starts with two of Ada's three teams, so the editor should offer Divers as
		// an addition.
		int id = newChallenge(tokenOf(ada), "Most meters", "[\"team-" + rowers + "\",\"team-" + swimmers + "\"]", null, 3 * DAY);

		ActivityController<ChallengePostsActivity> viewing = open(ChallengePostsActivity.class, ChallengePostsActivity.getStartIntent(RuntimeEnvironment.getApplication(), id));
		ChallengePostsActivity screen = viewing.get();
		waitFor("the challenge", () -> shows(root(screen), "About Most meters"));
		settingsEntry(screen, "Edit");
		Intent edit = nextStarted(screen);
		ActivityController<CreateChallengePlusActivity> editing = open(CreateChallengePlusActivity.class, edit);
		CreateChallengePlusActivity create = editing.get();
		// The editor opens filled in from the existing challenge, including its participant count.
		assertTrue(shows(root(create), "2 teams"));

		create.findViewById(R.id.create_challenge_plus_participant_label).performClick();
		Intent choose = nextStarted(create);
		chooseParticipant(editing, choose, "Divers");
		assertTrue(shows(root(create), "3 teams"));

		((TextView) create.findViewById(R.id.create_challenge_plus_title_field)).setText("Most meters, three teams");
		root(create).findViewById(R.id.signupNextButton).performClick();
		waitFor("the update", create::isFinishing);
		Store.Challenge edited = store.challenges.get(id);
		assertEquals("Most meters, three teams", edited.title);
		// The newly chosen team comes after the two it already had.
		assertEquals(List.of("team-" + rowers, "team-" + swimmers, "team-" + divers), edited.participants);

		// The edit result refreshes the challenge screen the edit was started from.
		returnResult(viewing, edit, create);
		waitFor("the new title", () -> shows(root(screen), "Most meters, three teams"));
	}

	@Test
	public void timeChooserRefusesReversedOrHalfPickedTimes() {
		// A start five days ahead at 9:00 with no end; the false flag is passed through as it
		// stands.
		DateTime start = DateTime.now().plusDays(5).withTime(9, 0, 0, 0);
		ChallengeChooseTimeActivity screen = startScreen(ChallengeChooseTimeActivity.class,
				ChallengeChooseTimeActivity.getStartIntent(RuntimeEnvironment.getApplication(), start, null, false));
		// the given start shows as a picked date does
		assertTrue(shows(root(screen), start.toString("MMM d, yyyy")));
		// An end two days before the start must be refused when Done is tapped.
		DateTime before = start.minusDays(2);
		pick(screen, R.id.challenge_choose_end_time_layout, before.getYear(), before.getMonthOfYear(), before.getDayOfMonth(), 9, 0);
		screen.findViewById(R.id.challenge_choose_time_done_layout).performClick();
		assertEquals("The end date must be after the start date.", latestToastText());
		assertFalse(screen.isFinishing());

		View end = screen.findViewById(R.id.challenge_choose_end_time_layout);
		// Clearing only the end's time leaves a date without a time, which counts as not chosen.
		end.findViewById(R.id.time_picker_time_close_image).performClick();
		screen.findViewById(R.id.challenge_choose_time_done_layout).performClick();
		assertEquals("Please select a start and an end time.", latestToastText());
		assertFalse(screen.isFinishing());

		// With the end's date also cleared, there is no end at all, which the screen accepts.
		end.findViewById(R.id.time_picker_date_close_image).performClick();
		screen.findViewById(R.id.challenge_choose_time_done_layout).performClick();
		assertTrue(screen.isFinishing());
		Intent result = Shadows.shadowOf(screen).getResultIntent();
		// The start comes back unchanged, and the end equals the -1 default, so no end was set.
		assertEquals(start.getMillis(), result.getLongExtra(ChallengeChooseTimeActivity.RESULT_START_DATETIME, -1));
		assertEquals(-1, result.getLongExtra(ChallengeChooseTimeActivity.RESULT_END_DATETIME, -1));
	}

	// ---------------------------------------------------------------- archive or delete a challenge

	@Test
	public void archiveActiveAndDeleteScheduledChallenge() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		int team = newTeam(tokenOf(ada), "Rowers");
		// One challenge runs now and the other starts in two days, so each can have its own
		// settings entry.
		int active = newChallenge(tokenOf(ada), "Row a mile", "[\"team-" + team + "\"]", null, 3 * DAY);
		int later = newChallenge(tokenOf(ada), "Swim later", "[\"team-" + team + "\"]", 2 * DAY, 5 * DAY);

		ChallengePostsActivity screen = viewChallenge(active);
		assertTrue(shows(root(screen), "Respond"));
		settingsEntry(screen, "Archive");
		// The archive goes through the server first, so the test waits for the stored flag, then
		// for the screen to drop Respond.
		waitFor("the archive", () -> store.challenges.get(active).archived);
		waitFor("the archived view", () -> !shows(root(screen), "Respond"));
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());

		ChallengePostsActivity scheduled = viewChallenge(later);
		settingsEntry(scheduled, "Delete");
		// Deleting closes the screen with a toast and RESULT_OK, and the challenge is gone from
		// the store.
		waitFor("the deletion", scheduled::isFinishing);
		assertEquals("Challenge deleted.", latestToastText());
		assertFalse(store.challenges.containsKey(later));
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(scheduled).getResultCode());
	}

	// ---------------------------------------------------------------- keep score: leaderboards and statistics

	/** A post in a challenge by the given account; returns its id. */
	private int respond(String token, int challengeId, String body) {
		// Posts an accomplishment into the challenge as the given account, so it counts as a
		// response.
		return api(token, "POST", "posts", "{\"post\":{\"type\":\"accomplishment\",\"body\":\"" + body + "\",\"challenge_id\":" + challengeId + "}}")
				.getAsJsonObject("post").get("id").getAsInt();
	}

	/**
	 * Four of Ada's teams in one scored challenge, the Rowers named last; ten more people on the Rowers,
	 * of whom Cy (user 2) and Di (user 3) respond; Ada gives Cy 30 points and Di 10, Cy gives Di 20.
	 */
	private int scoredChallenge(int ada) {
		// Set before the four teams are made so that Ada can own all of them.
		store.maxOwnedTeams = 4;
		int rowers = newTeam(tokenOf(ada), "Rowers");
		String teams = "";
		// Each of the three teams is followed by a comma and the Rowers are added last without
		// one, giving a valid array such as "team-2","team-3","team-4","team-1".
		for (String name : new String[] {"Swimmers", "Divers", "Runners"}) {
			teams += "\"team-" + newTeam(tokenOf(ada), name) + "\",";
		}
		teams += "\"team-" + rowers + "\"";
		String[] tokens = new String[10];
		for (int i = 0; i < tokens.length; i++) {
			// Users 0 and 1 are Cy and Di, the rest are User; their last names run No0 to No9, so
			// Cy shows as "Cy No0".
			tokens[i] = store.addUser("user" + i + "@example.com", "secret1", i == 0 ? "Cy" : i == 1 ? "Di" : "User", "No" + i);
			// Every new user joins the Rowers, so the team has eleven members, Ada included.
			api(tokens[i], "PUT", "teams/" + rowers + "/membership", null);
		}
		int id = newChallenge(tokenOf(ada), "Most meters", "[" + teams + "]", null, 3 * DAY);
		int cyPost = respond(tokens[0], id, "Rowed 5000 meters");
		int diPost = respond(tokens[1], id, "Rowed 2000 meters");
		// Cy gets 30 and Di gets 10 + 20, so the Rowers total 60; Ada has given 40 and Cy 20,
		// which is what the encouragement ranking counts.
		api(tokenOf(ada), "POST", "posts/" + cyPost + "/point_rewards", "{\"point_reward\":{\"amount\":30}}");
		api(tokenOf(ada), "POST", "posts/" + diPost + "/point_rewards", "{\"point_reward\":{\"amount\":10}}");
		api(tokens[0], "POST", "posts/" + diPost + "/point_rewards", "{\"point_reward\":{\"amount\":20}}");
		return id;
	}

	private static int at(View view, String text) {
		// The position of a text that matches exactly among the shown texts, or -1; the tests
		// compare positions to check order.
		return shownTexts(view).indexOf(text);
	}

	/** The text shown right after the given one (a row's score after its name, a header's detail after its label). */
	private static String after(View view, String text) {
		List<String> texts = shownTexts(view);
		// If the text isn't shown, indexOf gives -1 and this returns the first shown text, so a
		// missing label gives a wrong value rather than an exception.
		return texts.get(texts.indexOf(text) + 1);
	}

	@Test
	public void leaderboardByScoreAndEncouragementWithFullList() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		int id = scoredChallenge(ada);

		ChallengePostsActivity screen = viewChallenge(id);
		waitFor("the leaders", () -> shows(root(screen), "Top Teams"));
		// Only the Rowers have posts, and their two posts earned 30 + 30 = 60.
		assertEquals("60", after(root(screen), "Rowers"));
		((View) labelled(root(screen), "View").getParent()).performClick();
		ChallengeLeaderboardActivity leaders = startScreen(ChallengeLeaderboardActivity.class, nextStarted(screen));
		waitFor("the individual scores", () -> shows(root(leaders), "Top Individual Scores"));
		assertTrue(shows(root(leaders), "Top Team Scores"));
		// By score, Cy's 30 puts him above Ada, who has none.
		assertTrue(at(root(leaders), "Cy No0") < at(root(leaders), "Ada Lovelace"));

		// The filter switches the ranking to points given, where Ada's 40 rank above Cy's 20.
		leaders.findViewById(R.id.leaderboard_filter_layout).performClick();
		waitFor("the encouragement ranking", () -> shows(root(leaders), "Top Encouraging Individuals"));
		assertTrue(shows(root(leaders), "Top Encouraging Teams"));
		assertEquals("40", after(root(leaders), "Ada Lovelace"));
		assertTrue(at(root(leaders), "Ada Lovelace") < at(root(leaders), "Cy No0"));

		// eleven people: the list shows ten, and "see all" opens the whole ranking under the same filter
		leaders.findViewById(R.id.leaderboard_bottom_scoreview).findViewById(R.id.score_footer_label).performClick();
		Intent all = nextStarted(leaders);
		// The whole list is loaded from the members URL, and score_type=encouraging keeps the
		// filter that was chosen.
		assertEquals("challenges/" + id + "/members?score_type=encouraging", all.getStringExtra(ScoreListActivity.EXTRA_API_URL));
		ScoreListActivity list = startScreen(ScoreListActivity.class, all);
		waitFor("the full list", () -> shows(root(list), "Ada Lovelace"));
		assertTrue(shows(root(list), "Top Encouraging Individuals"));
		// The full list keeps the same order as the leaderboard.
		assertTrue(at(root(list), "Ada Lovelace") < at(root(list), "Cy No0"));
	}

	@Test
	public void statisticsAndOneStatisticInFull() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		int id = scoredChallenge(ada);

		ChallengePostsActivity screen = viewChallenge(id);
		screen.findViewById(R.id.challenge_info_stats_label).performClick();
		ChallengeStatsActivity stats = startScreen(ChallengeStatsActivity.class, nextStarted(screen));
		waitFor("the statistics", () -> shows(root(stats), "Participation"));
		// two posts over four teams; 60 points over four teams; 2 of the Rowers' 11 posted
		assertEquals("Average: 0.5", after(root(stats), "Posts"));
		// 4.55% is the average of 18.18% (2 of 11 Rowers) and 0% for the other three teams: 18.18
		// / 4 = 4.545, shown rounded.
		assertEquals("Average: 15", after(root(stats), "Points"));
		assertEquals("Average: 4.55%", after(root(stats), "Participation"));
		assertTrue(shows(root(stats), "18.18%"));
		// The statistics screen shows only some teams, so the team without posts is not listed
		// until the full list is opened.
		assertFalse(shows(root(stats), "Runners"));

		ViewGroup statViews = (ViewGroup) stats.findViewById(R.id.empty_layout);
		// The second statistic view here is the Points one; its footer opens every team's scores
		// for that statistic.
		statViews.getChildAt(1).findViewById(R.id.score_footer_label).performClick();
		ScoreListActivity list = startScreen(ScoreListActivity.class, nextStarted(stats));
		waitFor("every team's points", () -> shows(root(list), "Runners"));
		assertTrue(shows(root(list), "Points"));
		assertTrue(shows(root(list), "Average: 15"));
		// The full list shows the same 60 for the Rowers as the leaderboard did.
		assertEquals("60", after(root(list), "Rowers"));
	}
}
