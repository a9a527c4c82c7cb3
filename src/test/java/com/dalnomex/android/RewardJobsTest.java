/*
 * Drives the rewards, videos, invite-code and organization screens end to end under Robolectric.
 * Each test seeds the shared store with organizations, users, tiles and grants, then opens a
 * screen and clicks its views. Started intents and activity results are handed from screen to
 * screen by hand. Each test then checks both the texts on screen and the store's records. A
 * labelled wait sits between a click and its check because the screens load after they start, and
 * store fields are read under the store's own lock. The private helpers at the end open common
 * paths and find views by tile title or content description.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalnomex.android.views.PullToRefreshListView;

import backend.Store;

/**
 * Rewards and videos, invite codes and organizations, run from the screens
 * that lead to them against the backend stand-in.
 */
public class RewardJobsTest extends AppTestBase {

	@Test
	public void meRewardsShowsTheTileWallAndATileOpensItsRewardOrVideo() {
		// The account gets no points here, which is why the reward screen below is expected to
		// show "You Missed It" for a 100-point reward.
		signIn("ada@example.com", "Ada", "Lovelace");
		Store.Organization acme = store.addOrganization("Acme", null, "We make things", null);
		Store.Reward coffee = store.addReward(acme.id, "Free coffee", "A cup on us", 100, null);
		Store.Video roast = store.addVideo(acme.id, "How we roast", "From bean to cup", 20, "videos/roast.mp4", null);
		// Both tiles belong to Acme; only the video tile passes true as the last argument, and the
		// header's cover is what the wait below watches.
		store.addTile(acme.id, "reward", coffee.id, false);
		store.addTile(acme.id, "video", roast.id, true);

		LkActivity lk = startMeTab();
		View cover = lk.findViewById(R.id.me_header_reward_cover_image);
		// The rewards row is clicked only after the header's cover view carries the "loaded" tag,
		// so the click lands on a drawn header.
		waitFor("the featured tile", () -> "loaded".equals(cover.getTag()));
		lk.findViewById(R.id.me_header_rewards_layout).performClick();
		// The click only records a started intent; startScreen builds the Discover screen from
		// that intent, a pattern every screen change in these tests follows.
		DiscoverActivity discover = startScreen(DiscoverActivity.class, nextStarted(lk));
		ListView tiles = (ListView) discover.findViewById(R.id.discover_tiles_list);
		waitFor("the tiles", () -> shownTexts(tiles).contains("Free coffee") && shownTexts(tiles).contains("How we roast"));

		// The click goes to the tile's overlay, not its title, so the test exercises the same view
		// a user taps.
		tileOverlay(tiles, "Free coffee").performClick();
		Intent rewardIntent = nextStarted(discover);
		assertEquals(RewardActivity.class.getName(), rewardIntent.getComponent().getClassName());
		// The default of 0 passed to getIntExtra makes a missing extra fail the comparison instead
		// of throwing.
		assertEquals(coffee.id, rewardIntent.getIntExtra(RewardActivity.EXTRA_REWARD_ID, 0));
		assertEquals(acme.id, rewardIntent.getIntExtra(RewardActivity.EXTRA_ORG_ID, 0));
		RewardActivity reward = startScreen(RewardActivity.class, rewardIntent);
		waitFor("the reward", () -> texts(reward).contains("A cup on us"));
		assertTrue(texts(reward).containsAll(List.of("Free coffee", "Acme", "100", "You Missed It")));

		// The same Discover list is reused after the reward screen opened, since nothing finished
		// the Discover activity.
		tileOverlay(tiles, "How we roast").performClick();
		Intent videoIntent = nextStarted(discover);
		assertEquals(VideoActivity.class.getName(), videoIntent.getComponent().getClassName());
		assertEquals(roast.id, videoIntent.getIntExtra(VideoActivity.EXTRA_VIDEO_ID, 0));
		VideoActivity video = startScreen(VideoActivity.class, videoIntent);
		waitFor("the video", () -> texts(video).contains("From bean to cup"));
		assertTrue(texts(video).contains("Watch this video to earn 20 points."));

		// a pull while offline ends; back online, a tile published meanwhile joins the wall on a pull down, beside the others
		View pull = ((PullToRefreshListView) tiles).getPullToRefreshLayout();
		// The pull is made while offline first, so a failed refresh must still end and leave the
		// list able to take the next pull.
		pullDownOffline(pull);
		// The tea reward and its tile are created only after the offline pull, so they can reach
		// the wall only through the second pull.
		store.addTile(acme.id, "reward", store.addReward(acme.id, "Free tea", "A pot on us", 50, null).id, false);
		pullDown(pull);
		waitFor("the new tile", () -> shownTexts(tiles).contains("Free tea"));
		// Checking the older titles guards against a refresh that replaces the wall with just the
		// new tile.
		assertTrue(shownTexts(tiles).containsAll(List.of("Free coffee", "How we roast")));
	}

	@Test
	public void redeemARewardAndSeeItUnderMyRewards() {
		// With 150 points and a 100-point coffee, the account should have 150 - 100 = 50 points
		// left after one redemption.
		int me = signInWithPoints(150);
		Store.Organization acme = store.addOrganization("Acme", null, "We make things", null);
		Store.Reward coffee = store.addReward(acme.id, "Free coffee", "A cup on us", 100, null);
		store.addTile(acme.id, "reward", coffee.id, false);

		RewardActivity reward = openTile(acme, "Free coffee", RewardActivity.class);
		waitFor("the reward", () -> texts(reward).contains("I Want It"));
		reward.findViewById(R.id.reward_want_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog lists, in order, the organization, the reward, the 150 points held, the
		// 100-point cost and its two buttons.
		assertEquals(List.of("Acme", "Free coffee", "Points to spend", "150", "Cost", "100", "Cancel", "Redeem"),
				shownTexts(dialog.getWindow().getDecorView()));
		dialog.findViewById(R.id.reward_dialog_redeem_button).performClick();
		waitFor("the redemption", () -> texts(reward).contains("You Got It!"));

		String code;
		// The redemptions map is keyed by user id, and the code is read under the store's lock
		// because it can be written from the request handling while the test reads it.
		synchronized (store) {
			assertEquals(1, coffee.redemptions.get(me).size());
			code = coffee.redemptions.get(me).get(0).code;
		}
		assertFalse(dialog.isShowing());
		// The code shown on screen must be the one the store generated, not just any code.
		assertTrue(texts(reward).containsAll(List.of("My redemptions", "Code:", code)));
		// The app's cached user has to be refreshed before its unredeemed points can drop from 150
		// to 50.
		CurrentUser.refresh();
		waitFor("the points left", () -> CurrentUser.get(true).getKrazePoints().getUnredeemed() == 50);

		// A fresh home screen is started here, since the earlier flow never opened one.
		LkActivity lk = startScreen(LkActivity.class, new Intent(RuntimeEnvironment.getApplication(), LkActivity.class));
		lk.findViewById(R.id.lk_more_image).performClick();
		moreDialogEntry("My Rewards").performClick();
		MyRewardsActivity myRewards = startScreen(MyRewardsActivity.class, nextStarted(lk));
		waitFor("my rewards", () -> texts(myRewards).contains("Free coffee"));
		assertTrue(texts(myRewards).toString().contains("Code: " + code));
		((View) shownTextView(myRewards.getWindow().getDecorView(), "Free coffee").getParent().getParent()).performClick();
		Intent again = nextStarted(myRewards);
		assertEquals(RewardActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(coffee.id, again.getIntExtra(RewardActivity.EXTRA_REWARD_ID, 0));
		// Opening a redeemed reward from My Rewards must carry the same reward and organization
		// ids as opening it from a tile.
		assertEquals(acme.id, again.getIntExtra(RewardActivity.EXTRA_ORG_ID, 0));
	}

	@Test
	public void watchAVideoToTheEndForPoints() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		Store.Organization acme = store.addOrganization("Acme", null, "We make things", null);
		Store.Video roast = store.addVideo(acme.id, "How we roast", "From bean to cup", 20, "videos/roast.mp4", null);
		store.addTile(acme.id, "video", roast.id, false);

		VideoActivity video = openTile(acme, "How we roast", VideoActivity.class);
		waitFor("the video", () -> texts(video).contains("Watch this video to earn 20 points."));
		// The footer label starts playback; the store should record a watch before any points are
		// earned.
		video.findViewById(R.id.video_footer_label).performClick();
		// Only the watch is recorded at this point; the redeemed set stays untouched until the
		// player reports the end.
		waitFor("the watch", () -> { synchronized (store) { return roast.watched.contains(me); } });
		ShadowActivity.IntentForResult play = Shadows.shadowOf(video).getNextStartedActivityForResult();
		assertEquals(VideoPlayerActivity.class.getName(), play.intent.getComponent().getClassName());
		// The player's data URI is built from the local server's port and the video's stored path.
		assertEquals("http://localhost:" + server.getPort() + "/videos/roast.mp4", play.intent.getDataString());

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play.intent).setup().get();
		// Calling the shadowed completion listener directly stands for the video playing to its
		// end, which should finish the player.
		Shadows.shadowOf((VideoView) player.findViewById(R.id.video_player)).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		// The player's own result code and intent are handed back to the video screen, as the
		// system would on return.
		Shadows.shadowOf(video).receiveResult(play.intent, Shadows.shadowOf(player).getResultCode(), Shadows.shadowOf(player).getResultIntent());
		waitFor("the points", () -> texts(video).contains("You earned 20 points for this video."));
		synchronized (store) {
			assertTrue(roast.redeemed.contains(me));
			// Summing every points row addressed to this user checks that exactly the video's 20
			// points were paid, and paid once.
			assertEquals(20, store.points.stream().filter(p -> p.toId == me).mapToInt(p -> p.amount).sum());
		}
	}

	@Test
	public void enterAnInviteCodeAndAcceptWhatItGrants() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		Store.Organization acme = store.addOrganization("Acme", null, "We make things", null);
		// One pin carries two grants, an organization membership with terms and 50 points, and
		// both should show before anything is accepted.
		store.addPin("ACME 42", Store.grant("Acme membership", "organization", "<p>Be nice</p>", null, 0, acme.id, 0),
				Store.grant("Welcome points", "points", null, null, 50, 0, 0));

		PinRedemptionActivity pin = openEnterCode();
		((EditText) pin.findViewById(R.id.pin_input_field)).setText("ACME 42");
		pin.findViewById(R.id.pin_input_enter_label).performClick();
		waitFor("the grants", () -> texts(pin).contains("Acme membership"));
		assertTrue(texts(pin).containsAll(List.of("Organization", "Terms", "Welcome points", "Points", "Decline", "Accept")));
		((View) shownTextView(pin.getWindow().getDecorView(), "Terms").getParent()).performClick();
		Intent tos = nextStarted(pin);
		assertEquals(TosActivity.class.getName(), tos.getComponent().getClassName());

		pin.findViewById(R.id.pin_redemption_accept_label).performClick();
		waitFor("the screen to close", pin::isFinishing);
		// Accepting should make the user a member of one organization; the count is read from a
		// refreshed CurrentUser.
		waitFor("the refreshed user", () -> CurrentUser.get(true).getOrganizationsCount() == 1);
		synchronized (store) {
			assertEquals("member", acme.role(me));
			// This pin's redemption is the only one in the list, so index 0 is its state.
			assertEquals("accepted", store.pinRedemptions.get(0).state);
		}
		// The 50 welcome points come from the second grant on the pin.
		assertEquals(50, (int) CurrentUser.get(true).getKrazePoints().getUnredeemed());
	}

	@Test
	public void organizationsListJoinSettingsMembersAndLeave() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		store.addUser("bob@example.com", "secret1", "Bob", "Builder");
		int bob = store.findUserByEmail("bob@example.com").id;
		Store.Organization acme = store.addOrganization("Acme", null, "We make things", null);
		Store.Organization globex = store.addOrganization("Globex", null, "We make more", null);
		store.addOrgMember(acme.id, me, "member");
		store.addOrgMember(globex.id, bob, "owner");
		store.addOrgMember(globex.id, me, "invited");
		store.addUser("cy@example.com", "secret1", "Cy", "Clerk");
		store.addOrgMember(globex.id, store.findUserByEmail("cy@example.com").id, "member");
		// Ada ends up a member of Acme and Initech and only invited to Globex, so the expected
		// count of 2 leaves the invitation out.
		store.addOrgMember(store.addOrganization("Initech", null, "Reports", null).id, me, "member");
		CurrentUser.refresh();
		// The header count is waited on before opening the Me tab, so the tab shows the refreshed
		// user.
		waitFor("my organizations counted", () -> CurrentUser.get(true).getOrganizationsCount() == 2);

		LkActivity lk = startMeTab();
		assertEquals(List.of("Organizations"), shownTexts(lk.findViewById(R.id.me_header_orgs_layout)));
		lk.findViewById(R.id.me_header_orgs_layout).performClick();
		OrgsActivity orgs = startScreen(OrgsActivity.class, nextStarted(lk));
		waitFor("my organizations", () -> texts(orgs).contains("Globex"));
		assertTrue(texts(orgs).containsAll(List.of("Acme", "Member", "Globex", "Invited", "Initech")));
		((View) shownTextView(orgs.getWindow().getDecorView(), "Globex").getParent().getParent()).performClick();
		ShadowActivity.IntentForResult open = Shadows.shadowOf(orgs).getNextStartedActivityForResult();

		OrgActivity org = startOrg(open.intent);
		waitFor("the organization", () -> texts(org).contains("We make more"));
		// An invited user sees "Join" and "Subscribe" on the organization page.
		assertTrue(texts(org).containsAll(List.of("Join", "Globex", "Subscribe")));
		org.findViewById(R.id.org_header_invite_join_label).performClick();
		// The welcome dialog may not exist yet when the wait starts, so a null latest dialog is
		// checked first.
		waitFor("the welcome", () -> ShadowDialog.getLatestDialog() != null
				&& shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("You are now a member of Globex."));
		assertFalse(texts(org).contains("Join"));
		assertTrue(texts(org).contains("Unsubscribe"));
		synchronized (store) {
			assertEquals("member", globex.role(me));
			// Joining also subscribes the user, which the "Unsubscribe" text on screen reflects.
			assertTrue(globex.members.get(me).subscribed);
		}

		contentDescribed(org.getWindow().getDecorView(), "Settings").performClick();
		ShadowActivity.IntentForResult settingsIntent = Shadows.shadowOf(org).getNextStartedActivityForResult();
		OrgSettingsActivity settings = startScreen(OrgSettingsActivity.class, settingsIntent.intent);
		// Bob as owner, Cy and now Ada as members give "3 members".
		waitFor("the settings", () -> texts(settings).contains("3 members"));
		settings.findViewById(R.id.org_settings_member_count_label).performClick();
		OrgMembersActivity members = startScreen(OrgMembersActivity.class, nextStarted(settings));
		waitFor("the members", () -> texts(members).contains("Cy Clerk"));
		// Only the first five texts are compared: the owner heading and owner, then the members
		// heading and members in order.
		assertEquals(List.of("Owner", "Bob Builder", "Members", "Ada Lovelace", "Cy Clerk"), texts(members).subList(0, 5));

		settings.findViewById(R.id.org_settings_leave_org_button).performClick();
		// Leaving asks for confirmation; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the leave", settings::isFinishing);
		assertEquals("You left the organization.", latestToastText());
		synchronized (store) {
			// Leaving sets the role to "resigned" instead of removing the member row.
			assertEquals("resigned", globex.role(me));
		}
		// The settings screen's result is passed back to the organization page, which then sets
		// its own result to OK for the organizations list.
		Shadows.shadowOf(org).receiveResult(settingsIntent.intent, Shadows.shadowOf(settings).getResultCode(), null);
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(org).getResultCode());
		// A missing or hidden settings button both count, since a former member is not expected to
		// see it.
		waitFor("the settings button hidden", () -> {
			View button = contentDescribed(org.getWindow().getDecorView(), "Settings");
			return button == null || !button.isShown();
		});
	}

	@Test
	public void aRewardIsRedeemedOnlyWithEnoughPointsAndOnlyOnRedeem() {
		// With 150 points: the 200-point bike is out of reach, and after the 60-point mug only 90
		// remain, below the coffee's 100.
		int me = signInWithPoints(150);
		Store.Organization acme = store.addOrganization("Acme", null, "We make things", null);
		Store.Reward coffee = store.addReward(acme.id, "Free coffee", "A cup on us", 100, null);
		Store.Reward mug = store.addReward(acme.id, "A mug", "Keeps it warm", 60, null);
		Store.Reward bike = store.addReward(acme.id, "A bike", "Two wheels", 200, null);
		for (Store.Reward r : List.of(coffee, mug, bike)) store.addTile(acme.id, "reward", r.id, false);

		RewardActivity tooDear = openTile(acme, "A bike", RewardActivity.class);
		waitFor("the reward", () -> texts(tooDear).contains("Two wheels"));
		assertTrue(texts(tooDear).contains("You Missed It"));
		// A reward costing more than the points held shows "You Missed It" with its button
		// disabled.
		assertFalse(tooDear.findViewById(R.id.reward_want_button).isEnabled());

		RewardActivity reward = openTile(acme, "Free coffee", RewardActivity.class);
		waitFor("the reward", () -> texts(reward).contains("I Want It"));
		reward.findViewById(R.id.reward_want_button).performClick();
		// Cancel only closes the dialog; the null coffee redemptions checked at the end prove it
		// redeemed nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.reward_dialog_cancel_button).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Meanwhile the points go to the mug, while the coffee's screen still offers the coffee.
		RewardActivity other = openTile(acme, "A mug", RewardActivity.class);
		waitFor("the reward", () -> texts(other).contains("I Want It"));
		other.findViewById(R.id.reward_want_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.reward_dialog_redeem_button).performClick();
		waitFor("the mug", () -> texts(other).contains("My redemptions"));

		// The coffee screen still offers the reward from its stale state, so only the server can
		// turn the redeem away.
		reward.findViewById(R.id.reward_want_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.reward_dialog_redeem_button).performClick();
		// A redemption the server refuses ends with this toast and the dialog closed.
		waitFor("the refusal", () -> "Unable to load this reward.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		synchronized (store) {
			// No coffee redemption list exists for this user at all, so no entry was ever created.
			assertNull(coffee.redemptions.get(me));
			assertEquals(1, mug.redemptions.get(me).size());
		}
	}

	@Test
	public void aVideoLeftEarlyOrAlreadyRedeemedEarnsNothing() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		Store.Organization acme = store.addOrganization("Acme", null, "We make things", null);
		Store.Video roast = store.addVideo(acme.id, "How we roast", "From bean to cup", 20, "videos/roast.mp4", null);
		Store.Video brew = store.addVideo(acme.id, "How we brew", "Water matters", 30, "videos/brew.mp4", null);
		store.addTile(acme.id, "video", roast.id, false);
		store.addTile(acme.id, "video", brew.id, false);
		synchronized (store) {
			// Brew is marked both watched and redeemed before its screen opens, standing for a
			// video already paid out.
			brew.watched.add(me);
			brew.redeemed.add(me);
		}

		VideoActivity video = openTile(acme, "How we roast", VideoActivity.class);
		waitFor("the video", () -> texts(video).contains("Watch this video to earn 20 points."));
		// The header also starts playback, not only the footer label.
		video.findViewById(R.id.video_header_layout).performClick();
		ShadowActivity.IntentForResult play = Shadows.shadowOf(video).getNextStartedActivityForResult();
		waitFor("the watch", () -> { synchronized (store) { return roast.watched.contains(me); } });
		// A cancelled result with no data stands for leaving the player early.
		Shadows.shadowOf(video).receiveResult(play.intent, android.app.Activity.RESULT_CANCELED, null);
		// The main looper is idled so any work queued by the result runs before the unchanged text
		// is checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(video).contains("Watch this video to earn 20 points."));

		VideoActivity seen = openTile(acme, "How we brew", VideoActivity.class);
		// An already redeemed video opens showing the points it earned instead of the offer.
		waitFor("the video", () -> texts(seen).contains("You earned 30 points for this video."));
		seen.findViewById(R.id.video_footer_label).performClick();
		// The assertion's message records the reason: for a redeemed video the footer click sends
		// no request, so the spinner stays hidden.
		assertEquals("no request, so no spinner", View.GONE, seen.findViewById(R.id.refresh_button_spinner).getVisibility());
		// Even a completed result for the redeemed video must start no request and award nothing.
		Shadows.shadowOf(seen).receiveResult(Shadows.shadowOf(seen).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra(VideoPlayerActivity.RESULT_VID_COMPLETE, true));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, seen.findViewById(R.id.refresh_button_spinner).getVisibility());
		synchronized (store) {
			assertFalse(roast.redeemed.contains(me));
			// Store points stay empty: roast was left early and brew was paid before, so neither
			// adds a row.
			assertTrue(store.points.isEmpty());
		}

		// The session's end closes the screen through the receiver it inherits.
		seen.sendBroadcast(new Intent("com.dalnomex.android.FINISH_SESSION"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seen.isFinishing());
	}

	@Test
	public void aWrongCodeIsTurnedAwayAndADeclinedCodeGrantsNothing() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		Store.Organization acme = store.addOrganization("Acme", null, "We make things", null);
		// This pin has a single membership grant; "NOPE" matches no pin.
		store.addPin("ACME42", Store.grant("Acme membership", "organization", null, null, 0, acme.id, 0));

		PinRedemptionActivity pin = openEnterCode();
		EditText field = (EditText) pin.findViewById(R.id.pin_input_field);
		field.setText("NOPE");
		pin.findViewById(R.id.pin_input_enter_label).performClick();
		waitFor("the refusal", () -> texts(pin).contains("The code you entered was invalid"));
		// A refused code shows the error and no grant list, so there is no Accept to press.
		assertFalse(texts(pin).contains("Accept"));

		// The same field and screen are reused; a refusal does not close the screen.
		field.setText("ACME42");
		pin.findViewById(R.id.pin_input_enter_label).performClick();
		waitFor("the grants", () -> texts(pin).contains("Acme membership"));
		pin.findViewById(R.id.pin_redemption_decline_label).performClick();
		waitFor("the screen to close", pin::isFinishing);
		synchronized (store) {
			// After a decline the user has no role at all in Acme, and the redemption is kept with
			// state "denied".
			assertNull(acme.role(me));
			assertEquals("denied", store.pinRedemptions.get(0).state);
		}
	}

	@Test
	public void anInvitationIsDeclinedSubscriptionsToggleAndTheOwnerCannotLeave() {
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		Store.Organization acme = store.addOrganization("Acme", null, "We make things", null);
		Store.Organization globex = store.addOrganization("Globex", null, "We make more", null);
		store.addOrgMember(acme.id, me, "invited");
		store.addOrgMember(globex.id, me, "owner");

		// The organization page is started straight from its start intent, skipping the
		// organizations list.
		OrgActivity invited = startOrg(OrgActivity.getStartIntent(RuntimeEnvironment.getApplication(), acme.id));
		waitFor("the invitation", () -> texts(invited).contains("Join"));
		// The cancel image on the invitation asks for confirmation before declining.
		invited.findViewById(R.id.org_header_invite_cancel_image).performClick();
		AlertDialog decline = ShadowAlertDialog.getLatestAlertDialog();
		decline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the decline", () -> !texts(invited).contains("Join"));
		synchronized (store) {
			// A declined invitation leaves the role as "unknown", yet a member row still exists,
			// which the subscription checks below rely on.
			assertEquals("unknown", acme.role(me));
		}

		// Subscribing works without membership, flipping the row's subscribed flag and the
		// button's text.
		shownTextView(invited.getWindow().getDecorView(), "Subscribe").performClick();
		waitFor("the subscription", () -> texts(invited).contains("Unsubscribe"));
		synchronized (store) {
			assertTrue(acme.members.get(me).subscribed);
		}
		shownTextView(invited.getWindow().getDecorView(), "Unsubscribe").performClick();
		waitFor("the end of it", () -> texts(invited).contains("Subscribe"));
		synchronized (store) {
			assertFalse(acme.members.get(me).subscribed);
		}

		OrgSettingsActivity settings = startScreen(OrgSettingsActivity.class, OrgSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), globex.id));
		// The owner is Globex's only member, hence "1 members".
		waitFor("the settings", () -> texts(settings).contains("1 members"));
		// The create-team button is shown to the owner.
		assertTrue(settings.findViewById(R.id.org_settings_create_team_button).isShown());
		settings.findViewById(R.id.org_settings_leave_org_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server refuses an owner's leave; the screen shows the reason as a toast and stays
		// open.
		waitFor("the refusal", () -> "The owner can't leave the organization".equals(latestToastText()));
		assertFalse(settings.isFinishing());
		synchronized (store) {
			// The owner's role is unchanged after the refused leave.
			assertEquals("owner", globex.role(me));
		}
	}

	// ------------------------------------------------------------------------------------------

	/** A new account holding these points, signed in, with the app's user refreshed to show them. */
	private int signInWithPoints(int points) {
		// Points are added in the store after signing in, so the app only learns of them through
		// the refresh below.
		int me = signIn("ada@example.com", "Ada", "Lovelace");
		store.addPoints(me, points);
		CurrentUser.refresh();
		// Returning only once the cached user shows the exact amount lets callers rely on it
		// straight away.
		waitFor("the points", () -> CurrentUser.get(true).getKrazePoints().getUnredeemed() == points);
		return me;
	}

	/** LkActivity with its Me tab selected and the tab's header drawn (it waits 300 ms). */
	private LkActivity startMeTab() {
		LkActivity lk = startScreen(LkActivity.class, new Intent(RuntimeEnvironment.getApplication(), LkActivity.class));
		((ViewPager) lk.findViewById(R.id.lk_pager)).setCurrentItem(LkActivity.ME_TAB_INDEX);
		// Idling 400 ms of main-looper time covers the header's 300 ms delay with a margin.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return lk;
	}

	/** An organization's page; it loads 300 ms after it starts. */
	private OrgActivity startOrg(Intent intent) {
		OrgActivity org = startScreen(OrgActivity.class, intent);
		// The same 400 ms idle covers the page's 300 ms delayed load.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return org;
	}

	/** Opens an organization's page and there the tile with this title. */
	private <T extends android.app.Activity> T openTile(Store.Organization org, String title, Class<T> screen) {
		OrgActivity page = startOrg(OrgActivity.getStartIntent(RuntimeEnvironment.getApplication(), org.id));
		ListView tiles = (ListView) page.findViewById(R.id.discover_tiles_list);
		// The tile list fills after the page loads, so the wait has to end before the overlay can
		// be found.
		waitFor("the tiles", () -> shownTexts(tiles).contains(title));
		tileOverlay(tiles, title).performClick();
		Intent next = nextStarted(page);
		// The target class is asserted before the screen is built, so a tile opening the wrong
		// screen fails here.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return startScreen(screen, next);
	}

	/** The more dialog's Enter Code, from the home screen's more icon. */
	private PinRedemptionActivity openEnterCode() {
		LkActivity lk = startScreen(LkActivity.class, new Intent(RuntimeEnvironment.getApplication(), LkActivity.class));
		lk.findViewById(R.id.lk_more_image).performClick();
		moreDialogEntry("Enter a Code").performClick();
		PinRedemptionActivity pin = startScreen(PinRedemptionActivity.class, nextStarted(lk));
		// A fresh code screen shows only these two texts, with no grants or error.
		assertEquals(List.of("Enter", "Invite Code"), shownTexts(pin.getWindow().getDecorView()));
		return pin;
	}

	private static View moreDialogEntry(String label) {
		View entry = shownTextView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		// The label is the assertion message, so a missing entry names itself; the entry must also
		// be shown, not just present.
		assertTrue(label, entry != null && entry.isShown());
		return entry;
	}

	/** The tile (its clickable overlay) in a tile list that shows this title. */
	private static View tileOverlay(ListView list, String title) {
		// All tiles with a matching title are collected, so duplicates can be counted.
		List<View> found = new ArrayList<>();
		findTiles(list, title, found);
		// Exactly one tile must carry the title; none or several fail here.
		assertEquals("tiles titled " + title, 1, found.size());
		// The overlay is searched inside the found tile, so it belongs to that tile and not a
		// neighbour.
		return found.get(0).findViewById(R.id.discover_tile_overlay);
	}

	private static void findTiles(View view, String title, List<View> found) {
		// findViewById also searches descendants, so any ancestor of a tile would find this label.
		TextView label = view.findViewById(R.id.discover_tile_title_label);
		// Requiring the label's direct parent to be this view picks the tile itself and stops the
		// ListView or row wrappers from matching; once a tile is found, its children are not
		// searched.
		if (label != null && label.getParent() == view) {
			// contentEquals compares the label's CharSequence by content, so a styled or
			// non-String text still matches the plain title.
			if (title.contentEquals(label.getText())) found.add(view);
			return;
		}
		// Views with no tile label and no children end the search down that branch.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findTiles(((ViewGroup) view).getChildAt(i), title, found);
	}

	private static View contentDescribed(View view, String text) {
		// A view with no content description is skipped, since contentEquals would fail on null.
		if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Depth-first search, so the first match in child order is returned.
				View v = contentDescribed(((ViewGroup) view).getChildAt(i), text);
				if (v != null) return v;
			}
		// Null means no view in the tree carries the description, which the hidden-button wait
		// accepts.
		return null;
	}
}
