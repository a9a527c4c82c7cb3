/*
 * Drives the settings screen in Robolectric against the backend Store. Each test signs a user in
 * through AppTestBase, opens SettingsActivity, and taps views. Because the requests are
 * asynchronous, it polls with waitFor until the Store or the screen shows the result. The tests
 * cover notification toggles, profile and password changes, Facebook and Twitter linking, the
 * developer options, and the sections shown for each role. Images are checked by the drawable
 * resource each was created from, found through a row looked up by its label.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.dalnomex.android.api.Cache;

import backend.Store;

public class SettingsJobsTest extends AppTestBase {

	/**
	 * Runs after every test and removes the Facebook identity property that linkAndUnlinkFacebook
	 * sets, so no later test in the run inherits it.
	 */
	@After
	public void forgetFacebookUser() {
		System.clearProperty("dalnomex.facebook.user");
	}

	/** The row of the notification matrix whose label is the given one. */
	private static View notificationRow(SettingsActivity settings, String label) {
		// Rows are the direct children of the notifications layout, and a row matches only when
		// its name label equals the label exactly. Null means no row matches yet, which the
		// waitFor callers treat as "not loaded".
		ViewGroup rows = (ViewGroup) settings.findViewById(R.id.settings_notifications_layout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.settings_notification_item_name_label);
			if (label.equals(name.getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	private static int drawableOf(View row, int imageId) {
		// Robolectric's drawable shadow records the resource id the drawable was inflated from.
		// Returning that id lets assertions compare against R.drawable constants instead of
		// pixels.
		return Shadows.shadowOf(((ImageView) row.findViewById(imageId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void notificationMatrixTogglesSaveToTheAccount() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// Starts push_comments at 0, so the first render of the Comments row shows the unselected
		// phone icon and the later click has to change it to 1.
		store.getUser(me).prefs.put("push_comments", 0);

		SettingsActivity settings = startScreen(SettingsActivity.class, new Intent());
		// Waits for the icon as well as the row, so the matrix reflects the preferences loaded
		// from the account and not just the inflated layout.
		waitFor("the notification matrix", () -> notificationRow(settings, "Comments") != null
				&& drawableOf(notificationRow(settings, "Comments"), R.id.settings_notification_item_push_image) == R.drawable.settings_phone);
		assertEquals("Ada Lovelace", ((TextView) settings.findViewById(R.id.settings_profile_name_label)).getText().toString());
		assertEquals(9, ((ViewGroup) settings.findViewById(R.id.settings_notifications_layout)).getChildCount());
		// Points have no e-mail column.
		assertEquals(View.INVISIBLE, notificationRow(settings, "Points").findViewById(R.id.settings_notification_item_email_image).getVisibility());

		notificationRow(settings, "Comments").findViewById(R.id.settings_notification_item_push_image).performClick();
		// A missing key counts as 0 here, so the wait passes only once the server has written a 1.
		waitFor("push for comments saved", () -> store.getUser(me).prefs.getOrDefault("push_comments", 0) == 1);
		notificationRow(settings, "Weekly Digest").findViewById(R.id.settings_notification_item_email_image).performClick();
		// The default is 1 here, the opposite of the comments check, so only an explicit 0 written
		// by the server satisfies the wait.
		waitFor("the weekly digest saved", () -> store.getUser(me).prefs.getOrDefault("notify_weekly_digest", 1) == 0);
		// The e-mail icon redraws as unselected only after the saved preferences come back, which
		// is why this waits separately from the Store check.
		waitFor("the matrix redrawn", () -> drawableOf(notificationRow(settings, "Weekly Digest"), R.id.settings_notification_item_email_image) == R.drawable.settings_email);
		assertEquals(R.drawable.settings_phone_selected, drawableOf(notificationRow(settings, "Comments"), R.id.settings_notification_item_push_image));
		// The value is unboxed from an Integer to an int, so this fails with a
		// NullPointerException if notify_comments is absent from the Store.
		assertEquals(1, (int) store.getUser(me).prefs.get("notify_comments"));
	}

	@Test
	public void editProfileFromSettingsShowsTheNewName() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		SettingsActivity settings = startScreen(SettingsActivity.class, new Intent());
		settings.findViewById(R.id.settings_profile_edit_button).performClick();
		// nextStarted returns the Intent that the settings screen started. Launching it builds the
		// edit screen exactly as the app asked for it.
		EditProfileActivity edit = startScreen(EditProfileActivity.class, nextStarted(settings));
		((EditText) edit.findViewById(R.id.edit_profile_last_name_field)).setText("King");
		// Save is found by its text under the decor view, so views outside the content layout are
		// searched too.
		ModerationJobsTest.clickText(edit.getWindow().getDecorView(), edit.getString(R.string.menu_save));
		waitFor("the profile saved", () -> "King".equals(store.getUser(me).lastName));
		// The settings screen that is still open must update its name label by itself. This polls
		// because the refresh arrives asynchronously.
		waitFor("the new name in settings", () -> "Ada King".equals(((TextView) settings.findViewById(R.id.settings_profile_name_label)).getText().toString()));
	}

	@Test
	public void changePasswordChecksTheFieldsThenSaves() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		SettingsActivity settings = startScreen(SettingsActivity.class, new Intent());
		EditText password = (EditText) settings.findViewById(R.id.settings_password_field);
		EditText confirm = (EditText) settings.findViewById(R.id.settings_password_confirm_field);
		Button change = (Button) settings.findViewById(R.id.settings_change_password_button);

		// With both fields empty, the toast appears without any wait, so this check runs locally
		// before a request is sent.
		change.performClick();
		assertEquals(settings.getString(R.string.settings_enter_new_pass), latestToastText());
		password.setText("newsecret");
		confirm.setText("newsecrex");
		// The values "newsecret" and "newsecrex" differ, so the mismatch toast is shown, again
		// checked locally.
		change.performClick();
		assertEquals(settings.getString(R.string.settings_ensure_pass_match), latestToastText());

		password.setText("short");
		confirm.setText("short");
		change.performClick();
		// "short" matches in both fields and is not empty, so it gets past the local checks. The
		// server's minimum-length message is then shown verbatim, which is why this polls.
		waitFor("the server's answer", () -> "Password is too short (minimum is 6 characters)".equals(latestToastText()));
		// After a server rejection the typed password stays in the field, and the account keeps
		// the password it was created with, secret1.
		assertEquals("short", password.getText().toString());
		assertEquals("secret1", store.getUser(me).password);

		password.setText("newsecret");
		confirm.setText("newsecret");
		change.performClick();
		waitFor("the password changed", () -> settings.getString(R.string.settings_password_changed).equals(latestToastText()));
		assertEquals("newsecret", store.getUser(me).password);
		// Only a successful change empties both fields and enables the button again.
		assertEquals("", password.getText().toString());
		assertEquals("", confirm.getText().toString());
		assertTrue(change.isEnabled());
	}

	@Test
	public void linkAndUnlinkFacebook() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// The semicolon-separated identity's first field, fb-77, becomes the link's externalId, as
		// asserted below.
		System.setProperty("dalnomex.facebook.user", "fb-77;Ada;Lovelace;ada@example.com");
		SettingsActivity settings = startScreen(SettingsActivity.class, new Intent());
		Button facebook = (Button) settings.findViewById(R.id.settings_facebook_connect_button);
		assertEquals(settings.getString(R.string.settings_connect), facebook.getText().toString());

		facebook.performClick();
		waitFor("Facebook linked", () -> settings.getString(R.string.settings_connected).equals(facebook.getText().toString()));
		Store.Link link = store.getUser(me).link("facebook");
		assertEquals("fb-77", link.externalId);
		assertTrue(facebook.isEnabled());

		facebook.performClick();
		// Tapping the button again when the account is already linked asks for confirmation
		// instead of linking a second time.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlink your Facebook account?", Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("Facebook unlinked", () -> settings.getString(R.string.settings_connect).equals(facebook.getText().toString()));
		assertNull(store.getUser(me).link("facebook"));
	}

	@Test
	public void linkTwitterThroughItsAuthorizePage() throws Exception {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		SettingsActivity settings = startScreen(SettingsActivity.class, new Intent());
		Button twitter = (Button) settings.findViewById(R.id.settings_twitter_connect_button);
		// The first time the user backs out of the authorize page.
		twitter.performClick();
		// The button stays disabled while the authorize flow is open. It is enabled again once a
		// result comes back, even a cancelled one.
		assertFalse(twitter.isEnabled());
		waitFor("the authorize page", () -> Shadows.shadowOf(settings).peekNextStartedActivityForResult() != null);
		// Robolectric does not deliver results between activities, so the user backing out is
		// simulated by returning RESULT_CANCELED with no data to the settings screen. The screen
		// answers with the settings_error toast.
		Shadows.shadowOf(settings).receiveResult(Shadows.shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(settings.getString(R.string.settings_error), latestToastText());
		assertTrue(twitter.isEnabled());

		twitter.performClick();
		waitFor("the authorize page", () -> Shadows.shadowOf(settings).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(TwitterWebviewActivity.class.getName(), started.intent.getComponent().getClassName());

		// The web view loads nothing here: fetch its page as it would, and hand it the page it lands on.
		TwitterWebviewActivity web = startScreen(TwitterWebviewActivity.class, started.intent);
		// The authorize URL from the extra gets a URL-encoded screen_name appended. The server
		// replies 302, and the Location header is the callback page the web view would land on.
		String page = started.intent.getStringExtra(TwitterWebviewActivity.EXTRA_URL)
				+ "&screen_name=" + URLEncoder.encode("9001;adal;Ada;Lovelace", "UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(page).openConnection();
		con.setInstanceFollowRedirects(false);
		assertEquals(302, con.getResponseCode());
		WebView view = (WebView) web.findViewById(R.id.twitter_webview);
		// Passing the callback URL to the web view client's onPageFinished makes the web screen
		// set its result and finish.
		Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, con.getHeaderField("Location"));
		assertTrue(web.isFinishing());

		// The web screen's result code and Intent are handed to the settings screen by hand, in
		// the same way the cancel above was.
		Shadows.shadowOf(settings).receiveResult(started.intent, Shadows.shadowOf(web).getResultCode(), Shadows.shadowOf(web).getResultIntent());
		waitFor("Twitter linked", () -> settings.getString(R.string.settings_connected).equals(twitter.getText().toString()));
		// The first field of the screen_name, 9001, ends up as the Twitter link's externalId.
		assertEquals("9001", store.getUser(me).link("twitter").externalId);
		assertTrue(twitter.isEnabled());
	}

	@Test
	public void staffTurnDevModeOnAndOffAndClearTheCaches() throws Exception {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		// The staff flag is set in the Store, and refreshMe reloads the current user, so the
		// settings screen sees the staff role as it opens.
		store.setStaff(me, true);
		refreshMe();
		SettingsActivity settings = startScreen(SettingsActivity.class, new Intent());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_admin_layout).getVisibility());
		settings.findViewById(R.id.settings_dev_options_layout).performClick();
		DeveloperOptionsActivity dev = startScreen(DeveloperOptionsActivity.class, nextStarted(settings));

		Button devMode = (Button) dev.findViewById(R.id.dev_options_enable_dev_mode_button);
		assertEquals("Enable Dev Mode", devMode.getText().toString());
		devMode.performClick();
		// Each tap flips the flag held by LkEnv, and the button label always names the next
		// action.
		assertTrue(LkEnv.get().isDevMode());
		assertEquals("Disable Dev Mode", devMode.getText().toString());
		devMode.performClick();
		assertFalse(LkEnv.get().isDevMode());
		assertEquals("Enable Dev Mode", devMode.getText().toString());

		dev.findViewById(R.id.dev_options_send_debug_data_button).performClick();
		assertEquals("Debug Data Sent!", latestToastText());

		LkImageLoader.get().getMemoryCache().put("http://example.com/a.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		dev.findViewById(R.id.dev_options_clear_memory_cache_button).performClick();
		assertNull(LkImageLoader.get().getMemoryCache().get("http://example.com/a.png", null));
		assertEquals("Image Memory Cache Cleared", latestToastText());

		File cached = LkImageLoader.get().getFileCache().getFile("http://example.com/b.png");
		// Writes 2,000,000 zero bytes into the file the cache would use for that URL, so clearing
		// has a real file to delete and a size to reset to "0.000MB".
		Files.write(cached.toPath(), new byte[2000000]);
		dev.findViewById(R.id.dev_options_clear_file_cache_button).performClick();
		assertFalse(cached.exists());
		assertEquals("File Cache Size: 0.000MB", ((TextView) dev.findViewById(R.id.dev_options_image_file_cache_size_label)).getText().toString());
		assertEquals("Image File Cache Cleared", latestToastText());

		// The cached CurrentUser entry comes from signIn. Clearing the data cache removes it
		// together with the cached access token.
		assertTrue(Cache.get(dev, "CurrentUser", false) != null);
		dev.findViewById(R.id.dev_options_clear_data_cache_button).performClick();
		assertNull(Cache.get(dev, "CurrentUser", false));
		assertNull(Cache.get(dev, "AccessToken", false));
		assertEquals("Data Cache Cleared. You should probably sign out.", latestToastText());
	}

	@Test
	public void settingsAndTheMoreDialogFollowTheAccountsRoles() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		SettingsActivity plain = startScreen(SettingsActivity.class, new Intent());
		// A user without roles sees neither the moderation nor the admin section, and the menu
		// dialog does not offer the developer options.
		assertEquals(View.GONE, plain.findViewById(R.id.settings_moderation_layout).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.settings_admin_layout).getVisibility());
		assertFalse(moreDialogTexts(plain).contains(plain.getString(R.string.more_dialog_dev_opts)));
		// Closes the plain screen's dialog before the second screen opens its own, so
		// getLatestDialog later refers to the staff screen's dialog.
		ShadowDialog.getLatestDialog().dismiss();

		store.setModerator(me, true);
		store.setStaff(me, true);
		refreshMe();
		SettingsActivity staff = startScreen(SettingsActivity.class, new Intent());
		assertEquals(View.VISIBLE, staff.findViewById(R.id.settings_moderation_layout).getVisibility());
		// The Offenses row appears only once the moderator role is active, so this waits for it
		// rather than looking it up straight away.
		waitFor("the offenses row", () -> notificationRow(staff, "Offenses") != null);
		notificationRow(staff, "Offenses").findViewById(R.id.settings_notification_item_email_image).performClick();
		// The default is 1, so only an explicit 0 from the server passes.
		waitFor("offense e-mails off", () -> store.getUser(me).prefs.getOrDefault("notify_offenses", 1) == 0);

		List<String> more = moreDialogTexts(staff);
		assertTrue(more.toString(), more.contains(staff.getString(R.string.more_dialog_dev_opts)));
		// Tapping the option both starts DeveloperOptionsActivity and dismisses the dialog, as the
		// next two assertions check.
		ModerationJobsTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), staff.getString(R.string.more_dialog_dev_opts));
		assertEquals(DeveloperOptionsActivity.class.getName(), nextStarted(staff).getComponent().getClassName());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Opens the "more" dialog with the menu key and returns what it offers. */
	private static List<String> moreDialogTexts(SettingsActivity screen) {
		// Calls onKeyUp directly with a menu key-up event, which is the path a hardware menu key
		// takes.
		screen.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return shownTexts(dialog.getWindow().getDecorView());
	}
}
