/*
 * Exercises the launch, sign-up, sign-in and sign-out flows in Robolectric against the backend
 * server and its Store. Each screen is started from the Intent the previous screen started, found
 * through nextStarted or awaitNextStarted. Fields are filled, buttons tapped, and waitFor polls
 * until the Store or the screen shows an asynchronous reply. Facebook and Twitter identities are
 * set through system properties. For Twitter, the authorize URL is fetched with HttpURLConnection
 * and its redirect target is fed to the web view's client. Two tests hold the Store's monitor to
 * freeze a request halfway, and advance the main looper's clock to reach a timeout.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.Cache;
import com.dalnomex.android.fragments.FeedFragment;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import org.holoeverywhere.app.AlertDialog;

import backend.Store;

/**
 * The start, sign-up and sign-in flow, each run from the screen the app opens with
 * the intent it builds, against the backend stand-in.
 */
public class SignInJobsTest extends AppTestBase {

	// ------------------------------------------------------------------ start with a cached token

	@Test
	public void refusedCachedTokenReturnsToIntroWithItsMessage() {
		// The token is unknown to the Store, so the automatic sign-in that TutorialActivity
		// attempts on launch is refused.
		ApiHttpManager.setAccessToken("a-token-the-server-never-issued");

		TutorialActivity tutorial = Robolectric.setupActivity(TutorialActivity.class);
		// The pager becomes visible only once the tutorial has given up on signing in and shows
		// the intro.
		waitFor("the intro", () -> tutorial.findViewById(R.id.tutorial_pager_layout).getVisibility() == View.VISIBLE);

		assertEquals("Unable to access your account. Please log in again!", latestToastText());
		// The refused token is removed from the cache, no other screen is opened, and the tutorial
		// stays open.
		assertNull(cachedToken());
		assertNull(nextStarted(tutorial));
		assertFalse(tutorial.isFinishing());
	}

	@Test
	public void autoLoginThatTakesOver30SecondsIsWipedAndShowsIntro() {
		// addUser returns a valid token for the new user, so the automatic sign-in would succeed
		// if its reply were not held back.
		String token = store.addUser("slow@example.com", "secret1", "Sam", "Slow");
		ApiHttpManager.setAccessToken(token);

		TutorialActivity tutorial;
		synchronized (store) { // the stand-in answers under this lock: GET me waits
			tutorial = Robolectric.setupActivity(TutorialActivity.class);
			// Waits until a server thread is blocked on the Store lock, so the request is surely
			// in flight before the clock moves and cannot answer first.
			waitFor("GET me to reach the stand-in", SignInJobsTest::standInIsHeld);
			// While the automatic sign-in is pending, the intro stays hidden.
			assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tutorial_pager_layout).getVisibility());

			// Advances the main looper's virtual clock by 30 seconds, which fires the automatic
			// sign-in timeout without waiting in real time.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

			assertEquals(tutorial.getString(R.string.tutorial_autologin_timed_out), latestToastText());
			assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_pager_layout).getVisibility());
			// The timeout wipes the cached token, the same as a refused token does.
			assertNull(cachedToken());
			assertNull(nextStarted(tutorial));
		}
		// the late answer finds no token for GET me/preferences and leaves the intro showing
		waitFor("the late answer", () -> "Unable to access your account. Please log in again!".equals(latestToastText()));
		// Even after the delayed reply arrives, no screen is started.
		assertNull(nextStarted(tutorial));
	}

	private static String cachedToken() {
		// This two-argument Cache.get returns null when no AccessToken item exists, so null means
		// "signed out".
		Cache.CacheItem item = Cache.get(LkApplication.get(), "AccessToken");
		return item == null ? null : item.getValue();
	}

	/** True while a request thread of the stand-in waits for the store's lock that a test holds. */
	private static boolean standInIsHeld() {
		// Scans the stack of every live thread. A BLOCKED thread is waiting for a monitor, and any
		// frame from a class whose name starts with backend.BackendServer counts as the server
		// being held.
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

	// ------------------------------------------------------------------ the intro tour

	@Test
	public void introTourOpensLoginForNewAndReturningUsers() {
		// setupActivity takes the tutorial through create, start and resume, the way the app
		// launches it.
		TutorialActivity tutorial = Robolectric.setupActivity(TutorialActivity.class);
		waitFor("the intro", () -> tutorial.findViewById(R.id.tutorial_pager_layout).getVisibility() == View.VISIBLE);
		JazzyViewPager pager = (JazzyViewPager) tutorial.findViewById(R.id.tutorial_pager);
		assertEquals(6, pager.getAdapter().getCount());

		// a card before the last one opens nothing
		card(pager, 0).performClick();
		assertNull(nextStarted(tutorial));

		tutorial.findViewById(R.id.tutorial_get_started_button).performClick();
		Intent getStarted = nextStarted(tutorial);
		// The default here is false, so the check passes only if Get started explicitly sets
		// EXTRA_IS_NEW_USER to true.
		assertTrue(getStarted.getBooleanExtra(LoginActivity.EXTRA_IS_NEW_USER, false));
		LoginActivity login = startScreen(LoginActivity.class, getStarted);
		// The login screen shows "Get started with" for new users and "Sign in with" otherwise,
		// depending on that extra.
		assertTrue(shownTexts(login.getWindow().getDecorView()).contains("Get started with"));

		tutorial.findViewById(R.id.tutorial_sign_up_button).performClick();
		Intent signIn = nextStarted(tutorial);
		// The default here is true, so only an extra that is present and false passes. An extra
		// that is missing would fail.
		assertFalse(signIn.getBooleanExtra(LoginActivity.EXTRA_IS_NEW_USER, true));
		login = startScreen(LoginActivity.class, signIn);
		assertTrue(shownTexts(login.getWindow().getDecorView()).contains("Sign in with"));

		// swiped to the sixth card, tapping it opens the sign-in
		pager.setCurrentItem(5, false);
		// Lets the pager's change of page settle before the sixth card's view is looked up.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		card(pager, 5).performClick();
		Intent lastCard = nextStarted(tutorial);
		assertEquals(LoginActivity.class.getName(), lastCard.getComponent().getClassName());
		assertFalse(lastCard.getBooleanExtra(LoginActivity.EXTRA_IS_NEW_USER, true));
	}

	/** The card's own view, inside the frame that the fragment manager puts around it. */
	private static View card(JazzyViewPager pager, int position) {
		return ((ViewGroup) pager.findViewFromObject(position)).getChildAt(0);
	}

	// ------------------------------------------------------------------ sign up with email

	@Test
	public void signUpWithEmailJoinsTeamsAndFollowsPeopleThenOpensLk() {
		int owner = signIn("owner@example.com", "Olga", "Owner");
		// The owner creates the team while signed in, and deleteData then clears the current user,
		// so the sign-up begins signed out.
		store.addSubteam(0, "Morning Runners", owner);
		CurrentUser.deleteData();

		LoginActivity login = startScreen(LoginActivity.class, loginIntent(true));
		// the logo and the three buttons' shapes show
		assertEquals(R.drawable.spire_logo, Shadows.shadowOf(((ImageView) login.findViewById(R.id.login_spire_image)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.button_facebookblue, Shadows.shadowOf(login.findViewById(R.id.login_facebook_button_layout).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.button_twitterblue, Shadows.shadowOf(login.findViewById(R.id.login_twitter_button_layout).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.button_grey, Shadows.shadowOf(login.findViewById(R.id.login_email_button_layout).getBackground()).getCreatedFromResId());
		login.findViewById(R.id.login_email_button_layout).performClick();
		SignUpActivity signUp = startScreen(SignUpActivity.class, nextStarted(login));
		// An empty invite code takes the sign-up to the suggested teams, not to the invite screen.
		fillSignUp(signUp, "Ada", "Lovelace", "ada@example.com", "ada", "secret1", "");
		tapNext(signUp);
		// The sign-up request is asynchronous, so this waits until the next screen has been
		// started.
		Intent teamsIntent = awaitNextStarted(signUp);

		Store.User ada = store.findUserByEmail("ada@example.com");
		assertEquals("Lovelace", ada.lastName);
		assertEquals("ada", ada.username);
		assertNull(ada.profileImageUrl); // the photo is optional
		assertEquals(SuggestedTeamsActivity.class.getName(), teamsIntent.getComponent().getClassName());

		SuggestedTeamsActivity teams = startScreen(SuggestedTeamsActivity.class, teamsIntent);
		View row = waitForRow(teams, "Morning Runners");
		row.performClick();
		row.performClick(); // a quick second tap, before the reply
		Store.Team team = store.listTeams().get(0);
		waitFor("the membership", () -> team.isActive(ada.id));
		tapNext(teams);

		SuggestedPeopleActivity people = startScreen(SuggestedPeopleActivity.class, nextStarted(teams));
		waitForRow(people, "Olga Owner").performClick();
		// the join replies came before the people's: the row shows Ada joined
		ImageView joinIcon = (ImageView) row.findViewById(R.id.suggested_team_join_image);
		assertEquals(R.drawable.sharing_checkmark, Shadows.shadowOf(joinIcon.getDrawable()).getCreatedFromResId());
		assertTrue(team.isActive(ada.id));
		// Follows are keyed as follower id, ">", followed id. For example, ids 2 and 1 would give
		// the key "2>1", whose value must become "confirmed".
		waitFor("the follow", () -> "confirmed".equals(store.follows.get(ada.id + ">" + owner)));
		tapNext(people);
		Intent lk = nextStarted(people);
		assertEquals(LkActivity.class.getName(), lk.getComponent().getClassName());
		// a fresh task: the sign-up screens do not stay behind LkActivity
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, lk.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertEquals(ada.id, (int) CurrentUser.get(false).getId());
	}

	@Test
	public void signUpListsEachFieldTheServerRejectsThenTheCorrectedFormGoesOn() {
		store.addUser("taken@example.com", "secret1", "Tia", "Taken");
		SignUpActivity signUp = startScreen(SignUpActivity.class, new Intent(LkApplication.get(), SignUpActivity.class));
		// Three fields are rejected: an empty first name, a taken e-mail and a three-character
		// password. The invite code WELCOME has no pin in this Store.
		fillSignUp(signUp, "", "Lovelace", "taken@example.com", "ada", "123", "WELCOME");
		tapNext(signUp);

		TextView errors = (TextView) signUp.findViewById(R.id.signup_errors_label);
		waitFor("the errors", () -> errors.getVisibility() == View.VISIBLE);
		String shown = errors.getText().toString();
		assertTrue(shown, shown.contains("First Name can't be blank"));
		assertTrue(shown, shown.contains("Email has already been taken"));
		assertTrue(shown, shown.contains("Password is too short"));
		// After the errors, no screen is started and no account exists for the corrected address.
		assertNull(nextStarted(signUp));
		assertNull(store.findUserByEmail("ada@example.com"));

		// corrected, with the invite code cleared: on to the suggested teams
		fillSignUp(signUp, "Ada", "Lovelace", "ada@example.com", "ada", "secret1", "");
		tapNext(signUp);
		assertEquals(SuggestedTeamsActivity.class.getName(), awaitNextStarted(signUp).getComponent().getClassName());
	}

	@Test
	public void signUpWithAPhotoFromTheGalleryUploadsIt() throws Exception {
		// Writes a real 64x48 PNG to a temporary file, so the screen can read the picked image
		// through a file Uri.
		File photo = File.createTempFile("portrait", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SignUpActivity signUp = startScreen(SignUpActivity.class, new Intent(LkApplication.get(), SignUpActivity.class));
		signUp.findViewById(R.id.signup_camera_button_image).performClick();
		// Runs the posted work so the photo-source dialog is showing before it is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView choices = firstOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertTrue(shownTexts(choices).contains("Choose from Gallery"));
		// Picks position 1, the second entry, which starts an ACTION_PICK Intent as checked below.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		Intent pick = nextStarted(signUp);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery result is delivered to the sign-up screen by hand, carrying the file Uri of
		// the temporary PNG.
		Shadows.shadowOf(signUp).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		fillSignUp(signUp, "Ada", "Lovelace", "ada@example.com", "ada", "secret1", "");
		tapNext(signUp);
		awaitNextStarted(signUp);
		String image = store.findUserByEmail("ada@example.com").profileImageUrl;
		assertNotNull(image);
		// The uploaded photo is stored under an "images/" path on the server.
		assertTrue(image, image.startsWith("images/"));
		photo.delete();
	}

	/** The next screen that the app opens, once its requests have answered. */
	private static Intent awaitNextStarted(android.app.Activity screen) {
		// peek leaves the Intent in the queue, and nextStarted then takes it, so the caller gets
		// the same Intent the wait saw.
		waitFor("the next screen", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		return nextStarted(screen);
	}

	/**
	 * Every field is set on each call, so an empty string clears an earlier value, such as the
	 * invite code on a retry.
	 */
	private static void fillSignUp(SignUpActivity signUp, String first, String last, String email, String username, String password, String pin) {
		((TextView) signUp.findViewById(R.id.signup_first_name_field)).setText(first);
		((TextView) signUp.findViewById(R.id.signup_last_name_field)).setText(last);
		((TextView) signUp.findViewById(R.id.signup_email_field)).setText(email);
		((TextView) signUp.findViewById(R.id.signup_username_field)).setText(username);
		((TextView) signUp.findViewById(R.id.signup_password_field)).setText(password);
		((TextView) signUp.findViewById(R.id.signup_invite_code_field)).setText(pin);
	}

	/** Taps the "Next" (or "Skip") button that the screen puts in its action bar. */
	private static void tapNext(android.app.Activity screen) {
		// The button sits in the action bar, outside the content view, so it is looked up from the
		// decor view.
		View next = screen.getWindow().getDecorView().findViewById(R.id.signupNextButton);
		assertNotNull("no Next button in the action bar", next);
		next.performClick();
		// Runs the work posted by the click before the caller checks the result.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of the screen's list that shows the text, once the list has loaded it. */
	private static View waitForRow(android.app.Activity screen, String text) {
		// A one-element array lets the lambda keep the row it found, because captured locals must
		// be effectively final.
		View[] found = new View[1];
		waitFor("a row with " + text, () -> (found[0] = rowWithText(screen, text)) != null);
		return found[0];
	}

	// ------------------------------------------------------------------ sign up with an invite code

	@Test
	public void signUpWithInviteCodeShowsTermsAndAcceptsTheGrant() {
		Store.Team club = seedInviteToClub("<p>Play fair.</p>");

		PinRedemptionActivity pin = signUpWithPin("WELCOME");
		View row = waitForRow(pin, "Club Team");
		// The row for the grant names its type, "Team", next to the team name.
		assertTrue(shownTexts(row).contains("Team"));
		row.findViewById(R.id.pin_redemption_item_tos_layout).performClick();
		TosActivity tos = startScreen(TosActivity.class, nextStarted(pin));
		WebView terms = (WebView) tos.findViewById(R.id.tos_webview);
		// The terms HTML of the grant is loaded into the web view verbatim, through
		// loadDataWithBaseURL.
		assertEquals("<p>Play fair.</p>", Shadows.shadowOf(terms).getLastLoadDataWithBaseURL().data);

		Store.PinRedemption decided = decide(pin, R.id.pin_redemption_accept_label);
		// Accepting marks the redemption as accepted and makes the new user an active member of
		// the team.
		assertEquals("accepted", decided.state);
		assertTrue(club.isActive(decided.userId));
	}

	@Test
	public void inviteCodeCanBeSkipped() {
		seedInviteToClub(null);

		PinRedemptionActivity pin = signUpWithPin("WELCOME");
		waitForRow(pin, "Club Team");
		tapNext(pin); // "Skip"
		// Skipping leads to the suggested people, while accepting leads to the suggested teams
		// (see decide).
		assertEquals(SuggestedPeopleActivity.class.getName(), nextStarted(pin).getComponent().getClassName());
	}

	@Test
	public void unknownInviteCodeSaysItWasInvalidAndTheRetypedCodeIsUsed() {
		seedInviteToClub(null);
		// "WELCOM" is one letter short of the stored pin, so the screen says the code was invalid
		// and shows no grant.
		PinRedemptionActivity pin = signUpWithPin("WELCOM");
		waitFor("the message", () -> shownTexts(pin.getWindow().getDecorView()).contains("The code you entered was invalid"));

		((TextView) pin.findViewById(R.id.pin_input_field)).setText("WELCOME");
		// The retyped code is sent through the enter label, and the grant row for the right code
		// then loads.
		pin.findViewById(R.id.pin_input_enter_label).performClick();
		waitForRow(pin, "Club Team");
	}

	/** A team of a coach and the invite code WELCOME that grants its membership, signed out. */
	private Store.Team seedInviteToClub(String terms) {
		// signIn returns the coach's id, which becomes the team's owner.
		Store.Team club = store.addSubteam(0, "Club Team", signIn("coach@example.com", "Cora", "Coach"));
		store.addPin("WELCOME", Store.grant("Club Team", "team", terms, null, 0, 0, club.id));
		// Signs out, so the sign-up that follows runs with no current user.
		CurrentUser.deleteData();
		return club;
	}

	/** Signs Ada up through the form with an invite code and opens the screen it leads to. */
	private PinRedemptionActivity signUpWithPin(String code) {
		SignUpActivity signUp = startScreen(SignUpActivity.class, new Intent(LkApplication.get(), SignUpActivity.class).putExtra(SignUpActivity.EXTRA_PENDING_USER, (String) null));
		fillSignUp(signUp, "Ada", "Lovelace", "ada@example.com", "ada", "secret1", code);
		tapNext(signUp);
		Intent next = awaitNextStarted(signUp);
		// The code typed into the sign-up form travels on to the invite screen as EXTRA_PIN.
		assertEquals(String.valueOf(next), code, next.getStringExtra(PinRedemptionActivity.EXTRA_PIN));
		return startScreen(PinRedemptionActivity.class, next);
	}

	/** Taps Accept or Decline: the sign-up goes on to the suggested teams; Ada's redemption. */
	private Store.PinRedemption decide(PinRedemptionActivity pin, int buttonId) {
		pin.findViewById(buttonId).performClick();
		assertEquals(SuggestedTeamsActivity.class.getName(), awaitNextStarted(pin).getComponent().getClassName());
		int userId = store.findUserByEmail("ada@example.com").id;
		// pinRedemptions is read under the Store lock because server threads write to it. It
		// returns the user's first redemption, or null if there is none.
		synchronized (store) {
			for (Store.PinRedemption r : store.pinRedemptions) {
				if (r.userId == userId) {
					return r;
				}
			}
			return null;
		}
	}

	// ------------------------------------------------------------------ Facebook and Twitter

	@Test
	public void facebookIdentitySignsUpPrefilledThenSignsIn() {
		// The first field, 4242, becomes the Facebook link's externalId. The form is expected to
		// be prefilled from the rest, with the username "fionabook" made from the first and last
		// names.
		System.setProperty("dalnomex.facebook.user", "4242;Fiona;Book;fiona@example.com");
		try {
			LoginActivity login = startScreen(LoginActivity.class, loginIntent(true));
			login.findViewById(R.id.login_facebook_button_layout).performClick();
			SignUpActivity signUp = startScreen(SignUpActivity.class, awaitNextStarted(login));
			assertPrefilled(signUp, "Fiona", "Book", "fiona@example.com", "fionabook");
			((TextView) signUp.findViewById(R.id.signup_password_field)).setText("secret1");
			tapNext(signUp);
			assertEquals(SuggestedTeamsActivity.class.getName(), awaitNextStarted(signUp).getComponent().getClassName());
			assertEquals("4242", store.findUserByEmail("fiona@example.com").link("facebook").externalId);

			// After a local sign-out, the same identity now has a link, so a second Facebook tap
			// goes straight to LkActivity and closes the login screen.
			CurrentUser.deleteData();
			LoginActivity again = startScreen(LoginActivity.class, loginIntent(false));
			again.findViewById(R.id.login_facebook_button_layout).performClick();
			assertEquals(LkActivity.class.getName(), awaitNextStarted(again).getComponent().getClassName());
			assertTrue(again.isFinishing());
			assertEquals("fiona@example.com", CurrentUser.get(false).getEmail());
		} finally {
			// Cleared in a finally block, so a failed assertion does not leave the identity set
			// for later tests.
			System.clearProperty("dalnomex.facebook.user");
		}
	}

	@Test
	public void twitterIdentitySignsUpPrefilledThenSignsIn() throws Exception {
		// This identity gives no e-mail address, so the form's e-mail field starts empty and has
		// to be typed in.
		System.setProperty("backend.twitter.user", "777;tweety;Tess;Tweet");
		try {
			SignUpActivity signUp = startScreen(SignUpActivity.class, signInWithTwitter());
			assertPrefilled(signUp, "Tess", "Tweet", "", "tweety");
			((TextView) signUp.findViewById(R.id.signup_email_field)).setText("tess@example.com");
			((TextView) signUp.findViewById(R.id.signup_password_field)).setText("secret1");
			tapNext(signUp);
			assertEquals(SuggestedTeamsActivity.class.getName(), awaitNextStarted(signUp).getComponent().getClassName());
			assertEquals("777", store.findUserByEmail("tess@example.com").link("twitter").externalId);

			CurrentUser.deleteData();
			// With the link in place, a second Twitter sign-in leads to LkActivity instead of the
			// form.
			assertEquals(LkActivity.class.getName(), signInWithTwitter().getComponent().getClassName());
			assertEquals("tess@example.com", CurrentUser.get(false).getEmail());
		} finally {
			System.clearProperty("backend.twitter.user");
		}
	}

	/**
	 * Taps Twitter on the sign-in screen, loads the authorize page as the web view would and hands
	 * the verifier that the callback URL carries back to the sign-in screen; returns what it opens.
	 */
	private Intent signInWithTwitter() throws Exception {
		LoginActivity login = startScreen(LoginActivity.class, loginIntent(false));
		login.findViewById(R.id.login_twitter_button_layout).performClick();
		Intent web = awaitNextStarted(login);

		// The authorize URL is fetched without following redirects, so the 302's Location header,
		// the callback URL, can be read and handed to the web view.
		HttpURLConnection page = (HttpURLConnection) new URL(web.getStringExtra(TwitterWebviewActivity.EXTRA_URL)).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String callback = page.getHeaderField("Location");
		page.disconnect();

		TwitterWebviewActivity twitter = startScreen(TwitterWebviewActivity.class, web);
		WebView view = (WebView) twitter.findViewById(R.id.twitter_webview);
		// Feeding the callback URL to onPageFinished makes the web screen set its result and
		// finish.
		Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, callback);
		assertTrue(twitter.isFinishing());
		// Robolectric does not deliver results between activities, so the web screen's result is
		// passed to the login screen by hand.
		Shadows.shadowOf(login).receiveResult(web, Shadows.shadowOf(twitter).getResultCode(), Shadows.shadowOf(twitter).getResultIntent());
		return awaitNextStarted(login);
	}

	private static Intent loginIntent(boolean isNewUser) {
		// EXTRA_IS_NEW_USER chooses between the login screen's new-user wording and its
		// returning-user wording.
		return new Intent(LkApplication.get(), LoginActivity.class).putExtra(LoginActivity.EXTRA_IS_NEW_USER, isNewUser);
	}

	private static void assertPrefilled(SignUpActivity signUp, String first, String last, String email, String username) {
		assertEquals(first, ((TextView) signUp.findViewById(R.id.signup_first_name_field)).getText().toString());
		assertEquals(last, ((TextView) signUp.findViewById(R.id.signup_last_name_field)).getText().toString());
		assertEquals(email, ((TextView) signUp.findViewById(R.id.signup_email_field)).getText().toString());
		assertEquals(username, ((TextView) signUp.findViewById(R.id.signup_username_field)).getText().toString());
	}

	// ------------------------------------------------------------------ email sign-in, password reset

	@Test
	public void emailSignInOpensLkAfterAWrongPassword() {
		store.addUser("ema@example.com", "secret1", "Ema", "Mail");
		LoginActivity login = startScreen(LoginActivity.class, loginIntent(false));
		login.findViewById(R.id.login_email_button_layout).performClick();
		EmailLoginActivity email = startScreen(EmailLoginActivity.class, nextStarted(login));
		TextView emailField = (TextView) email.findViewById(R.id.email_login_email_field);
		TextView passField = (TextView) email.findViewById(R.id.email_login_password_field);
		View signIn = email.findViewById(R.id.email_login_sign_in_label);

		passField.setText("secret1");
		// Without an e-mail address, the toast appears immediately, so this check runs before any
		// request.
		signIn.performClick();
		assertEquals("Please enter your email address.", latestToastText());

		emailField.setText("ema@example.com");
		passField.setText("wrong-one");
		signIn.performClick();
		// The server rejects the wrong password, its message is shown, and no screen is started.
		waitFor("the message", () -> "Incorrect email or password.".equals(latestToastText()));
		assertNull(nextStarted(email));

		passField.setText("secret1");
		signIn.performClick();
		assertEquals(LkActivity.class.getName(), awaitNextStarted(email).getComponent().getClassName());
		assertEquals("ema@example.com", CurrentUser.get(false).getEmail());
		// The cached token maps in the Store's tokens to the signed-in user's id, so the app
		// stored the token the server issued.
		assertEquals(CurrentUser.get(false).getId(), store.tokens.get(cachedToken()));
	}

	@Test
	public void forgottenPasswordDialogAsksTheServerToSendInstructions() {
		store.addUser("ema@example.com", "secret1", "Ema", "Mail");
		EmailLoginActivity email = startScreen(EmailLoginActivity.class, new Intent(LkApplication.get(), EmailLoginActivity.class));

		// An unknown address gets the server's not-found message. The list check below shows that
		// only the known address was recorded for a reset.
		requestReset(email, "nobody@example.com");
		waitFor("the message", () -> "We couldn't find an account with that email address.".equals(latestToastText()));

		requestReset(email, "ema@example.com");
		waitFor("the message", () -> "Instructions were sent to ema@example.com.".equals(latestToastText()));
		assertEquals(java.util.List.of("ema@example.com"), store.passwordResets);
	}

	private static void requestReset(EmailLoginActivity email, String address) {
		email.findViewById(R.id.email_login_help_image).performClick();
		// Runs the posted work so the Forgot Password dialog is showing before it is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(shownTexts(dialog.getWindow().getDecorView()).contains("Forgot Password"));
		EditText field = firstOf(dialog.getWindow().getDecorView(), EditText.class);
		field.setText(address);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	// ------------------------------------------------------------------ log out

	@Test
	public void signOutFromTheMoreDialogReturnsToTheIntro() {
		signIn("ada@example.com", "Ada", "Lovelace");
		LkActivity lk = startLk();
		// A second screen open in the same session, used to check that signing out closes it too.
		SuggestedTeamsActivity other = startScreen(SuggestedTeamsActivity.class, new Intent(LkApplication.get(), SuggestedTeamsActivity.class));

		lk.findViewById(R.id.lk_more_image).performClick();
		Dialog more = ShadowDialog.getLatestDialog();
		shownTextView(more.getWindow().getDecorView(), "Sign Out").performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertTrue(lk.isFinishing());
		assertTrue(other.isFinishing()); // FINISH_SESSION closes the other screens of the session
		assertNull(cachedToken());
		assertNull(CurrentUser.get(false));
		// The intro is started from the application context, so it is read from the application's
		// shadow and not from lk's.
		Intent intro = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), intro.getComponent().getClassName());
		// The default here is true, so the extra must be present and false: a manual sign-out is
		// not an invalid token.
		assertFalse(intro.getBooleanExtra(TutorialActivity.EXTRA_INVALID_TOKEN, true));
	}

	@Test
	public void refusedTokenOnAnyCallSignsOutWithSessionExpired() {
		signIn("ada@example.com", "Ada", "Lovelace");
		LkActivity lk = startLk();
		synchronized (store) {
			store.tokens.clear(); // the server no longer knows the token
		}
		((ViewPager) lk.findViewById(R.id.lk_pager)).setCurrentItem(LkActivity.TEAMS_TAB_INDEX); // loads the teams
		// A refused token on any call signs out and finishes LkActivity. Switching to the teams
		// tab triggers such a call.
		waitFor("the sign-out", lk::isFinishing);

		Intent intro = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The default here is false, so the check passes only if the sign-out marked the token as
		// invalid.
		assertTrue(intro.getBooleanExtra(TutorialActivity.EXTRA_INVALID_TOKEN, false));
		TutorialActivity tutorial = startScreen(TutorialActivity.class, intro);
		waitFor("the intro", () -> tutorial.findViewById(R.id.tutorial_pager_layout).getVisibility() == View.VISIBLE);
		assertEquals("Your session has expired. Please log in again!", latestToastText());
	}

	/** LkActivity as the app opens it, once its feed tab has its view. */
	private LkActivity startLk() {
		// setup takes LkActivity through create, start and resume, the way the app opens it.
		LkActivity lk = Robolectric.buildActivity(LkActivity.class, new Intent(LkApplication.get(), LkActivity.class)).setup().get();
		// getFragments may be null before any fragment is added. The wait ends once a FeedFragment
		// has its view.
		waitFor("the feed", () -> lk.getSupportFragmentManager().getFragments() != null
				&& lk.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FeedFragment && f.getView() != null));
		return lk;
	}

	private static <V extends View> V firstOf(View root, Class<V> type) {
		// Uses isInstance as the match, and the cast also passes a null result through when
		// nothing matches.
		return type.cast(firstView(root, type::isInstance));
	}

	/** The first view under root, root included, in layout order that matches. */
	private static View firstView(View root, Predicate<View> match) {
		// Depth-first and in layout order: the root is tested before its children, and the first
		// match found is returned.
		if (match.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = firstView(((ViewGroup) root).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
