/*
 * Robolectric tests drive the profile, connections, friend-finding, search, statistics and badge
 * screens against the backend Store held by the base class, and check both the text on screen and
 * the records the Store ends up with. Each test signs in, seeds the Store with users, follows,
 * activities, points or badges, and then starts a screen. Most tests move to the next screen by
 * reading the intent the current one fired through nextStarted. Work that finishes later is
 * awaited by polling predicates with waitFor or waitRunning. The private helpers at the end add
 * users, build PNG images, and tap dialog items, dropdown entries and follow icons the way a user
 * would.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.dalnomex.android.notifications.LKNotificationDispatcher;
import com.dalnomex.android.views.BadgeDialog;
import com.dalnomex.android.views.ProfileListView;

import backend.Store;

/** Profiles, connections, finding people, statistics, badges. */
public class ProfileJobsTest extends AppTestBase {

	// ---------------------------------------------------------------- my profile, edit it

	@Test
	public void viewAndEditMyProfileWithANewCover() throws Exception {
		// signIn returns the signed-in user's id, which is used later to read that user's stored
		// record.
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// A controller is used instead of startScreen so the main screen can be paused and resumed
		// around the profile screens, as Android does when another activity covers it.
		ActivityController<LkActivity> home = Robolectric.buildActivity(LkActivity.class, new Intent()).setup();
		LkActivity lk = home.get();
		ViewPager tabs = (ViewPager) lk.findViewById(R.id.lk_pager);
		TextView name = (TextView) lk.findViewById(R.id.me_header_profile_name_label);
		// The header name is only checked after the Me tab is selected, and waitRunning polls
		// until the loaded name appears.
		tabs.setCurrentItem(LkActivity.ME_TAB_INDEX);
		waitRunning("the Me tab's header", () -> "Ada Lovelace".contentEquals(name.getText()));
		lk.findViewById(R.id.me_header_profile_layout).performClick();
		home.pause();
		// nextStarted returns the intent fired by the header click, so building the profile from
		// it also checks that the click opens ProfileActivity.
		ActivityController<ProfileActivity> pc = Robolectric.buildActivity(ProfileActivity.class, nextStarted(lk)).setup();
		ProfileActivity profile = pc.get();
		// An empty bio shows this placeholder, so its presence means the profile has loaded.
		waitFor("my profile", () -> texts(profile).contains("Ada hasn't written a bio yet."));
		assertTrue(texts(profile).containsAll(List.of("Ada Lovelace", "Edit", "Share")));

		clickText(profile, "Edit");
		pc.pause();
		// The main screen is already paused, so the edit screen opens over the paused profile,
		// following the usual lifecycle order.
		EditProfileActivity edit = startScreen(EditProfileActivity.class, nextStarted(profile));
		((TextView) edit.findViewById(R.id.edit_profile_first_name_field)).setText("Augusta");
		((TextView) edit.findViewById(R.id.edit_profile_bio_field)).setText("Counts things.");
		((TextView) edit.findViewById(R.id.edit_profile_location_city_field)).setText("London");
		// The cover button opens a chooser dialog, and the gallery item fires a pick intent.
		// receiveResult then answers that intent with a PNG file URI, as a gallery would.
		edit.findViewById(R.id.edit_profile_cover_button).performClick();
		pickItem("Choose from Gallery");
		Shadows.shadowOf(edit).receiveResult(nextStarted(edit), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pngFile())));
		// The button label changes to "Update Cover Photo" once the upload is done, so Save is
		// only pressed after the cover exists on the server.
		waitFor("the cover upload", () -> texts(edit).contains("Update Cover Photo"));
		clickText(edit, "Save");
		// Saving does not finish at once, and the screen finishes only after it succeeds.
		waitFor("the save", edit::isFinishing);

		assertEquals("Your profile was updated.", latestToastText());
		Store.User stored = store.getUser(me);
		assertEquals("Counts things.", stored.profile);
		assertEquals("London", stored.city);
		// Only one upload exists, so the first value in the uploads map is the cover. Its category
		// and url must match the user's stored coverUrl.
		assertEquals("user_cover", store.uploads.values().iterator().next().category);
		assertEquals(store.uploads.values().iterator().next().url, stored.coverUrl);
		// Resuming the profile makes it load again, and the new bio and city then appear.
		pc.resume();
		waitFor("the changed profile", () -> texts(profile).containsAll(List.of("Counts things.", "London")));

		// back on the main screen, a refresh of the Home tab marks the Me tab's header stale: the next
		// selection shows the new name
		pc.pause();
		home.resume();
		tabs.setCurrentItem(0);
		// The one-element array is a mutable flag that the observer lambda can set.
		boolean[] refreshed = new boolean[1];
		// The observer fires when the current user is refreshed, and the pull-down on the Home
		// feed causes that refresh.
		CurrentUser.get(true).addObserver((user, change) -> refreshed[0] = true);
		// The feed list's parent is the container that handles the pull-down gesture.
		pullDown((View) lk.findViewById(R.id.feed_list).getParent());
		waitRunning("the refreshed user", () -> refreshed[0]);
		tabs.setCurrentItem(LkActivity.ME_TAB_INDEX);
		// This is the header TextView found at the start of the test. It shows the new first name
		// only after the Me tab is selected again.
		waitRunning("the renamed header", () -> "Augusta Lovelace".contentEquals(name.getText()));
	}

	/**
	 * Covers a validation error, the prompt about unsaved changes, and a save that sends a new
	 * profile picture together with the edited fields.
	 */
	@Test
	public void editProfileShowsFieldErrorsAsksBeforeDroppingChangesAndSendsANewPicture() throws Exception {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		EditProfileActivity edit = startScreen(EditProfileActivity.class, new Intent(app(), EditProfileActivity.class));
		((TextView) edit.findViewById(R.id.edit_profile_first_name_field)).setText("");
		clickText(edit, "Save");
		TextView errors = (TextView) edit.findViewById(R.id.edit_profile_validation_errors_label);
		waitFor("the field error", () -> errors.getVisibility() == View.VISIBLE && errors.getText().length() > 0);
		// The error label lists each error after a bullet, and trim removes the whitespace around
		// that list.
		assertEquals("• First name can't be blank", errors.getText().toString().trim());
		// The stored name is unchanged, which shows the failed save sent nothing.
		assertEquals("Ada", store.getUser(me).firstName);
		assertFalse(edit.isFinishing());

		// Going back with unsaved edits asks for confirmation first, and "No" keeps the edit
		// screen open.
		edit.onBackPressed();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("You have unsaved changes. Leave without saving?",
				((TextView) prompt.findViewById(org.holoeverywhere.R.id.message)).getText().toString());
		clickText(prompt.getWindow().getDecorView(), "No");
		assertFalse(edit.isFinishing());

		// A new picture goes with the fields, the bio among them, as a multipart PUT me.
		((TextView) edit.findViewById(R.id.edit_profile_first_name_field)).setText("Augusta");
		((TextView) edit.findViewById(R.id.edit_profile_bio_field)).setText("Counts things.");
		// The picture button uses the same chooser and gallery result as the cover, but the image
		// is sent with the Save request.
		edit.findViewById(R.id.edit_profile_picture_button).performClick();
		pickItem("Choose from Gallery");
		Shadows.shadowOf(edit).receiveResult(nextStarted(edit), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pngFile())));
		clickText(edit, "Save");
		waitFor("the save", edit::isFinishing);
		assertEquals("Augusta", store.getUser(me).firstName);
		assertEquals("Counts things.", store.getUser(me).profile);
		// The server stores the new picture under a URL that starts with "images/".
		assertTrue(store.getUser(me).profileImageUrl.startsWith("images/"));
	}

	/** A pull down reloads the first page, though the short list was read to its end. */
	@Test
	public void pullingDownMyProfileShowsAPostMadeElsewhere() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// The post is made directly through the API with Ada's token, so the app does not know
		// about it until it loads again.
		api(store.tokenOf(me), "POST", "posts", "{\"post\":{\"type\":\"thought\",\"body\":\"First note\"}}");
		ProfileActivity profile = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(app(), me, "Ada Lovelace", null, false));
		waitRunning("my post", () -> texts(profile).toString().contains("First note"));

		api(store.tokenOf(me), "POST", "posts", "{\"post\":{\"type\":\"thought\",\"body\":\"Second note\"}}");
		// The pull-down is applied to the profile list's own refresh layout, which reloads the
		// first page.
		pullDown(((ProfileListView) profile.findViewById(android.R.id.list)).getPullToRefreshLayout());
		waitRunning("the new post", () -> texts(profile).toString().contains("Second note"));
	}

	// ---------------------------------------------------------------- follow, unfollow, accept, deny

	@Test
	public void followAndUnfollowSomeone() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		int bob = addUser("bob", "Bob", "Babbage");
		ProfileActivity profile = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(app(), bob, "Bob Babbage", null, false));
		waitFor("Bob's profile", () -> texts(profile).contains("Follow"));
		assertTrue(texts(profile).containsAll(List.of("Bob Babbage", "Send a Message")));

		clickText(profile, "Follow");
		waitFor("following", () -> texts(profile).contains("Following"));
		// Follows are keyed "follower>followed", and a follow of a public user is confirmed at
		// once.
		assertEquals("confirmed", store.follows.get(me + ">" + bob));

		clickText(profile, "Following");
		waitFor("not following", () -> texts(profile).contains("Follow"));
		// Unfollowing removes the entry entirely.
		assertNull(store.follows.get(me + ">" + bob));
	}

	/**
	 * Covers a follow request to a private user, and accepting or denying requests made to the
	 * signed-in user.
	 */
	@Test
	public void privateUserGetsARequestAndRequestsToMeAreAcceptedOrDenied() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		int cy = addUser("cy", "Cy", "Clerk"), dee = addUser("dee", "Dee", "Dalton"), eve = addUser("eve", "Eve", "Ellis");
		// Cy is private, so following Cy makes a pending request.
		store.getUser(cy).isPublic = false;
		// Dee and Eve each have a pending request to follow Ada.
		store.follows.put(dee + ">" + me, "pending");
		store.follows.put(eve + ">" + me, "pending");
		// Activity 77 is the notification for Dee's request. Opening Dee's profile with "77" below
		// must mark it read.
		Store.Activity request = new Store.Activity();
		request.id = 77;
		request.userId = me;
		request.actorId = dee;
		request.action = "follow";
		request.targetType = "user";
		request.sentence = "Dee Dalton asked to follow you.";
		request.internalUri = "users/" + dee;
		store.activities.put(request.id, request);

		ProfileActivity cyProfile = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(app(), cy, "Cy Clerk", null, false));
		waitFor("Cy's profile", () -> texts(cyProfile).contains("Follow"));
		clickText(cyProfile, "Follow");
		waitFor("the request", () -> texts(cyProfile).contains("Request Sent"));
		assertEquals("pending", store.follows.get(me + ">" + cy));

		// Opened from the request's activity item, which is marked read.
		ProfileActivity deeProfile = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(app(), dee, "Dee Dalton", "77", false));
		// The banner uses the requester's first name.
		waitFor("Dee's request", () -> texts(deeProfile).contains("Dee has requested to follow you"));
		assertTrue(store.activities.get(77).read);
		clickText(deeProfile, "Accept");
		// The Accept button goes away once the request is answered.
		waitFor("accepted", () -> !texts(deeProfile).contains("Accept"));
		assertEquals("confirmed", store.follows.get(dee + ">" + me));

		ProfileActivity eveProfile = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(app(), eve, "Eve Ellis", null, false));
		waitFor("Eve's request", () -> texts(eveProfile).contains("Eve has requested to follow you"));
		clickText(eveProfile, "Deny");
		waitFor("denied", () -> !texts(eveProfile).contains("Deny"));
		// Denying removes the pending entry instead of marking it in some way.
		assertNull(store.follows.get(eve + ">" + me));
	}

	// ---------------------------------------------------------------- someone's connections

	@Test
	public void browseSomeonesConnections() {
		signIn("ada@example.com", "Ada", "Lovelace");
		int bob = addUser("bob", "Bob", "Babbage"), cy = addUser("cy", "Cy", "Clerk"), dee = addUser("dee", "Dee", "Dalton");
		// Bob follows Cy and Dee follows Bob, so Bob's connections are Cy (followed) and Dee
		// (follower).
		store.follows.put(bob + ">" + cy, "confirmed");
		store.follows.put(dee + ">" + bob, "confirmed");
		ProfileActivity profile = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(app(), bob, "Bob Babbage", null, false));
		waitFor("Bob's profile", () -> texts(profile).contains("Follow"));

		clickText(profile, "Connections");
		ConnectionsActivity connections = startScreen(ConnectionsActivity.class, nextStarted(profile));
		waitFor("all connections", () -> texts(connections).containsAll(List.of("Cy Clerk", "Dee Dalton")));
		pickDropdown(connections, "Followers");
		// The Followers filter keeps only Dee.
		waitFor("the followers", () -> !texts(connections).contains("Cy Clerk") && texts(connections).contains("Dee Dalton"));
		pickDropdown(connections, "Shared");
		// Ada follows no one, so no connection is shared with Bob.
		waitFor("no shared connections", () -> texts(connections).contains("You and Bob Babbage have no connections in common."));

		pickDropdown(connections, "Following");
		waitFor("the followed", () -> texts(connections).contains("Cy Clerk"));
		clickText(connections, "Cy Clerk");
		// Tapping a connection fires an intent carrying that user's id.
		assertEquals(cy, nextStarted(connections).getIntExtra(ProfileActivity.EXTRA_USER_ID, 0));
	}

	// ---------------------------------------------------------------- find friends, suggested people

	@Test
	public void suggestedPeopleAreFollowedFromTheList() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		addUser("bob", "Bob", "Babbage");
		int cy = addUser("cy", "Cy", "Clerk");
		// The suggested people screen is reached through the Next button on the suggested teams
		// screen.
		SuggestedTeamsActivity teams = startScreen(SuggestedTeamsActivity.class, new Intent(app(), SuggestedTeamsActivity.class));
		clickText(teams, "Next");
		SuggestedPeopleActivity people = startScreen(SuggestedPeopleActivity.class, nextStarted(teams));
		waitFor("the suggestions", () -> texts(people).containsAll(List.of("Bob Babbage", "Cy Clerk")));

		// Tapping a suggested row switches between follow and unfollow, and the row's icon shows
		// the current state.
		clickText(people, "Cy Clerk");
		waitFor("the follow", () -> followIcon(people, "Cy Clerk") == R.drawable.sharing_checkmark);
		assertEquals("confirmed", store.follows.get(me + ">" + cy));
		clickText(people, "Cy Clerk");
		waitFor("the unfollow", () -> followIcon(people, "Cy Clerk") == R.drawable.teaminvites_plus_icon);
		assertNull(store.follows.get(me + ">" + cy));
	}

	@Test
	public void findFriendsListsTheLinkedCircleAndAsksToLinkAnother() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		int bob = addUser("bob", "Bob", "Babbage");
		addUser("cy", "Cy", "Clerk");
		// Ada and Bob both have a Twitter link and Cy has none, so only Bob should be listed as a
		// Twitter friend.
		store.addLink(store.getUser(me), "twitter", "t-ada");
		store.addLink(store.getUser(bob), "twitter", "t-bob");
		// The refresh loads the new link into the current user. The wait makes sure the provider
		// list is filled before the screen reads it.
		CurrentUser.refresh();
		waitFor("the linked account", () -> CurrentUser.get(true).getSharingProviders() != null
				&& !CurrentUser.get(true).getSharingProviders().isEmpty());
		LkActivity lk = startScreen(LkActivity.class, new Intent());
		// The More button opens a menu dialog that contains "Find Friends".
		lk.findViewById(R.id.lk_more_image).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Find Friends");
		FindFriendsActivity find = startScreen(FindFriendsActivity.class, nextStarted(lk));
		waitFor("Twitter friends", () -> texts(find).contains("Bob Babbage"));
		assertFalse(texts(find).contains("Cy Clerk"));
		clickText(find, "Bob Babbage");
		assertEquals(bob, nextStarted(find).getIntExtra(ProfileActivity.EXTRA_USER_ID, 0));

		// Ada has no Facebook link, so choosing it shows a prompt and the friends list ends up
		// empty.
		clickText(find, "Facebook");
		Dialog connect = ShadowDialog.getLatestDialog();
		assertEquals("Connect your Facebook account in Settings first.",
				((TextView) connect.findViewById(org.holoeverywhere.R.id.message)).getText().toString());
		assertTrue(((FindFriendsActivity.FriendsListView) find.findViewById(R.id.find_friends_list)).getItemList().isEmpty());
	}

	// ---------------------------------------------------------------- search people

	@Test
	public void searchPeopleAndOpenAResult() {
		signIn("ada@example.com", "Ada", "Lovelace");
		int bob = addUser("bob", "Bob", "Babbage");
		addUser("cy", "Cy", "Clerk");
		LkActivity lk = startScreen(LkActivity.class, new Intent());
		lk.findViewById(R.id.lk_search_image).performClick();
		UserSearchActivity search = startScreen(UserSearchActivity.class, nextStarted(lk));
		waitFor("everyone", () -> texts(search).containsAll(List.of("Bob Babbage", "Cy Clerk")));
		// The signed-in user is left out of the results.
		assertFalse(texts(search).contains("Ada Lovelace"));

		((TextView) search.getWindow().getDecorView().findViewById(R.id.lk_search_field)).setText("babb");
		// This moves the main looper's clock forward 500 ms so tasks delayed by typing run before
		// the list is checked.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor("the match", () -> !texts(search).contains("Cy Clerk"));
		assertTrue(texts(search).contains("Bob Babbage"));

		clickText(search, "Bob Babbage");
		ProfileActivity profile = startScreen(ProfileActivity.class, nextStarted(search));
		waitFor("Bob's profile", () -> texts(profile).containsAll(List.of("Bob Babbage", "Follow")));
		assertEquals(bob, profile.getIntent().getIntExtra(ProfileActivity.EXTRA_USER_ID, 0));
	}

	// ---------------------------------------------------------------- my statistics

	@Test
	public void myStatisticsWeeklyAndDaily() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// Ada is given 30 points, which should show as points earned today.
		store.addPoints(me, 30);
		LkActivity lk = startScreen(LkActivity.class, new Intent());
		lk.findViewById(R.id.me_header_stats_layout).performClick();
		StatsActivity stats = startScreen(StatsActivity.class, nextStarted(lk));
		waitFor("the statistics", () -> texts(stats).contains("Points Earned"));
		ViewPager pager = (ViewPager) stats.findViewById(R.id.stats_pager);
		// The weekly pager holds 12 pages, and the current week is the last one, at index 11.
		assertEquals("the current week, last of 12", 11, pager.getCurrentItem());
		assertTrue(texts(stats).containsAll(List.of("Ada Lovelace", "30", "Points Earned")));
		assertFalse("only the earned ribbon shows", texts(stats).contains("Points Given"));

		pickDropdown(stats, "Daily");
		waitFor("the daily view", () -> texts(stats).contains("Sun"));
		// These steps find the Sunday that starts this week in UTC. DAY_OF_WEEK is 1 for Sunday,
		// so on a Wednesday (4) today is 3 and the date moves back 3 days to Sunday.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int today = now.get(Calendar.DAY_OF_WEEK) - 1;
		now.add(Calendar.DAY_OF_MONTH, -today);
		SimpleDateFormat day = new SimpleDateFormat("MMM d", Locale.US);
		day.setTimeZone(now.getTimeZone());
		String sunday = day.format(now.getTime());
		// The daily page for the current week is titled "MMM d - …", starting with that Sunday.
		assertTrue(pager.getAdapter().getPageTitle(11).toString().startsWith(sunday + " - "));
		// Rows: the day names, then a title and a value row per figure; points earned is the second.
		int shown = 0;
		// Only pages the pager has already created are its children. Exactly one of them must show
		// the 30 points, in today's column, with zeros on every other day.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TableLayout week = find(pager.getChildAt(i), TableLayout.class);
			// Row 3 is the Points Earned title row, and row 4 holds its daily values.
			assertEquals("Points Earned", ((TextView) week.getChildAt(3).findViewById(R.id.stats_table_row_header_label)).getText().toString());
			TableRow points = (TableRow) week.getChildAt(4);
			if (!"30".equals(((TextView) points.getChildAt(today)).getText().toString())) continue;
			for (int d = 0; d < 7; d++) assertEquals(d == today ? "30" : "0", ((TextView) points.getChildAt(d)).getText().toString());
			shown++;
		}
		assertEquals("today's points in this week's page", 1, shown);
	}

	// ---------------------------------------------------------------- badges, new-badge popup

	@Test
	public void badgesOfAProfileAndOneBadge() throws Exception {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// One stored image serves both badges, and addImage returns its URL.
		String image = store.addImage(png(), "image/png");
		store.addBadge("first-post", "First Post", "Wrote a first post.", "Post once", image, 1);
		store.addBadge("marathon", "Marathon", "Posted 30 days running.", "Post 30 days", image, 3);
		// Only First Post is awarded, so Marathon stays unearned.
		store.awardBadge(me, "first-post", 1);
		ProfileActivity profile = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(app(), me, "Ada Lovelace", null, false));
		waitFor("my profile", () -> texts(profile).contains("Edit"));

		clickText(profile, "Badges");
		BadgesActivity badges = startScreen(BadgesActivity.class, nextStarted(profile));
		waitFor("the badges", () -> texts(badges).containsAll(List.of("First Post", "Marathon")));
		assertTrue(texts(badges).contains("You've earned 1 badge"));
		// An earned badge's title is darker than the title of a badge not earned yet.
		assertEquals(0xFF777777, shownTextView(badges.getWindow().getDecorView(), "First Post").getCurrentTextColor());
		assertEquals("not earned yet", 0xFFAAAAAA, shownTextView(badges.getWindow().getDecorView(), "Marathon").getCurrentTextColor());

		// The title's parent is the badge tile, and tapping the image in it opens that badge.
		View tile = (View) shownTextView(badges.getWindow().getDecorView(), "First Post").getParent();
		tile.findViewById(R.id.badge_item_image).performClick();
		BadgeActivity badge = startScreen(BadgeActivity.class, nextStarted(badges));
		waitFor("the badge", () -> texts(badge).contains("Wrote a first post."));
		assertTrue(texts(badge).contains("First Post"));
		assertTrue(texts(badge).stream().anyMatch(t -> t.startsWith("You earned this badge ")));

		// Marathon is opened directly by slug and user id, with no tap involved.
		BadgeActivity marathon = startScreen(BadgeActivity.class, new Intent(app(), BadgeActivity.class)
				.putExtra(BadgeActivity.EXTRA_BADGE_SLUG, "marathon").putExtra(BadgeActivity.EXTRA_USER_ID, me));
		// A badge that is not earned yet shows its first level and no "earned" line.
		waitFor("the badge not earned yet", () -> texts(marathon).contains("Level 1"));
		assertFalse(texts(marathon).stream().anyMatch(t -> t.contains("earned this")));
	}

	@Test
	public void newBadgePopsUpOnTheResumedScreenOnly() throws Exception {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		store.addBadge("first-post", "First Post", "Wrote a first post.", "Post once", store.addImage(png(), "image/png"), 1);
		store.awardBadge(me, "first-post", 1);
		// A controller is used so the test can pause and resume the screen around the broadcasts.
		ActivityController<StatsActivity> sc = Robolectric.buildActivity(StatsActivity.class, new Intent(app(), StatsActivity.class)).setup();

		sc.pause();
		// The broadcast is sent while the screen is paused. idle runs any receivers, and no dialog
		// may appear.
		app().sendBroadcast(new Intent(BadgeDialog.BADGE_ACTION).putExtra("userId", me).putExtra("badgeSlug", "first-post")
				.putExtra("badgeUrl", "http://localhost:" + PORT + "/" + store.badges.get("first-post").imageUrl).putExtra("badgeTitle", "First Post"), BadgeDialog.BADGE_PERMISSION);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue("no popup while paused", ShadowDialog.getShownDialogs().isEmpty());
		sc.resume();
		// After resume, the dispatcher sends the badge broadcast again, and this time a popup
		// shows. The count of one shows the broadcast sent while paused did not leave a second
		// popup waiting.
		LKNotificationDispatcher.sendBadgeBroadcast(app(), me, "first-post");
		waitFor("the popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("First Post", ((TextView) popup.findViewById(R.id.badge_dialog_title_label)).getText().toString());

		// Tapping the popup's image opens that badge for that user.
		popup.findViewById(R.id.badge_dialog_image).performClick();
		Intent badge = nextStarted(sc.get());
		assertEquals("first-post", badge.getStringExtra(BadgeActivity.EXTRA_BADGE_SLUG));
		assertEquals(me, badge.getIntExtra(BadgeActivity.EXTRA_USER_ID, 0));
	}

	// ---------------------------------------------------------------- helpers

	private int addUser(String name, String first, String last) {
		// Every added user gets the same password. The id is read back by email.
		store.addUser(name + "@example.com", "secret1", first, last);
		return store.findUserByEmail(name + "@example.com").id;
	}

	/**
	 * This is the Robolectric application, used as the context for intents and broadcasts.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds an 8×8 PNG in memory, used as badge image data.
	 */
	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A picture in the gallery. */
	private static File pngFile() throws Exception {
		// The temporary file stands for a gallery photo and is deleted when the JVM exits.
		File photo = File.createTempFile("photo", ".png");
		photo.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		return photo;
	}

	/** Picks an item of the latest dialog's list by its text. */
	private static void pickItem(String text) {
		// find returns a ListView inside the latest dialog, which is the chooser.
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by their string form, so the adapter may hold any object whose
			// string is the label.
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				// A new row view is passed, and the position is used as the item id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("No item " + text);
	}

	/** Picks an entry of the action bar's dropdown, as a tap on it does. */
	private static void pickDropdown(Activity activity, String label) {
		// A Spinner in the window is taken as the action bar's dropdown.
		Spinner spinner = find(activity.getWindow().getDecorView(), Spinner.class);
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (label.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
				spinner.setSelection(i);
				// The selection callback is posted to the main looper, and idling it runs the
				// screen's listener before this method returns.
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No dropdown entry " + label);
	}

	/** The resource id of the follow icon in the suggested-people row that shows this name. */
	private static int followIcon(Activity activity, String name) {
		// The method climbs from the name's TextView to the nearest ancestor with a click
		// listener, which is taken as the row.
		View row = shownTextView(activity.getWindow().getDecorView(), name);
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		ImageView icon = row.findViewById(R.id.team_member_moderate_image);
		// getCreatedFromResId gives the resource id the drawable was made from, so callers can
		// compare it with R.drawable ids.
		return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
