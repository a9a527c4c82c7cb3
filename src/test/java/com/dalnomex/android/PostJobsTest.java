/*
 * Robolectric tests that drive the app's feed, hashtag, post-creation, comment, high-five, points,
 * moderation and photo screens against a local backend whose records the tests read back through
 * `store`. Each test first seeds users and content through the `api` helper as other users, then
 * signs in, starts a screen and polls with `waitRunning` until the list adapters or views show the
 * expected state. Assertions check both what the UI shows and what the store saved. Views are
 * found by walking the tree with `findText`, `rowOf` and `findEditText`, and taps go through
 * `tapText` so that list rows get item clicks. Screens started for a result are opened by hand,
 * and their result is passed back to the caller with `receiveResult`, so every step runs in the
 * order the test writes it.
 */
package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.dalnomex.android.adapters.PostsAdapter;
import com.dalnomex.android.api.models.Comment;
import com.dalnomex.android.api.models.Post;

import backend.Store;

/** The feed, hashtags, posts, comments, high-fives, points, photos. */
public class PostJobsTest extends AppTestBase {

	/** Calls the stand-in as another user's client would (to seed what other people wrote). */
	private String api(int userId, String method, String path, String json) {
		// Looks up the user's token in the store and hands it to the token-based `api` overload;
		// the reply is turned into a string so callers can ignore it or compare it.
		return api(store.tokenOf(userId), method, path, json).toString();
	}

	/** Opens a post's own screen with the intent the feed builds, and waits until it shows the post. */
	private static PostActivity openPost(int id, String body) {
		// The arguments after the id are fixed at `-1, -1, false, null, false`; this class always
		// opens a post screen with these values.
		PostActivity post = startScreen(PostActivity.class, PostActivity.getStartIntent(RuntimeEnvironment.getApplication(), id, -1, -1, false, null, false));
		ListView comments = (ListView) post.findViewById(R.id.comments_list);
		// The post's own body shows as a row of the comments list (a later test asserts this), so
		// finding its text means the first load has finished.
		waitRunning("the post", () -> findText(comments, body) != null);
		return post;
	}

	/** The bodies of the posts or comments a list holds, in list order. */
	private static List<String> bodies(ListAdapter adapter) {
		// Walks the adapter by index, so header entries are visited too; anything that is neither
		// a `Post` nor a `Comment` (for example null data) is skipped and adds nothing.
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Post) {
				l.add(((Post) item).getBody());
			} else if (item instanceof Comment) {
				l.add(((Comment) item).getBody());
			}
		}
		return l;
	}

	private static int postCount(ListView list) {
		// Counts only `Post` and `Comment` items, so headers or loading rows never change the
		// number; for example, 15 posts plus a header still gives 15.
		return bodies(list.getAdapter()).size();
	}

	/** Taps the view showing this text, or the nearest ancestor that takes the tap. */
	private static void tapText(View root, String text) {
		// `findText` returns the first match in depth-first order, so when two rows show the same
		// text the earlier one is tapped.
		View v = findText(root, text);
		assertNotNull("no view shows " + text, v);
		// Climbs until a view has its own click listener or the parent is no longer a `View`,
		// which is the window root.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			// Rows inside a list or grid get their taps through the item listener rather than
			// through a click listener of their own, so the tap is sent as an item click on the
			// row's position.
			if (v.getParent() instanceof AbsListView) {
				AbsListView items = (AbsListView) v.getParent();
				// `getPositionForView` counts header rows, so the item id looked up next belongs
				// to the same adapter position.
				int position = items.getPositionForView(v);
				assertTrue(items.performItemClick(v, position, items.getItemIdAtPosition(position)));
				return;
			}
			v = (View) v.getParent();
		}
		// If the climb reaches the root without finding a listener, `performClick` returns false
		// and the assertion fails the test.
		assertTrue(v.performClick());
	}

	/** Unlike shownTextView, also finds rows that are still hidden before their fade-in. */
	private static View findText(View view, String text) {
		// Only the view's text is trimmed before an exact comparison, so the text searched for
		// must have no leading or trailing spaces.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private LkActivity startHome() {
		// An explicit intent with no extras opens the default home feed.
		return startScreen(LkActivity.class, new Intent(RuntimeEnvironment.getApplication(), LkActivity.class));
	}

	// ------------------------------------------------------------------ the home feed

	@Test
	public void homeFeedPagesToTheLastPostAndSwitchesFeeds() throws Exception {
		// 40 notes plus the user's own post give 41 posts, enough for several pages of 15.
		int ann = newUser("ann@example.com", "Ann", "Bee");
		for (int i = 1; i <= 40; i++) {
			post(ann, "thought", "Note " + i);
		}
		int me = signIn("me@example.com", "Me", "Mine");
		post(me, "thought", "My own note");
		// The challenge lists the signed-in user as a participant, which is why "Step up" shows in
		// the feed.
		api(ann, "POST", "challenges", "{\"challenge\":{\"title\":\"Step up\",\"participants\":[\"user-" + me + "\"]}}");

		// `setup` takes the screen through create, start and resume before the test reads its
		// views.
		ActivityController<LkActivity> home = Robolectric.buildActivity(LkActivity.class).setup();
		LkActivity lk = home.get();
		ListView list = (ListView) lk.findViewById(R.id.feed_list);
		// The first page holds 15 posts: the newest note plus 14 of Ann's notes.
		waitRunning("the first page", () -> postCount(list) == 15);
		// The user's own post was written last, so it is the newest and sits first.
		assertEquals("My own note", bodies(list.getAdapter()).get(0));
		assertTrue(shownTexts(list).contains("Step up"));

		// scrolling down loads the next pages until the last one
		list.setSelection(list.getCount() - 1);
		// 41 = 40 notes + 1 own post; selecting the last row repeatedly triggers the next page
		// until none is left.
		waitRunning("the last page", () -> postCount(list) == 41);
		// Index 40 is the last item, so the oldest post, "Note 1", ends the feed.
		assertEquals("Note 1", bodies(list.getAdapter()).get(40));

		// someone posts meanwhile: the next check (on return to the screen) lights the banner
		post(ann, "thought", "Fresh news");
		// Going through pause, stop, restart, start and resume repeats what happens when the user
		// returns to the screen, which is when new posts are checked.
		home.pause().stop().restart().start().resume();
		View banner = lk.findViewById(R.id.new_posts_layout);
		waitRunning("the new-posts banner", () -> banner.getVisibility() == View.VISIBLE);
		// `isShown` also needs every ancestor to be visible, so the test scrolls to the top and
		// waits for a layout before tapping.
		list.setSelection(0);
		waitRunning("a layout", () -> banner.isShown());
		banner.performClick();
		// The banner reloads from the first page, so the count falls back to 15 with "Fresh news"
		// on top.
		waitRunning("the refreshed feed", () -> postCount(list) == 15 && "Fresh news".equals(bodies(list.getAdapter()).get(0)));
		assertEquals(View.GONE, banner.getVisibility());

		// a pull down refreshes too
		api(ann, "DELETE", "posts/" + store.listPosts().get(store.listPosts().size() - 1).id, null);
		// The pull is made on the list's parent when that parent is a `View`, and on the list
		// itself otherwise.
		pullDown(lk.findViewById(R.id.feed_list).getParent() instanceof View ? (View) list.getParent() : list);
		// With "Fresh news" deleted, the refreshed feed again starts with the user's own post.
		waitRunning("the feed without the deleted post", () -> "My own note".equals(bodies(list.getAdapter()).get(0)));

		// the filter header switches to the "Following" feed, which has only my post
		tapText(list, "Everyone");
		tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Following");
		waitRunning("the following feed", () -> postCount(list) == 1);
		assertEquals("My own note", bodies(list.getAdapter()).get(0));
		// The chosen feed is stored under a preference key that contains the user id, so each user
		// keeps their own choice.
		assertEquals("following", lk.getSharedPreferences("com.dalnomex.android", 0).getString("com.dalnomex.android." + me + ".currentfeed", null));
	}

	// ------------------------------------------------------------------ hashtags

	@Test
	public void tagLinkOpensTheTagFeedInTheRunningAndInAFreshHome() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		// Two posts carry `#trail` and one carries `#dinner`, so each tag feed shows a different
		// subset.
		post(ann, "thought", "Hiking #trail today");
		post(ann, "thought", "Cooking #dinner");
		post(ann, "thought", "More #trail fun");
		signIn("me@example.com", "Me", "Mine");
		ActivityController<LkActivity> home = Robolectric.buildActivity(LkActivity.class).setup();
		ListView list = (ListView) home.get().findViewById(R.id.feed_list);
		waitRunning("the feed", () -> findText(list, "More #trail fun") != null);

		// the user taps "#trail" in a post
		TextView body = (TextView) findText(list, "More #trail fun");
		// "More " is five characters long, so offsets 5 to 6 cover the `#` of "#trail" and return
		// the tag's clickable span.
		ClickableSpan[] spans = ((Spanned) body.getText()).getSpans(5, 6, ClickableSpan.class);
		spans[0].onClick(body);
		// The tag link starts the home screen again; the intent is passed back with `newIntent` to
		// check that the running home screen switches to the tag feed.
		Intent tagIntent = nextStarted(home.get());
		assertEquals(LkActivity.class.getName(), tagIntent.getComponent().getClassName());
		home.newIntent(tagIntent);
		// Only the two `#trail` posts remain, newest first.
		waitRunning("the tag feed", () -> bodies(list.getAdapter()).equals(List.of("More #trail fun", "Hiking #trail today")));
		assertTrue(shownTexts(list).contains("#trail"));

		// a tag link from outside goes through the router to a fresh home screen
		ActivityIntentRouter.RouterActivity router = startScreen(ActivityIntentRouter.RouterActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("dalnomex://tags/dinner")));
		LkActivity fresh = startScreen(LkActivity.class, nextStarted(router));
		ListView freshList = (ListView) fresh.findViewById(R.id.feed_list);
		waitRunning("the other tag feed", () -> bodies(freshList.getAdapter()).equals(List.of("Cooking #dinner")));
	}

	// ------------------------------------------------------------------ create a post

	/** A JPEG in a file, as a gallery hands it back. */
	private static Uri photoFile() throws Exception {
		// The file is deleted when the JVM exits, so repeated runs do not leave photos behind.
		File f = File.createTempFile("photo", ".jpg");
		f.deleteOnExit();
		// A 40×30 bitmap compressed at JPEG quality 90 yields a small, real JPEG that the upload
		// code can read.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(f);
	}

	/**
	 * The decor view covers the whole window, so searches also find texts outside the content
	 * view, such as the "Post" and "Done" actions.
	 */
	private static View decor(android.app.Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * Dialogs have their own window, so their texts are searched from the dialog's decor view and
	 * not from the screen's.
	 */
	private static View decor(android.app.Dialog d) {
		return d.getWindow().getDecorView();
	}

	/**
	 * Builds one post with a typed mention, a tagged friend, an uploaded photo and a team
	 * audience, then checks the saved record and the feed row.
	 */
	@Test
	public void createPostWithMentionTagPhotoTeamAndAudienceShowsInTheFeed() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		int bob = newUser("bob@example.com", "Bob", "Stone");
		int me = signIn("me@example.com", "Me", "Mine");
		// The user owns one public team, so the team list on the create screen has exactly one
		// entry, "Runners".
		api(me, "POST", "teams", "{\"team\":{\"name\":\"Runners\",\"privacy_level\":\"public\"}}");
		LkActivity lk = startHome();
		ListView list = (ListView) lk.findViewById(R.id.feed_list);
		// With no posts yet, the feed shows its empty message, which also means the first load is
		// done.
		waitRunning("the empty feed", () -> findText(list, "There are no posts to display.") != null);

		tapText(list, "Share");
		// "Share" starts the create screen for a result; the request is taken from the shadow and
		// started by hand so its result can be passed back later.
		ShadowActivity.IntentForResult toCreate = Shadows.shadowOf(lk).getNextStartedActivityForResult();
		CreatePostActivity create = startScreen(CreatePostActivity.class, toCreate.intent);
		EditText field = (EditText) create.findViewById(R.id.create_post_editor_field);

		// an @mention picked from the suggestions
		field.setText("Ran 5k with @Bo");
		ViewGroup suggestions = (ViewGroup) create.findViewById(R.id.create_post_mention_results_layout);
		// Typing "@Bo" queries the users whose names match the prefix, and "Bob Stone" is offered.
		waitRunning("the suggestions", () -> findText(suggestions, "Bob Stone") != null);
		// Picking the suggestion replaces "@Bo" with the full name, which gives the saved body
		// "Ran 5k with Bob Stone today".
		tapText(suggestions, "Bob Stone");
		field.getText().append(" today");

		// a friend tagged ("with ...")
		create.findViewById(R.id.create_post_link_icon_image).performClick();
		// The link icon opens the friend picker for a result.
		ShadowActivity.IntentForResult toTag = Shadows.shadowOf(create).getNextStartedActivityForResult();
		TagFriendsActivity tag = startScreen(TagFriendsActivity.class, toTag.intent);
		ViewGroup results = (ViewGroup) tag.findViewById(R.id.tag_friends_result_layout);
		waitRunning("the friends", () -> findText(results, "Ann Bee") != null);
		tapText(results, "Ann Bee");
		// After a pick, the picker's field has a left padding of 2 dp, converted with the app's
		// own pixel helper.
		assertEquals(DimHelper.get().convertDPToPixels(2), tag.findViewById(R.id.tag_friends_field).getPaddingLeft());
		tapText(decor(tag), "Done");
		// Robolectric does not deliver results between screens, so the picker's result code and
		// intent are copied back to the create screen.
		Shadows.shadowOf(create).receiveResult(toTag.intent, Shadows.shadowOf(tag).getResultCode(), Shadows.shadowOf(tag).getResultIntent());
		// "Ann Bee" shows in the editor field but not in the saved body; the tag is kept apart and
		// added as " — with Ann Bee" in the feed row.
		assertTrue(field.getText().toString(), field.getText().toString().contains("Ann Bee"));

		// a photo from the gallery, uploaded at once
		create.findViewById(R.id.create_post_camera_icon_image).performClick();
		View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		waitRunning("the photo menu", () -> findText(menu, create.getString(R.string.media_selector_gallery)) != null);
		// The camera icon opens a menu dialog, and its gallery entry starts an `ACTION_PICK`
		// request.
		tapText(menu, create.getString(R.string.media_selector_gallery));
		ShadowActivity.IntentForResult toGallery = Shadows.shadowOf(create).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, toGallery.intent.getAction());
		// Returning the file Uri starts the upload at once, before the post is sent; the wait ends
		// when the store holds one upload.
		Shadows.shadowOf(create).receiveResult(toGallery.intent, android.app.Activity.RESULT_OK, new Intent().setData(photoFile()));
		waitRunning("the upload", () -> store.uploads.size() == 1);

		// the team, shared with its members only
		create.findViewById(R.id.create_post_sharing_summary_layout).performClick();
		// the open panel hides the editor under it
		assertEquals(PixelFormat.OPAQUE, create.findViewById(R.id.create_post_sharing_layout).getBackground().getOpacity());
		ViewGroup teams = (ViewGroup) create.findViewById(R.id.create_post_my_teams_layout);
		waitRunning("the teams", () -> findText(teams, "Runners") != null);
		tapText(teams, "Runners");
		// With a team chosen, this audience option is saved as "team_members", as the assertions
		// below show.
		create.findViewById(R.id.create_post_privacy_followers_layout).performClick();

		tapText(decor(create), "Post");
		waitRunning("the post", () -> create.isFinishing());
		// Only one post exists, so index 0 is the post just created.
		Store.Post saved = store.listPosts().get(0);
		assertEquals("Ran 5k with Bob Stone today", saved.body);
		assertEquals("team_members", saved.visibility);
		assertEquals(store.listTeams().get(0).id, saved.teamId);
		assertNotNull(saved.mediaUrl);
		// The mentions must name both Bob, from the typed mention, and Ann, from the tag.
		assertTrue(saved.mentions.toString(), saved.mentions.toString().contains("user-" + bob) && saved.mentions.toString().contains("user-" + ann));

		// Passing the create screen's result back to home is what puts the new post into the feed.
		Shadows.shadowOf(lk).receiveResult(toCreate.intent, Shadows.shadowOf(create).getResultCode(), Shadows.shadowOf(create).getResultIntent());
		waitRunning("the post in the feed", () -> bodies(list.getAdapter()).equals(List.of("Ran 5k with Bob Stone today")));
		waitRunning("the post's row", () -> list.findViewById(R.id.post_body_text_label) != null);
		// The row shows the body followed by the tagged friend; the text is trimmed before the
		// comparison.
		assertEquals("Ran 5k with Bob Stone today — with Ann Bee", text(list, R.id.post_body_text_label).trim());
	}

	@Test
	public void mentionSuggestionsHideWhenTheTextIsClearedAndShowForAMentionOnANewLine() throws Exception {
		newUser("bob@example.com", "Bob", "Stone");
		signIn("me@example.com", "Me", "Mine");
		CreatePostActivity create = startScreen(CreatePostActivity.class,
				CreatePostActivity.getStartIntent(RuntimeEnvironment.getApplication(), null, -1, -1, null, -1, null, null, false));
		EditText field = (EditText) create.findViewById(R.id.create_post_editor_field);
		ViewGroup suggestions = (ViewGroup) create.findViewById(R.id.create_post_mention_results_layout);

		field.getText().append("@Bo");
		waitRunning("the suggestions", () -> suggestions.getVisibility() == View.VISIBLE && findText(suggestions, "Bob Stone") != null);
		// The suggestions hide right after the text is cleared, without any wait, which the next
		// assertion checks.
		field.getText().clear();
		assertEquals(View.GONE, suggestions.getVisibility());

		// typed again in the same field, after a line break
		field.getText().append("\n@Bo");
		// A mention that starts after a line break must also bring the suggestions back.
		waitRunning("the suggestions again", () -> suggestions.getVisibility() == View.VISIBLE && findText(suggestions, "Bob Stone") != null);
	}

	/** Taps the "Post" action of the create-post screen and waits until the screen is done. */
	private static void submit(CreatePostActivity create) {
		// The post action is found in the window, not in the content view, so the search starts
		// from the decor view.
		tapText(decor(create), "Post");
		waitRunning("the post", () -> create.isFinishing());
	}

	@Test
	public void attachLinkDialogAddsAPreviewAndRefusesAnEmptyLink() throws Exception {
		signIn("me@example.com", "Me", "Mine");
		CreatePostActivity create = startScreen(CreatePostActivity.class,
				CreatePostActivity.getStartIntent(RuntimeEnvironment.getApplication(), null, -1, -1, null, -1, null, null, false));

		create.findViewById(R.id.create_post_attach_link_image).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Pressing the positive button with an empty field is refused with a toast, and no preview
		// appears.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRunning("the refusal", () -> "Unable to read that link.".equals(latestToastText()));

		create.findViewById(R.id.create_post_attach_link_image).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) findEditText(decor(dialog))).setText("localhost:" + server.getPort() + "/story");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View preview = create.findViewById(R.id.create_post_attachment_layout);
		waitRunning("the link preview", () -> preview.getVisibility() == View.VISIBLE);
		// For this link the preview title is the host name, "localhost".
		assertEquals("localhost", ((TextView) create.findViewById(R.id.create_post_attachment_title_label)).getText().toString());

		((EditText) create.findViewById(R.id.create_post_editor_field)).setText("Read this");
		submit(create);
		// The saved post carries the attachment as JSON, whose "url" field holds the full link
		// with its scheme.
		assertEquals("http://localhost:" + server.getPort() + "/story", store.listPosts().get(0).attachment.get("url").getAsString());
	}

	private static View findEditText(View view) {
		// Returns the first `EditText` in depth-first order, which in the link dialog is its only
		// text field.
		if (view instanceof EditText) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ share from another app

	@Test
	public void sharedTextAndImageFromAnotherAppArePostedPrefilled() throws Exception {
		signIn("me@example.com", "Me", "Mine");
		// A plain-text share whose text is a link opens the create screen with that link as a
		// preview.
		Intent text = new Intent(Intent.ACTION_SEND).setClassName(RuntimeEnvironment.getApplication(), CreatePostActivity.class.getName())
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://localhost:" + server.getPort() + "/news");
		CreatePostActivity create = startScreen(CreatePostActivity.class, text);
		View preview = create.findViewById(R.id.create_post_attachment_layout);
		waitRunning("the link preview", () -> preview.getVisibility() == View.VISIBLE);
		((EditText) create.findViewById(R.id.create_post_editor_field)).setText("Look at this");
		submit(create);
		assertEquals("http://localhost:" + server.getPort() + "/news", store.listPosts().get(0).attachment.get("url").getAsString());

		// An image share passes the file Uri in `EXTRA_STREAM`, and the create screen uploads it
		// as soon as it opens.
		Intent image = new Intent(Intent.ACTION_SEND).setClassName(RuntimeEnvironment.getApplication(), CreatePostActivity.class.getName())
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photoFile());
		CreatePostActivity second = startScreen(CreatePostActivity.class, image);
		waitRunning("the upload", () -> store.uploads.size() == 1);
		((EditText) second.findViewById(R.id.create_post_editor_field)).setText("My view");
		submit(second);
		// The image post is the second post saved, so it sits at index 1 in creation order.
		Store.Post saved = store.listPosts().get(1);
		assertEquals("My view", saved.body);
		// Only one upload exists, so its URL must be the post's media URL.
		assertEquals(store.uploads.values().iterator().next().url, saved.mediaUrl);
	}

	// ------------------------------------------------------------------ private messages

	@Test
	public void privateMessageFromAFollowedProfileButNotFromAnother() throws Exception {
		int bob = newUser("bob@example.com", "Bob", "Stone");
		int ann = newUser("ann@example.com", "Ann", "Bee");
		int me = signIn("me@example.com", "Me", "Mine");
		// Following Bob is the condition for messaging him; Ann is not followed, which the second
		// half of the test relies on.
		api(me, "PUT", "users/" + bob + "/follow", null);

		ProfileActivity profile = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(RuntimeEnvironment.getApplication(), bob, "Bob Stone", null, false));
		waitRunning("the profile", () -> findText(decor(profile), "Send a Message") != null);
		tapText(decor(profile), "Send a Message");
		ShadowActivity.IntentForResult toCreate = Shadows.shadowOf(profile).getNextStartedActivityForResult();
		CreatePostActivity create = startScreen(CreatePostActivity.class, toCreate.intent);
		EditText field = (EditText) create.findViewById(R.id.create_post_editor_field);
		// A message screen changes the editor hint and the audience label from the ones used for
		// an ordinary post.
		assertEquals("Write a message…", field.getHint().toString());
		assertEquals("Only me and Bob", ((TextView) create.findViewById(R.id.create_post_privacy_only_me_label)).getText().toString());
		field.setText("See you at noon");
		submit(create);
		Store.Post saved = store.listPosts().get(0);
		assertEquals("message", saved.type);
		// The message is saved as a post of type "message" with Bob as recipient and "only_me"
		// visibility.
		assertEquals(bob, saved.recipientId);
		assertEquals("only_me", saved.visibility);
		// Bob is told about the message through an activity sentence that uses the sender's full
		// name.
		assertTrue(store.listActivities(bob).stream().anyMatch(a -> a.sentence.equals("Me Mine sent you a message.")));

		// someone I don't follow can't be messaged
		ProfileActivity other = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(RuntimeEnvironment.getApplication(), ann, "Ann Bee", null, false));
		waitRunning("the other profile", () -> findText(decor(other), "Send a Message") != null);
		// Drains every intent started so far, so the null check below sees only what the tap
		// started.
		while (nextStarted(other) != null) {
			// the screens started so far
		}
		tapText(decor(other), "Send a Message");
		// Without a follow, the tap starts no screen and shows a dialog that explains why instead.
		assertNull(nextStarted(other));
		assertNotNull(findText(decor(ShadowDialog.getLatestDialog()), "Follow Ann Bee to send a message."));
	}

	// ------------------------------------------------------------------ a post and its comments

	private int postId(String body) {
		// Returns the first post whose body matches, so bodies should be unique within a test.
		for (Store.Post p : store.listPosts()) {
			if (p.body.equals(body)) {
				return p.id;
			}
		}
		// Throwing an `AssertionError` fails the test with the missing body named in the message.
		throw new AssertionError("no post " + body);
	}

	private void comment(int userId, int postId, String body) throws Exception {
		// The body is placed into the JSON without escaping, so callers pass text without quotes
		// or backslashes.
		api(userId, "POST", "posts/" + postId + "/comments", "{\"comment\":{\"body\":\"" + body + "\"}}");
	}

	private static List<String> commentBodies(ListView comments) {
		return bodies(comments.getAdapter());
	}

	@Test
	public void postOpenedFromTheFeedShowsItsCommentsOldestFirst() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		int bob = newUser("bob@example.com", "Bob", "Stone");
		int id = post(ann, "thought", "Who is in for a run?");
		comment(bob, id, "Me!");
		comment(ann, id, "Great, 7am");
		comment(bob, id, "See https://example.com/route");
		signIn("me@example.com", "Me", "Mine");
		LkActivity lk = startHome();
		ListView list = (ListView) lk.findViewById(R.id.feed_list);
		waitRunning("the feed", () -> findText(list, "Who is in for a run?") != null);
		// The feed row shows comments under the post; the last two are checked here.
		assertTrue(shownTexts(list).containsAll(List.of("Great, 7am", "See https://example.com/route")));

		// the https link in the last comment opens as it is
		TextView linkComment = (TextView) findText(list, "See https://example.com/route");
		((Spanned) linkComment.getText()).getSpans(6, 7, ClickableSpan.class)[0].onClick(linkComment);
		// "See " is four characters long, so offsets 6 to 7 fall inside the URL; the link opens an
		// intent whose data is the URL unchanged.
		assertEquals("https://example.com/route", nextStarted(lk).getDataString());

		// The link text carries the comment count, 3, and opens the post screen for a result.
		tapText(list, "See all 3 comments");
		ShadowActivity.IntentForResult toPost = Shadows.shadowOf(lk).getNextStartedActivityForResult();
		// The request code `UPDATE_POST` is the code under which the feed later receives changes
		// to the post.
		assertEquals(PostsAdapter.UPDATE_POST, toPost.requestCode);
		PostActivity post = startScreen(PostActivity.class, toPost.intent);
		ListView comments = (ListView) post.findViewById(R.id.comments_list);
		waitRunning("the comments", () -> commentBodies(comments).size() == 3);
		// The post screen lists comments oldest first: the order in which they were created.
		assertEquals(List.of("Me!", "Great, 7am", "See https://example.com/route"), commentBodies(comments));
		assertNotNull(findText(comments, "Who is in for a run?"));
	}

	@Test
	public void commentWithAMentionShowsUnderThePost() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		int id = post(ann, "thought", "Who is in for a run?");
		signIn("me@example.com", "Me", "Mine");
		PostActivity post = openPost(id, "Who is in for a run?");
		ListView comments = (ListView) post.findViewById(R.id.comments_list);
		View send = post.findViewById(R.id.comments_new_comment_send_image);
		// The send button stays disabled while the comment field is empty.
		assertFalse(send.isEnabled());

		EditText field = (EditText) post.findViewById(R.id.comments_new_comment_field);
		field.setText("Count me in @An");
		ViewGroup suggestions = (ViewGroup) post.findViewById(R.id.comments_mention_results_layout);
		waitRunning("the suggestions", () -> findText(suggestions, "Ann Bee") != null);
		// The suggestion replaces "@An" with the full name, which also makes the text non-empty
		// and enables sending.
		tapText(suggestions, "Ann Bee");
		assertTrue(send.isEnabled());
		send.performClick();
		waitRunning("the comment", () -> commentBodies(comments).equals(List.of("Count me in Ann Bee")));
		// The field is emptied once the comment is saved.
		assertEquals("", field.getText().toString());

		Store.Comment saved = store.listComments().get(0);
		assertEquals("Count me in Ann Bee", saved.body);
		assertTrue(saved.mentions.toString().contains("user-" + ann));
		assertTrue(store.listActivities(ann).stream().anyMatch(a -> a.sentence.equals("Me Mine commented on your post.")));
		// The post screen sets `RESULT_OK` after a comment, so the screen that opened it can
		// refresh the post.
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(post).getResultCode());
	}

	// ------------------------------------------------------------------ high-fives, points and who gave them

	/** The row around the view showing this text: its nearest ancestor that holds a view with this id. */
	private static View rowOf(View root, String text, int id) {
		// If the text is missing, `findText` returns null and the loop throws; if no ancestor
		// holds the id, the cast fails at the window root. Either way the test fails.
		View row = findText(root, text);
		while (row.findViewById(id) == null) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private LkActivity homeShowing(String body) {
		LkActivity lk = startHome();
		ListView list = (ListView) lk.findViewById(R.id.feed_list);
		// Waiting for a known body makes sure the first page is drawn before the test reads the
		// rows.
		waitRunning("the feed", () -> findText(list, body) != null);
		return lk;
	}

	@Test
	public void highFiveAPostAndACommentAndTakeThemBack() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		int bob = newUser("bob@example.com", "Bob", "Stone");
		int id = post(ann, "thought", "New shoes");
		comment(bob, id, "Nice ones");
		int me = signIn("me@example.com", "Me", "Mine");
		ListView list = (ListView) homeShowing("New shoes").findViewById(R.id.feed_list);

		// The feed holds a single post, so the first high-five button in the list belongs to that
		// post.
		list.findViewById(R.id.post_high_five_image).performClick();
		waitRunning("the post's high five", () -> store.listPosts().get(0).highFives.containsKey(me));
		// The count label shows "(1)" and the button turns selected once the high five is saved.
		assertEquals("(1)", text(list, R.id.post_high_five_history_label));
		assertTrue(list.findViewById(R.id.post_high_five_image).isSelected());
		View highFive = list.findViewById(R.id.post_high_five_image);
		// The adapter ignores a tap until the first high five's answer is in: tap until it is taken.
		waitRunning("the high five taken back", () -> {
			if (highFive.isSelected()) {
				highFive.performClick();
			}
			// The tap runs only while the button is still selected, so a tap that has already been
			// taken is not sent again.
			return store.listPosts().get(0).highFives.isEmpty();
		});
		assertEquals("(0)", text(list, R.id.post_high_five_history_label));

		PostActivity post = openPost(id, "New shoes");
		ListView comments = (ListView) post.findViewById(R.id.comments_list);
		waitRunning("the comment", () -> findText(comments, "Nice ones") != null);
		// Finds the comment's row by climbing until an ancestor contains the comment's high-five
		// label.
		View commentRow = rowOf(comments, "Nice ones", R.id.comment_high_five_label);
		commentRow.findViewById(R.id.comment_high_five_label).performClick();
		waitRunning("the comment's high five", () -> store.listComments().get(0).highFives.containsKey(me)
				&& "(1)".equals(text(commentRow, R.id.comment_high_five_count_label)));
		commentRow.findViewById(R.id.comment_high_five_label).performClick();
		waitRunning("the comment's high five taken back", () -> store.listComments().get(0).highFives.isEmpty()
				&& "(0)".equals(text(commentRow, R.id.comment_high_five_count_label)));
		// Bob, the comment's author, receives an activity for the high five even though it was
		// later taken back.
		assertTrue(store.listActivities(bob).stream().anyMatch(a -> a.sentence.equals("Me Mine high-fived your comment.")));
	}

	@Test
	public void pointsGivenThroughTheBubblesShowOnThePostAndLimitTheRest() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		post(ann, "accomplishment", "Ran a marathon");
		int me = signIn("me@example.com", "Me", "Mine");
		LkActivity lk = homeShowing("Ran a marathon");
		ListView list = (ListView) lk.findViewById(R.id.feed_list);
		// An accomplishment post shows a points ribbon that starts at "0".
		assertEquals("0", text(list, R.id.post_ribbon_label));

		// Tapping the ribbon shows the point bubbles at once, without any wait.
		list.findViewById(R.id.post_ribbon_label).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.post_point_bubbles_layout).getVisibility());
		list.findViewById(R.id.post_point_bubble_20).performClick();
		// Once the 20 points are saved, the ribbon shows the total and the reward history count
		// shows one giver.
		waitRunning("the points", () -> "20".equals(text(list, R.id.post_ribbon_label)));
		assertEquals("(1)", text(list, R.id.post_reward_history_label));
		assertEquals(20, store.points.get(0).amount);
		assertEquals(me, store.points.get(0).fromId);

		// 50 points per author a day: 30 more are allowed, 40 are not
		assertTrue(list.findViewById(R.id.post_point_bubble_30).isEnabled());
		assertFalse(list.findViewById(R.id.post_point_bubble_40).isEnabled());
		// The allowance for today across all authors is tracked apart from the per-author limit,
		// and it reads 80 after this gift.
		assertEquals(80, (int) CurrentUser.get(true).getRewardPoints().getGiveableToday());

		// the giver earns half of what they gave, and the next GET me keeps it
		assertEquals("10", text(decor(lk), R.id.feed_awesome_bar_points_earned_label));
		// Marking the current user stale and refreshing forces a new fetch; the label must still
		// read 10 once that fetch ends.
		CurrentUser.get(true).setStale(true);
		CurrentUser.refresh();
		waitFor("the next GET me", () -> !CurrentUser.get(true).isStale());
		assertEquals("10", text(decor(lk), R.id.feed_awesome_bar_points_earned_label));
	}

	@Test
	public void historyListsWhoHighFivedAndWhoGavePoints() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		int bob = newUser("bob@example.com", "Bob", "Stone");
		int me = signIn("me@example.com", "Me", "Mine");
		int id = post(me, "accomplishment", "Climbed a hill");
		// Seeds one reaction of each kind from different users: Ann high-fives the post, Bob gives
		// 30 points, Ann comments and Bob high-fives that comment.
		api(ann, "POST", "posts/" + id + "/high_fives", null);
		api(bob, "POST", "posts/" + id + "/point_rewards", "{\"point_reward\":{\"amount\":30}}");
		comment(ann, id, "Wow");
		api(bob, "POST", "comments/" + store.listComments().get(0).id + "/high_fives", null);
		LkActivity lk = homeShowing("Climbed a hill");
		ListView list = (ListView) lk.findViewById(R.id.feed_list);

		// The high-five count opens a history screen that lists only the users who high-fived, so
		// Bob is absent.
		list.findViewById(R.id.post_high_five_history_label).performClick();
		HistoryActivity fives = startScreen(HistoryActivity.class, nextStarted(lk));
		waitRunning("who high-fived", () -> findText(decor(fives), "Ann Bee") != null);
		assertNull(findText(decor(fives), "Bob Stone"));

		// my own accomplishment's ribbon opens who gave points
		list.findViewById(R.id.post_ribbon_label).performClick();
		HistoryActivity points = startScreen(HistoryActivity.class, nextStarted(lk));
		waitRunning("who gave points", () -> findText(decor(points), "Bob Stone") != null);
		assertNull(findText(decor(points), "Ann Bee"));
		// The points history also shows the amount each giver gave.
		assertTrue(shownTexts(decor(points)).contains("30"));

		PostActivity post = openPost(id, "Climbed a hill");
		ListView comments = (ListView) post.findViewById(R.id.comments_list);
		waitRunning("the comment", () -> findText(comments, "Wow") != null);
		// A comment's high-five count opens its own history, which lists Bob.
		rowOf(comments, "Wow", R.id.comment_high_five_count_label).findViewById(R.id.comment_high_five_count_label).performClick();
		HistoryActivity commentFives = startScreen(HistoryActivity.class, nextStarted(post));
		waitRunning("who high-fived the comment", () -> findText(decor(commentFives), "Bob Stone") != null);
	}

	// ------------------------------------------------------------------ delete or flag

	/** Presses the positive button of the dialog on screen. */
	private static void confirm() {
		// Takes the most recent dialog and waits until it is showing, so the button exists when
		// pressed.
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		waitRunning("the dialog", () -> d.isShowing());
		// Dialogs come from either the HoloEverywhere or the platform `AlertDialog`; any other
		// dialog type fails on the cast.
		View button = d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
				: ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
		button.performClick();
	}

	@Test
	public void ownPostDeletedFromTheFeedAndFromItsOwnScreenLeavesTheFeed() throws Exception {
		int me = signIn("me@example.com", "Me", "Mine");
		post(me, "thought", "First thought");
		post(me, "thought", "Second thought");
		LkActivity lk = homeShowing("Second thought");
		ListView list = (ListView) lk.findViewById(R.id.feed_list);

		// The moderation icon on the user's own post deletes it after the confirmation dialog.
		rowOf(list, "Second thought", R.id.post_moderate_image).findViewById(R.id.post_moderate_image).performClick();
		confirm();
		waitRunning("the post gone", () -> bodies(list.getAdapter()).equals(List.of("First thought")));
		// The store now holds only the first post, so the delete reached the backend and not just
		// the list.
		assertEquals(List.of("First thought"), store.listPosts().stream().map(p -> p.body).collect(Collectors.toList()));

		// deleted on its own screen: the screen closes and the feed drops the post it names
		waitRunning("the other row", () -> findText(list, "First thought") != null);
		// The comment icon opens the post screen for a result, which is later passed back to the
		// feed.
		rowOf(list, "First thought", R.id.post_comment_image).findViewById(R.id.post_comment_image).performClick();
		ShadowActivity.IntentForResult toPost = Shadows.shadowOf(lk).getNextStartedActivityForResult();
		PostActivity post = startScreen(PostActivity.class, toPost.intent);
		ListView comments = (ListView) post.findViewById(R.id.comments_list);
		waitRunning("the post", () -> findText(comments, "First thought") != null);
		// On the post screen, the post's own row carries the moderation icon, and it is the first
		// match in the list.
		comments.findViewById(R.id.post_moderate_image).performClick();
		confirm();
		waitRunning("the screen closed", () -> post.isFinishing());
		assertEquals("Post deleted.", latestToastText());
		assertTrue(store.listPosts().isEmpty());
		// Passing the result back makes the feed drop the post at once; the next assertion runs
		// without any wait.
		Shadows.shadowOf(lk).receiveResult(toPost.intent, Shadows.shadowOf(post).getResultCode(), Shadows.shadowOf(post).getResultIntent());
		assertTrue(bodies(list.getAdapter()).isEmpty());
	}

	@Test
	public void flagAPostAndAComment_deleteOwnComment() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		int id = post(ann, "thought", "Buy cheap pills");
		comment(ann, id, "Spam comment");
		int me = signIn("me@example.com", "Me", "Mine");
		comment(me, id, "My reply");
		PostActivity post = openPost(id, "Buy cheap pills");
		ListView comments = (ListView) post.findViewById(R.id.comments_list);
		waitRunning("the comments", () -> commentBodies(comments).size() == 2);

		// On someone else's post the same icon flags the post instead of deleting it.
		comments.findViewById(R.id.post_moderate_image).performClick();
		confirm();
		waitRunning("the post flagged", () -> "Post flagged.".equals(latestToastText()));
		assertTrue(store.listPosts().get(0).flags.containsKey(me));

		// Selecting the first row after the headers scrolls the comment rows into view so their
		// labels can be tapped.
		comments.setSelection(comments.getHeaderViewsCount());
		waitRunning("the comment rows", () -> findText(comments, "My reply") != null && findText(comments, "Spam comment") != null);
		rowOf(comments, "Spam comment", R.id.comment_moderate_label).findViewById(R.id.comment_moderate_label).performClick();
		confirm();
		waitRunning("the comment flagged", () -> "Comment flagged.".equals(latestToastText()));
		// "Spam comment" was created first, so it sits at index 0 of the store's comments.
		assertTrue(store.listComments().get(0).flags.containsKey(me));

		View mine = rowOf(comments, "My reply", R.id.comment_moderate_label).findViewById(R.id.comment_moderate_label);
		// For the user's own comment the moderation label reads "Delete" instead of offering a
		// flag.
		assertEquals("Delete", ((TextView) mine).getText().toString());
		mine.performClick();
		confirm();
		waitRunning("my comment gone", () -> commentBodies(comments).equals(List.of("Spam comment")));
		// Only the flagged comment remains; flagging kept it in the store.
		assertEquals(1, store.listComments().size());
	}

	// ------------------------------------------------------------------ photos

	private String photoPost(int userId, String body) throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The store keeps the JPEG bytes and returns the path under which the server serves them.
		String image = store.addImage(jpeg.toByteArray(), "image/jpeg");
		api(userId, "POST", "posts", "{\"post\":{\"type\":\"thought\",\"body\":\"" + body + "\",\"media\":\"" + image + "\"}}");
		// The returned URL is built from the server port and that path, to compare with what the
		// app opens.
		return "http://localhost:" + server.getPort() + "/" + image;
	}

	@Test
	public void photoOpensFullScreenAndTheUsersPhotoGridOpensItsPost() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		// Two photo posts and one text post let the grid check that only posts with photos are
		// listed.
		photoPost(ann, "Old view");
		post(ann, "thought", "No picture here");
		String sunset = photoPost(ann, "Sunset");
		signIn("me@example.com", "Me", "Mine");
		LkActivity lk = homeShowing("Sunset");
		ListView list = (ListView) lk.findViewById(R.id.feed_list);

		rowOf(list, "Sunset", R.id.post_media_image).findViewById(R.id.post_media_image).performClick();
		Intent toImage = nextStarted(lk);
		// Tapping a post's photo starts the full-screen viewer with the photo's URL as an extra.
		assertEquals(sunset, toImage.getStringExtra(FullScreenImageActivity.EXTRA_URL));
		FullScreenImageActivity full = startScreen(FullScreenImageActivity.class, toImage);
		ImageView image = (ImageView) full.findViewById(R.id.full_screen_viewer_image);
		waitRunning("the image", () -> image.getDrawable() != null);

		ProfileActivity profile = startScreen(ProfileActivity.class, ProfileActivity.getStartIntent(RuntimeEnvironment.getApplication(), ann, "Ann Bee", null, false));
		waitRunning("the profile", () -> findText(decor(profile), "Send a Message") != null);
		// Drains the intents started while the profile loaded, so the next read returns the grid
		// screen.
		while (nextStarted(profile) != null) {
			// the screens started so far
		}
		profile.findViewById(R.id.profile_button_pictures_layout).performClick();
		PhotoGridActivity grid = startScreen(PhotoGridActivity.class, nextStarted(profile));
		GridView cells = (GridView) grid.findViewById(R.id.photo_grid_grid);
		// Waits until the adapter has both photos and the grid has laid out both cells, so a cell
		// can be tapped.
		waitRunning("the photos", () -> cells.getAdapter() != null && cells.getAdapter().getCount() == 2 && cells.getChildCount() == 2);
		// The first cell is the newest photo, "Sunset", as the post id asserted below shows.
		cells.getChildAt(0).performClick();
		Intent toPost = nextStarted(grid);
		assertEquals(PostActivity.class.getName(), toPost.getComponent().getClassName());
		assertEquals(postId("Sunset"), toPost.getIntExtra(PostActivity.EXTRA_POST_ID, 0));
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void tooLongOrBlankPostIsNotSent() throws Exception {
		signIn("me@example.com", "Me", "Mine");
		CreatePostActivity create = startScreen(CreatePostActivity.class,
				CreatePostActivity.getStartIntent(RuntimeEnvironment.getApplication(), null, -1, -1, null, -1, null, null, false));
		EditText field = (EditText) create.findViewById(R.id.create_post_editor_field);
		TextView count = (TextView) create.findViewById(R.id.create_post_char_count_label);

		// 161 characters give a count of "-1", so the counter shows how many characters are left
		// of a 160-character limit.
		field.setText("x".repeat(161));
		assertEquals("-1", count.getText().toString());
		tapText(decor(create), "Post");
		// An over-long post is refused with a toast and is not sent.
		waitRunning("the refusal", () -> "Your post is too long.".equals(latestToastText()));

		field.setText("   ");
		tapText(decor(create), "Post");
		waitRunning("a while", () -> true);
		assertFalse(create.isFinishing());
		// Text of spaces alone keeps the screen open and saves nothing.
		assertTrue(store.listPosts().isEmpty());
	}

	@Test
	public void postRemovedMeanwhileShowsErrorsInsteadOfContent() throws Exception {
		int ann = newUser("ann@example.com", "Ann", "Bee");
		int id = post(ann, "thought", "Soon gone");
		signIn("me@example.com", "Me", "Mine");
		PostActivity post = openPost(id, "Soon gone");
		ListView comments = (ListView) post.findViewById(R.id.comments_list);

		// The post is deleted on the backend while its screen still shows it.
		api(ann, "DELETE", "posts/" + id, null);
		((EditText) post.findViewById(R.id.comments_new_comment_field)).setText("Too late");
		post.findViewById(R.id.comments_new_comment_send_image).performClick();
		waitRunning("the comment refused", () -> "Unable to post your comment.".equals(latestToastText()));
		assertTrue(commentBodies(comments).isEmpty());
		// After the failure the field stays enabled and keeps the typed text, so the user can try
		// again.
		assertTrue(post.findViewById(R.id.comments_new_comment_field).isEnabled());

		// Only one post was ever created, so `id + 1` names a post that does not exist and the
		// load fails.
		PostActivity gone = startScreen(PostActivity.class, PostActivity.getStartIntent(RuntimeEnvironment.getApplication(), id + 1, -1, -1, false, null, false));
		waitRunning("the load refused", () -> "Unable to load this post.".equals(latestToastText()));
		assertNull(findText(decor(gone), "Soon gone"));
	}
}
