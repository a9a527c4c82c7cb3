/*
 * Robolectric tests of notifications: the activity feed on the Me tab, GCM pushes and their action
 * buttons, the polling fallback, deep links and the Muzei art source. Tests seed the backend
 * through `api` and `store`, then deliver GCM broadcasts with `pushMessage`. Robolectric only
 * records the services the app starts, so `runNextService` runs the oldest one explicitly, and
 * results are then read from `ShadowNotificationManager` by tag and id. Order matters:
 * `gcmRegistered` must run before `LkActivity` starts when a test expects no polling alarm or
 * started services. Deep links are resolved through the package manager to the router activity,
 * and the Muzei test drives the art source with protocol intents and reads back the states it
 * sent.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.google.android.apps.muzei.api.internal.ProtocolConstants;
import com.google.android.apps.muzei.api.internal.SourceState;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.muzei.SpireTeamArtService;
import com.dalnomex.android.notifications.LKGCMIntentService;
import com.dalnomex.android.notifications.LKNotificationActionService;
import com.dalnomex.android.notifications.NotificationCheckReceiver;
import com.dalnomex.android.notifications.NotificationCheckService;

import backend.Store;

/**
 * The activity feed on the Me tab, push notifications and their buttons,
 * deep links through the router, and the Muzei art source.
 */
public class NotificationJobsTest extends AppTestBase {

	/**
	 * The single application instance used for broadcasts, system services and shadows throughout.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// ---------------------------------------------------------------- helpers


	private int comment(String token, int postId, String body) throws IOException {
		// Returns the new comment's id; the body is spliced into the JSON unescaped, so it must
		// hold no quotes.
		return api(token, "POST", "posts/" + postId + "/comments", "{\"comment\":{\"body\":\"" + body + "\"}}").getAsJsonObject("comment").get("id").getAsInt();
	}

	/** The newest activity the stand-in holds for a user. */
	private Store.Activity lastActivity(int userId) {
		List<Store.Activity> l = store.listActivities(userId);
		// An empty list makes this `get(-1)` throw, so it is called only after an activity has
		// been created for the user.
		return l.get(l.size() - 1);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
	}

	/** A GCM message as Google's servers deliver it: a RECEIVE broadcast to the app's receiver. */
	private void pushMessage(Integer activityId) {
		// The category is the app's package name, so the broadcast matches the app's GCM receiver
		// filter.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// A null id leaves out the `a_id` extra entirely, which is how one test sends a push with
		// no activity.
		if (activityId != null) {
			message.putExtra("a_id", String.valueOf(activityId));
		}
		app.sendBroadcast(message);
		// Idling the main looper runs the receiver, which starts the GCM intent service that
		// `runNextService` then picks up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the next service that the app asked to start (oldest first), as Android would. */
	private <T extends Service> T runNextService(Class<T> expected) {
		// `getNextStartedService` removes and returns the oldest recorded start, or null if none
		// was made.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("a started service", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// `startCommand(0, 1)` runs `onStartCommand` synchronously with no flags and start id 1;
		// the service's own background work is what the callers then wait for.
		return Robolectric.buildService(expected, intent).create().startCommand(0, 1).get();
	}

	private static String title(Notification n) {
		// `String.valueOf` turns a missing title into "null" instead of throwing, so a wrong
		// notification fails an equality check rather than erroring.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The unread dot of the Me tab on LkActivity's tab strip. */
	private static View meTabDot(LkActivity activity) {
		List<View> dots = new ArrayList<View>();
		// The depth-first, parent-first walk collects the indicator images in tab order, so
		// `ME_TAB_INDEX` picks the Me tab's dot.
		collect(activity.getPageIndicator(), R.id.lk_tab_indicator_image, dots);
		return dots.get(LkActivity.ME_TAB_INDEX);
	}

	private static void collect(View view, int id, List<View> found) {
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	/** GCM's answer to the app's registration: the app then stops polling. */
	private void gcmRegistered() {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName()).putExtra("registration_id", "reg-1"));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices(); // LKGCMIntentService.onRegistered only logs
	}

	// ---------------------------------------------------------------- the activity feed

	@Test
	public void meTabListsActivityAndOpensTheCommentedPost() throws Exception {
		// These are tokens, not ids; Ada's token is later installed as if it were cached by the
		// app.
		String ada = store.addUser("ada@example.com", "secret1", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		int postId = post(ada, "Sunrise run");
		int commentId = comment(bob, postId, "Great pace");
		Store.Activity act = lastActivity(store.findUserByEmail("ada@example.com").id);

		// the app starts with Ada's cached token and opens the main screen
		ApiHttpManager.setAccessToken(ada);
		TutorialActivity tutorial = startScreen(TutorialActivity.class, new Intent(app, TutorialActivity.class));
		waitFor("the main screen", () -> shadowOf(tutorial).peekNextStartedActivity() != null);
		LkActivity home = startScreen(LkActivity.class, nextStarted(tutorial));
		// The unread comment lights the Me tab dot before the tab is opened.
		assertEquals(View.VISIBLE, meTabDot(home).getVisibility());

		((ViewPager) home.findViewById(R.id.lk_pager)).setCurrentItem(LkActivity.ME_TAB_INDEX);
		// Lets the pager finish switching pages and loading the Me tab's list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		waitFor("the activity row", () -> rowWithText(home, "Bob Stone commented on your post.") != null);
		waitFor("the dot cleared", () -> meTabDot(home).getVisibility() == View.INVISIBLE);
		// `act` is the store's own activity object, so the app's read request is visible on it
		// directly.
		assertTrue(act.read);

		rowWithText(home, "Bob Stone commented on your post.").performClick();
		Intent open = nextStarted(home);
		assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(commentId, open.getIntExtra("referencesComment", -1));
		// The activity id travels as a string extra, unlike the numeric comment id.
		assertEquals(String.valueOf(act.id), open.getStringExtra("activityId"));
		PostActivity screen = startScreen(PostActivity.class, open);
		// The post body is expected with a trailing space, exactly as the screen renders it.
		waitFor("the post and its comment", () -> shownTexts(screen.getWindow().getDecorView()).containsAll(List.of("Sunrise run ", "Bob Stone", "Great pace")));
	}

	@Test
	public void devModeTapOnReadRowShowsItAsNotificationAndCountsIt() throws Exception {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		comment(bob, post(store.tokenOf(ada), "Sunrise run"), "Great pace");
		// Dev mode changes what a tap on a feed row does, as the rest of this test shows.
		LkEnv.get().setDevMode(true); // as Developer Options does
		gcmRegistered();
		LkActivity home = startScreen(LkActivity.class, new Intent(app, LkActivity.class));
		((ViewPager) home.findViewById(R.id.lk_pager)).setCurrentItem(LkActivity.ME_TAB_INDEX);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		waitFor("the activity row", () -> rowWithText(home, "Bob Stone commented on your post.") != null);
		// Opening the Me tab marks the item read first, so the tap below acts on a row already
		// read.
		waitFor("the item read", () -> lastActivity(ada).read);

		rowWithText(home, "Bob Stone commented on your post.").performClick();
		// In dev mode the tap opens no screen; it re-shows the item as a notification and raises
		// the unread count back to 1, which lights the dot again.
		assertNull(nextStarted(home));
		waitFor("the notification", () -> notifications().getNotification("comment", 1) != null);
		waitFor("the count bumped", () -> Integer.valueOf(1).equals(LkApplication.get().getActivityCountTracker().getCount()));
		assertEquals(View.VISIBLE, meTabDot(home).getVisibility());
	}

	// ---------------------------------------------------------------- deep links

	/** Opens an internal URI as a link from outside would: the VIEW intent goes to the app's router. */
	private Intent openLink(String uri) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Resolving through the package manager checks the manifest's intent filters, not just the
		// router's code.
		ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
		assertNotNull("an activity for " + uri, target);
		assertEquals(ActivityIntentRouter.RouterActivity.class.getName(), target.activityInfo.name);
		// Makes the intent explicit so that Robolectric builds the router with the same data the
		// system would pass.
		view.setClassName(app, target.activityInfo.name);
		ActivityIntentRouter.RouterActivity router = Robolectric.buildActivity(ActivityIntentRouter.RouterActivity.class, view).setup().get();
		// The router forwards and finishes at once, so it must be finishing after `setup`.
		assertTrue(router.isFinishing());
		return nextStarted(router);
	}

	@Test
	public void routerTableSendsEachLinkToItsScreen() throws Exception {
		signIn("ada@example.com", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		int team = api(bob, "POST", "teams", "{\"team\":{\"name\":\"Night Owls\",\"privacy_level\":\"public\"}}").getAsJsonObject("team").get("id").getAsInt();
		// Each row holds the link, the screen it must open, and then key/value pairs of extras
		// that the forwarded intent must carry.
		Object[][] rules = {
				{ "dalnomex://teams/" + team, TeamActivity.class, "teamId", team },
				{ "dalnomex://tags/running", LkActivity.class, "tag", "running" },
				{ "dalnomex://posts/12/comments/5", PostActivity.class, "postId", 12, "referencesComment", 5 },
				{ "dalnomex://users/7/badges/marathon", BadgeActivity.class, "userId", 7, "badgeSlug", "marathon" },
				{ "dalnomex://organizations/2/rewards/3", RewardActivity.class, "rewardId", 3, "orgId", 2 },
				{ "dalnomex://organizations/2/videos/4", VideoActivity.class, "videoId", 4, "orgId", 2 },
				{ "dalnomex://challenges/9/leaderboards?score_type=none", ChallengeLeaderboardActivity.class, "ChallengeId", 9, "IsScored", false },
				{ "dalnomex://challenges/9/leaderboards?score_type=overall", ChallengeLeaderboardActivity.class, "ChallengeId", 9, "IsScored", true },
				{ "dalnomex://challenges/9", ChallengePostsActivity.class, "ChallengeId", 9 },
				{ "dalnomex://teams/3/subteams/4", SubteamActivity.class, "SubteamId", 4 },
				{ "dalnomex://teams/abc", TeamActivity.class, "teamId", -1 },
				{ "dalnomex://organizations/2", OrgActivity.class, "orgId", 2 },
				{ "dalnomex://settings/notifications", LkActivity.class },
		};
		for (Object[] rule : rules) {
			Intent next = openLink((String) rule[0]);
			assertEquals((String) rule[0], ((Class<?>) rule[1]).getName(), next.getComponent().getClassName());
			// Steps over the key/value pairs starting at index 2; `Bundle.get` returns boxed
			// values, so expected numbers and booleans must be `Integer` and `Boolean` of the same
			// type.
			for (int i = 2; i < rule.length; i += 2) {
				assertEquals(rule[0] + " " + rule[i], rule[i + 1], next.getExtras().get((String) rule[i]));
			}
			// A row with only a link and a screen requires the forwarded intent to carry no extras
			// at all.
			if (rule.length == 2) {
				assertNull(next.getExtras());
			}
		}
		// The one link to a real team is also opened in full to check that the page loads its
		// name.
		TeamActivity screen = startScreen(TeamActivity.class, openLink("dalnomex://teams/" + team));
		waitFor("the team's page", () -> shownTexts(screen.getWindow().getDecorView()).contains("Night Owls"));
	}

	// ---------------------------------------------------------------- push notifications

	@Test
	public void pushedCommentShowsNotificationAndHighFivesFromItsButton() throws Exception {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		int postId = post(store.tokenOf(ada), "Sunrise run");
		int commentId = comment(bob, postId, "Great pace");
		Store.Activity act = lastActivity(ada);

		pushMessage(act.id);
		// The push only starts the GCM service; the notification appears after that service runs
		// and fetches the activity.
		runNextService(LKGCMIntentService.class);
		waitFor("the comment notification", () -> notifications().getNotification("comment", 1) != null);

		Notification n = notifications().getNotification("comment", 1);
		assertEquals("Bob Stone", title(n));
		assertEquals("commented on your post.", text(n));
		assertEquals(2, n.actions.length);
		assertEquals("High Five", n.actions[0].title.toString());
		assertEquals("Reply", n.actions[1].title.toString());
		// `getSavedIntent` exposes the intent behind the notification's tap action.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(postId, open.getIntExtra("postId", -1));
		assertEquals(commentId, open.getIntExtra("referencesComment", -1));

		// Sending the button's pending intent starts the action service, which the next line runs.
		n.actions[0].actionIntent.send();
		runNextService(LKNotificationActionService.class);
		waitFor("the high five", () -> store.listComments().get(0).highFives.containsKey(ada));
		// After the high five succeeds, the notification is re-posted under the same tag and id
		// with a relabelled first button.
		waitFor("the relabelled button", () -> "High-Fived".equals(String.valueOf(notifications().getNotification("comment", 1).actions[0].title)));
	}

	@Test
	public void pushWhileAppIsOpenLightsMeTabAndDismissingMarksItRead() throws Exception {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		gcmRegistered();
		LkActivity home = startScreen(LkActivity.class, new Intent(app, LkActivity.class));
		// Because GCM is registered before the screen starts, no polling service is started.
		assertTrue(shadowOf(app).getAllStartedServices().isEmpty()); // GCM works: no polling
		assertEquals(View.INVISIBLE, meTabDot(home).getVisibility());

		comment(bob, post(store.tokenOf(ada), "Sunrise run"), "Great pace");
		Store.Activity act = lastActivity(ada);
		pushMessage(act.id);
		runNextService(LKGCMIntentService.class);
		waitFor("the notification", () -> notifications().getNotification("comment", 1) != null);
		waitFor("the Me tab's unread dot", () -> meTabDot(home).getVisibility() == View.VISIBLE);
		assertEquals(Integer.valueOf(1), LkApplication.get().getActivityCountTracker().getCount());

		// The delete intent is what fires when the notification is swiped away; it marks the item
		// read and clears the count.
		notifications().getNotification("comment", 1).deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("the item marked read", () -> act.read);
		waitFor("the dot cleared", () -> meTabDot(home).getVisibility() == View.INVISIBLE);
		assertEquals(Integer.valueOf(0), LkApplication.get().getActivityCountTracker().getCount());

		// the next item, pushed while Home shows, is read when the Me tab first opens
		comment(bob, post(store.tokenOf(ada), "Evening run"), "Nice");
		Store.Activity next = lastActivity(ada);
		pushMessage(next.id);
		runNextService(LKGCMIntentService.class);
		// The dot comes back for the new push while the Home tab is still showing.
		waitFor("the Me tab's unread dot", () -> meTabDot(home).getVisibility() == View.VISIBLE);
		((ViewPager) home.findViewById(R.id.lk_pager)).setCurrentItem(LkActivity.ME_TAB_INDEX);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		waitFor("the activity row", () -> rowWithText(home, "Bob Stone commented on your post.") != null);
		// Switching to the Me tab reads the new item without tapping it.
		waitFor("the item read", () -> next.read);
	}

	@Test
	public void pollingFallbackNotifiesNewFollowerAndFollowsBack() throws Exception {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		int bobId = store.findUserByEmail("bob@example.com").id;
		// Bob follows Ada, creating the activity that the poll reports.
		api(bob, "PUT", "users/" + ada + "/follow", null);

		// no GCM registration: LkActivity asks NotificationCheckReceiver to poll
		startScreen(LkActivity.class, new Intent(app, LkActivity.class));
		// Exactly one alarm is scheduled for periodic checks when no GCM registration exists.
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms().size());
		// The check service is run once directly instead of waiting for the alarm to fire.
		runNextService(NotificationCheckService.class);
		waitFor("the follow notification", () -> notifications().getNotification("follow", 0) != null);

		Notification n = notifications().getNotification("follow", 0);
		assertEquals("Bob Stone", title(n));
		assertEquals("is now following you.", text(n));
		assertEquals("Follow Back", n.actions[0].title.toString());

		n.actions[0].actionIntent.send();
		runNextService(LKNotificationActionService.class);
		// Follows are stored under "follower>followee" with a status string, so this key is Ada
		// following Bob.
		waitFor("the follow", () -> "confirmed".equals(store.follows.get(ada + ">" + bobId)));
		waitFor("the relabelled button", () -> "Following Bob".equals(String.valueOf(notifications().getNotification("follow", 0).actions[0].title)));

		// tapping the notification opens Bob's profile and marks the item read
		ProfileActivity profile = startScreen(ProfileActivity.class, shadowOf(notifications().getNotification("follow", 0).contentIntent).getSavedIntent());
		waitFor("Bob's profile", () -> shownTexts(profile.getWindow().getDecorView()).contains("Bob Stone"));
		waitFor("the item marked read", () -> lastActivity(ada).read);
	}

	@Test
	public void pushedMessageHighFivesThePost() throws Exception {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		// A message post addressed to Ada creates the activity pushed below.
		int postId = api(bob, "POST", "posts", "{\"post\":{\"type\":\"message\",\"body\":\"Lunch?\",\"recipient\":{\"id\":" + ada + "}}}")
				.getAsJsonObject("post").get("id").getAsInt();

		pushMessage(lastActivity(ada).id);
		runNextService(LKGCMIntentService.class);
		waitFor("the message notification", () -> notifications().getNotification("create", 5) != null);
		Notification n = notifications().getNotification("create", 5);
		assertEquals("sent you a message.", text(n));
		// The expanded text includes the message body, which the collapsed text does not.
		assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains("Lunch?"));

		n.actions[0].actionIntent.send();
		runNextService(LKNotificationActionService.class);
		// For a message, the first button high fives the post itself, not a comment.
		waitFor("the post's high five", () -> store.posts.get(postId).highFives.containsKey(ada));
	}

	@Test
	public void pushedBadgeShowsNewBadgeDialogOnTheOpenScreen() {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		gcmRegistered();
		LkActivity home = startScreen(LkActivity.class, new Intent(app, LkActivity.class));
		store.addBadge("marathon", "Marathon", "Ran 42 km", "Run a marathon", null, 1);
		// Awarding the badge creates the activity that is pushed next.
		store.awardBadge(ada, "marathon", 1);

		pushMessage(lastActivity(ada).id);
		runNextService(LKGCMIntentService.class);
		waitFor("the badge notification", () -> notifications().getNotification("earn", 6) != null);
		assertEquals("New Badge: Marathon", title(notifications().getNotification("earn", 6)));
		// Besides the notification, the open `LkActivity` shows a dialog for the new badge.
		waitFor("the badge dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Marathon"));
	}

	@Test
	public void bootStartsPollingAndGcmRegistrationStopsIt() {
		signIn("ada@example.com", "Ada", "Lovelace");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));

		// a failed registration leaves polling on
		app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		// A registration error keeps the polling set up by the boot broadcast.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName()).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The first check service starts at once, not only when the alarm fires.
		assertEquals(NotificationCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(app).clearStartedServices();

		gcmRegistered();
		// A successful registration cancels the polling alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		app.sendBroadcast(new Intent(NotificationCheckReceiver.ACTION_NOTIFICATION_CHECK));
		shadowOf(Looper.getMainLooper()).idle();
		// Even a direct check broadcast starts no service once GCM is registered.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushesForReadUnknownOrMissingActivitiesShowNothing() throws Exception {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		int postId = post(store.tokenOf(ada), "Sunrise run");
		api(bob, "POST", "posts/" + postId + "/high_fives", null);
		Store.Activity highFive = lastActivity(ada);
		// Marks the activity read in the store object itself, before any push for it is sent.
		highFive.read = true;

		pushMessage(highFive.id);        // already read
		runNextService(LKGCMIntentService.class);
		// An id 100 above the real one matches no activity, so the fetch gets a 404.
		pushMessage(highFive.id + 100);  // no such activity (404)
		runNextService(LKGCMIntentService.class);
		pushMessage(null);               // no a_id
		runNextService(LKGCMIntentService.class);
		// a later push shows, so the three above have been handled
		comment(bob, postId, "Great pace");
		pushMessage(lastActivity(ada).id);
		runNextService(LKGCMIntentService.class);
		waitFor("the last notification", () -> notifications().getNotification("comment", 1) != null);
		// Only the comment notification exists, so none of the three earlier pushes posted
		// anything.
		assertEquals(1, notifications().getAllNotifications().size());
	}

	// ---------------------------------------------------------------- the Muzei art source

	@Test
	public void muzeiGetsAPhotoOfTeamElevenWithItsAuthor() throws Exception {
		signIn("ada@example.com", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		// Raises the store's per-user team limit so that one account can own eleven teams.
		store.maxOwnedTeams = 11;
		int team = 0;
		while (team < 11) {
			// Uses each new team's id as the loop counter and stops once a team with id 11 exists,
			// since the posts below use team 11.
			team = api(bob, "POST", "teams", "{\"team\":{\"name\":\"Team " + (team + 1) + "\"}}").getAsJsonObject("team").get("id").getAsInt();
		}
		// Stores a three-byte image and returns its key, used both as the post's media and in the
		// expected image URL.
		String image = store.addImage(new byte[] { 1, 2, 3 }, "image/jpeg");
		int photo = api(bob, "POST", "posts", "{\"post\":{\"type\":\"thought\",\"body\":\"Harbour at dawn\",\"team_id\":11,\"media\":\"" + image + "\"}}")
				.getAsJsonObject("post").get("id").getAsInt();
		// A post without media on the same team, so the source has to pick the photo post; the
		// assertions expect that one.
		api(bob, "POST", "posts", "{\"post\":{\"type\":\"thought\",\"body\":\"No picture here\",\"team_id\":11}}");

		// Muzei's part: subscribe, then ask for the next artwork
		SpireTeamArtService source = Robolectric.buildService(SpireTeamArtService.class).create().get();
		ComponentName muzei = new ComponentName("net.nurik.roman.muzei", "com.google.android.apps.muzei.SourceSubscriberService");
		// Subscribing with a subscriber component and token is the first step of the Muzei
		// protocol; the source then publishes state to that component.
		source.onStartCommand(new Intent(ProtocolConstants.ACTION_SUBSCRIBE).putExtra(ProtocolConstants.EXTRA_SUBSCRIBER_COMPONENT, muzei)
				.putExtra(ProtocolConstants.EXTRA_TOKEN, "muzei-1"), 0, 1);
		// The built-in next-artwork command makes the source fetch and publish a photo.
		source.onStartCommand(new Intent(ProtocolConstants.ACTION_HANDLE_COMMAND).putExtra(ProtocolConstants.EXTRA_COMMAND_ID, MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK), 0, 2);
		waitFor("the published artwork", () -> publishedArtwork(muzei) != null);

		Artwork art = publishedArtwork(muzei);
		assertEquals("Bob Stone", art.getTitle());
		assertEquals("Harbour at dawn", art.getByline());
		// The image URI points at the test server's port followed by the stored image key.
		assertEquals("http://localhost:" + server.getPort() + "/" + image, art.getImageUri().toString());
		assertEquals(PostActivity.class.getName(), art.getViewIntent().getComponent().getClassName());
		assertEquals(photo, art.getViewIntent().getIntExtra("postId", -1));
	}

	/** The artwork in the last state that the art source sent to its subscriber, or null. */
	private Artwork publishedArtwork(ComponentName subscriber) {
		Artwork art = null;
		// Goes through every service start the source made, in order, keeping only state
		// publications sent to this subscriber.
		for (Intent sent : shadowOf(app).getAllStartedServices()) {
			if (subscriber.equals(sent.getComponent()) && ProtocolConstants.ACTION_PUBLISH_STATE.equals(sent.getAction())) {
				SourceState state = SourceState.fromBundle(sent.getBundleExtra(ProtocolConstants.EXTRA_STATE));
				// A later state with no artwork does not replace an earlier artwork, so the result
				// is the most recent non-null one.
				art = state.getCurrentArtwork() != null ? state.getCurrentArtwork() : art;
			}
		}
		return art;
	}
}
