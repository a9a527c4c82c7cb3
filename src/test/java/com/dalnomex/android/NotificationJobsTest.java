package com.dalnomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.notifications.LKGCMIntentService;
import com.dalnomex.android.notifications.LKNotificationActionService;

import backend.Store;

/**
 * Jobs 47, 48, 53 and 54: the activity feed on the Me tab, push notifications and their buttons,
 * deep links through the router, and the Muzei art source.
 */
public class NotificationJobsTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	// ---------------------------------------------------------------- helpers

	/** A call to the stand-in as another user would make it from their own device. */
	private JsonObject api(String token, String method, String path, String json) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "OAuth2 " + token);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private int post(String token, String body) throws IOException {
		return api(token, "POST", "posts", "{\"post\":{\"type\":\"thought\",\"body\":\"" + body + "\"}}").getAsJsonObject("post").get("id").getAsInt();
	}

	private int comment(String token, int postId, String body) throws IOException {
		return api(token, "POST", "posts/" + postId + "/comments", "{\"comment\":{\"body\":\"" + body + "\"}}").getAsJsonObject("comment").get("id").getAsInt();
	}

	/** The newest activity the stand-in holds for a user. */
	private Store.Activity lastActivity(int userId) {
		List<Store.Activity> l = store.listActivities(userId);
		return l.get(l.size() - 1);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
	}

	/** A GCM message as Google's servers deliver it: a RECEIVE broadcast to the app's receiver. */
	private void pushMessage(Integer activityId) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		if (activityId != null) {
			message.putExtra("a_id", String.valueOf(activityId));
		}
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that the app asked to start last, as Android would. */
	private <T extends Service> T runNextService(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("a started service", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(expected, intent).create().startCommand(0, 1).get();
	}

	private static String title(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	// ---------------------------------------------------------------- job 48: push notifications

	@Test
	public void pushedCommentShowsNotificationAndHighFivesFromItsButton() throws Exception {
		int ada = signIn("ada@example.com", "Ada", "Lovelace");
		String bob = store.addUser("bob@example.com", "secret1", "Bob", "Stone");
		int postId = post(store.tokenOf(ada), "Sunrise run");
		int commentId = comment(bob, postId, "Great pace");
		Store.Activity act = lastActivity(ada);

		pushMessage(act.id);
		runNextService(LKGCMIntentService.class);
		waitFor("the comment notification", () -> notifications().getNotification("comment", 1) != null);

		Notification n = notifications().getNotification("comment", 1);
		assertEquals("Bob Stone", title(n));
		assertEquals("commented on your post.", text(n));
		assertEquals(2, n.actions.length);
		assertEquals("High Five", n.actions[0].title.toString());
		assertEquals("Reply", n.actions[1].title.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(postId, open.getIntExtra("postId", -1));
		assertEquals(commentId, open.getIntExtra("referencesComment", -1));

		n.actions[0].actionIntent.send();
		runNextService(LKNotificationActionService.class);
		waitFor("the high five", () -> store.listComments().get(0).highFives.containsKey(ada));
		waitFor("the relabelled button", () -> "High-Fived".equals(String.valueOf(notifications().getNotification("comment", 1).actions[0].title)));
	}
}
