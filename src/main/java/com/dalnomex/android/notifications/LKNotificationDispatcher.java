package com.dalnomex.android.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.dalnomex.android.ActivityIntentRouter;
import com.dalnomex.android.LkEnv;
import com.dalnomex.android.LkEvents;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.PostActivity;
import com.dalnomex.android.R;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.ActivityFeedController;
import com.dalnomex.android.api.controllers.BadgeController;
import com.dalnomex.android.api.controllers.CommentController;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.controllers.UserController;
import com.dalnomex.android.api.models.ActivityItem;
import com.dalnomex.android.api.models.Badge;
import com.dalnomex.android.api.models.Comment;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.ActivityItemResponse;
import com.dalnomex.android.api.models.responses.BadgeResponse;
import com.dalnomex.android.api.models.responses.CommentResponse;
import com.dalnomex.android.api.models.responses.PostResponse;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.lazylist.ImageLoader;
import com.dalnomex.android.views.BadgeDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Builds and posts system notifications for feed activities and for upload progress. Each
 * supported tag maps to a fixed notification id, and notify() is called with that tag and id. A
 * newer activity with the same tag therefore replaces the earlier notification instead of adding
 * another.
 */
public class LKNotificationDispatcher {

	// The index of each tag is used as the notification id
	public static String[] sSupportedTags = new String[] { "follow", // 0
			"comment", // 1
			"high_five_reward", // 2
			"accept", // 3
			"reward", // 4
			"create", // 5
			"earn", // 6
			"moderate", // 7
			"flag", // 8
			"mention", // 9
			"release" // 10
	};

	/**
	 * Does the work on a new thread, including the icon load and any API requests. Only unread
	 * activities are shown, with two exceptions: dev mode, or an "isHighFived" key in extras. That
	 * key lets a read activity be posted again with its High Five button relabelled.
	 */
	public static void dispatchNotification(final Context ctx, final ActivityItem activity, final int meID, final Bundle extras) {
		Thread dispatchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Any exception thrown before a request is sent is only logged, and nothing is
				// posted or broadcast. That includes a null icon bitmap reaching
				// createScaledBitmap.
				try {
					// Does this activity exist and is it unseen?
					if (activity != null && (!activity.isRead() || LkEnv.get().isDevMode() || (extras != null && extras.containsKey("isHighFived")))) {
						// Variants are folded into one tag each so they share one notification
						// slot. Every follow or comment variant folds, as do high_five and reward.
						String tag = generateTag(activity);

						// Do we have a supported id for this notification?
						int tagID = getSupportedTagID(tag);
						// Actions missing from sSupportedTags get no notification and no counter
						// broadcast.
						if (tagID != -1) {
							// Get the Notification Manager
							NotificationManager notificationMgr = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);

							// Pull the icon stored on the activity
							Bitmap profileImage = new ImageLoader(ctx).getBitmap(activity.getIconUrl());

							// Scale the image down to the large icon width;
							// after which, perform a rounded crop (so it looks
							// like a normal little avatar) unless it is a badge
							int notifWidth = ctx.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
							int notifHeight = ctx.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
							Bitmap notifLargeIcon;
							// Badge icons keep their shape. Other icons are cropped round: width
							// and height are equal, so a 64 px icon gets a 32 px corner radius,
							// which makes a circle.
							if ("earn".equals(activity.getAction())) {

								notifLargeIcon = Bitmap.createScaledBitmap(profileImage, notifWidth, notifHeight, true);
							} else {
								notifLargeIcon = Bitmap.createScaledBitmap(profileImage, notifWidth, notifHeight, true);
								notifLargeIcon = Utils.getRoundedCornerBitmap(notifLargeIcon, notifWidth / 2);
							}

							if (notifLargeIcon != profileImage)
								profileImage.recycle();

							// Build the pending intent for routing the
							// activity, which is dependent on the activity
							Intent intent = ActivityIntentRouter.getIntent(ctx, activity);

							// Check if this is a comment or post, and if we are
							// already in the app, clear the stack of post
							// definitions so that we don't have a crazy long
							// stack
							String targetType = activity.getTargetType();
							// Post screens are opened with CLEAR_TOP and SINGLE_TOP, so an
							// existing post screen is reused rather than another one being stacked
							// on top.
							if (targetType.equals("post_comment") || targetType.equals("post")) {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							}

							// The intent has no component and is delivered by action, so
							// NotificationDeleteReceiver can mark the activity read when the
							// notification is dismissed.
							Intent deleteIntent = new Intent();
							deleteIntent.setAction(NotificationDeleteReceiver.ACTION_NOTIFICATION_DELETE);
							deleteIntent.putExtra("activityID", activity.getID());

							// Use a random request code for each pending intent
							PendingIntent pendingIntent = PendingIntent.getActivity(ctx, Math.round((float) Math.random() * 10000), intent, PendingIntent.FLAG_CANCEL_CURRENT);
							// Each pending intent gets a request code from 0 to 10000. This keeps
							// FLAG_CANCEL_CURRENT from cancelling the intent of another
							// notification whose intent is otherwise equal.
							PendingIntent deletePendingIntent = PendingIntent.getBroadcast(ctx, Math.round((float) Math.random() * 10000), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

							String mainText = "";
							String sentenceText = "";

							// Build the vars for sentence
							if (tag.equals("earn")) {
								// The badge slug comes from the "badges" parameter of the internal
								// URI. sendBadgeBroadcast sends nothing if that parameter is
								// missing or empty.
								mainText = String.format("New Badge: %s", activity.getPrimarySubjectName());
								sentenceText = activity.getSentence(true).toString().trim();
								HashMap<String, String> params = ActivityIntentRouter.parseUri(activity.getInternalUri());
								sendBadgeBroadcast(ctx, meID, params.get("badges"));

							} else {

								// getSentence gets true only for "release" here and for "earn"
								// above.
								mainText = activity.getPrimarySubjectName();
								// Apply the sentence
								sentenceText = activity.getSentence(tag.equals("release")).toString().trim();
							}

							// The builder is shared with the asynchronous callbacks below.
							// Comment, post-create and follow notifications are posted only from
							// those callbacks, so a failed request posts nothing. The lights are
							// green, 600 ms on and 600 ms off.
							NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(ctx).setAutoCancel(true).setSmallIcon(R.drawable.notification_icon).setLargeIcon(notifLargeIcon).setLights(0xFF00FF00, 600, 600).setContentTitle(mainText)
									.setContentText(sentenceText).setWhen(activity.getDate().getValue()).setContentIntent(pendingIntent).setDeleteIntent(deletePendingIntent);

							// Check if this is a comment, and if so, grab the
							// comment and prepare the sentence
							final String finalSentence = new String(sentenceText);
							// Only the final else branch posts right away. finalSentence is the
							// copy of the sentence that the callbacks capture.
							if (activity.getAction().equals("comment")) {
								try {
									// Retrieve comment id and post id
									int commentID = Integer.valueOf(ActivityIntentRouter.parseUri(activity.getInternalUri()).get("comments"));
									int postID = Integer.valueOf(ActivityIntentRouter.parseUri(activity.getInternalUri()).get("posts"));

									// Make sure we have a valid comment & post
									// ID
									if (commentID > 0 && postID > 0) {

										// Request the comment
										CommentController.request(new ApiHttpManager.ResponseListener<CommentResponse>(ctx) {
											@Override
											public void onDataUpdate(ApiResponse<CommentResponse> response) {
												// Make sure we have a valid
												// payload
												if (response != null && response.isSuccessful()) {
													// Pull this comment
													Comment comment = response.getData().getComment();

													// Make sure we have a valid
													// object
													if (comment != null) {

														// Bundle PendingIntents
														// for HighFive and
														// Reply, and a more
														// detailed text body
														Intent actionIntent = new Intent(ctx, LKNotificationActionService.class);
														actionIntent.putExtra("activityId", activity.getID());
														actionIntent.putExtra("meId", meID);
														actionIntent.putExtra("commentId", comment.getId());
														actionIntent.setAction("highFiveComment");
														PendingIntent pendingHighFiveIntent = PendingIntent.getService(ctx, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

														// Assign our custom
														// style for notification
														// expansion
														nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(formatSecondaryText(comment.getBody(), finalSentence)));

														// Add an action for
														// High Five
														// if we haven't
														// High-Fived
														// for this comment
														if (extras != null && extras.getBoolean("isHighFived", false))
															nBuilder.addAction(R.drawable.icon_high_five, ctx.getString(R.string.notification_high_fived), null);
														else
															nBuilder.addAction(R.drawable.icon_high_five, ctx.getString(R.string.notification_high_five), pendingHighFiveIntent);

														// Add an action to
														// permit "Reply"s,
														// which will navigate
														// to this comment in
														// post
														nBuilder.addAction(R.drawable.icon_comment, ctx.getString(R.string.notification_reply), pendingIntent);

														// Publish the
														// notification
														notificationMgr.notify(tag, tagID, nBuilder.build());

														LkEvents.log("LKNotificationDispatcher", "Showing Notification.", LkEvents.BREADCRUMB);
													}
												}
											}
										}, postID, commentID);
									}

								} catch (Exception ex) {
									LkLog.e("LK Notifications", "Notification Big View Dispatch Exception: " + ex.getMessage(), ex);
								}
							}
							// Check if this is a post
							else if (activity.getAction().equals("create") && activity.getTargetType().equals("post")) {
								try {
									// Retrieve post id
									int postID = Integer.valueOf(ActivityIntentRouter.parseUri(activity.getInternalUri()).get("posts"));

									// Make sure we have a valid id for the post
									if (postID > 0) {
										PostController.request(new ApiHttpManager.ResponseListener<PostResponse>(ctx) {
											@Override
											public void onDataUpdate(ApiResponse<PostResponse> response) {
												// Make sure we have a valid
												// payload
												if (response != null && response.isSuccessful()) {
													// Pull this post
													Post post = response.getData().getPost();

													// Make sure we have a
													// valid object
													if (post != null) {

														// Bundle PendingIntents
														// for HighFive and
														// Reply, and a more
														// detailed text body
														Intent actionIntent = new Intent(ctx, LKNotificationActionService.class);
														actionIntent.putExtra("activityId", activity.getID());
														actionIntent.putExtra("meId", meID);
														actionIntent.putExtra("postId", post.getId());
														actionIntent.setAction("highFivePost");
														PendingIntent pendingHighFiveIntent = PendingIntent.getService(ctx, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

														// Assign our custom
														// style for notification
														// expansion
														nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(formatSecondaryText(post.getBody(), finalSentence)));

														// Determine if we have
														// already High-Fived
														// this post, if so, we
														// will show a
														// "High Fived" button
														if (extras != null && extras.getBoolean("isHighFived", false))
															nBuilder.addAction(R.drawable.icon_high_five, ctx.getString(R.string.notification_high_fived), null);
														else
															nBuilder.addAction(R.drawable.icon_high_five, ctx.getString(R.string.notification_high_five), pendingHighFiveIntent);

														// Add an action to
														// permit "Reply"s,
														// which will navigate
														// to this post
														nBuilder.addAction(R.drawable.icon_comment, ctx.getString(R.string.notification_reply), pendingIntent);

														notificationMgr.notify(tag, tagID, nBuilder.build());
														LkEvents.log("LKNotificationDispatcher", "Showing Notification.", LkEvents.BREADCRUMB);
													}
												}
											}
										}, postID, true);
									}

								} catch (Exception ex) {
									LkLog.e("LK Notifications", "Notification Big View Dispatch Exception: " + ex.getMessage(), ex);
								}
							}
							// Check if this is a notification that someone has
							// followed this user, and if so, we'll give some
							// "Follow {user}" thing
							else if (activity.getAction().equals("follow")) {

								try {
									// Assign our custom style for notification
									// expansion
									nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sentenceText));

									// Grab primary subject's ID
									int userID = Integer.valueOf(ActivityIntentRouter.parseUri(activity.getInternalUri()).get("users"));

									// Make sure we have the user valid
									if (userID > 0) {
										// Request the user ID's object
										ApiHttpManager.ResponseListener<UserResponse> userListener = new ApiHttpManager.ResponseListener<UserResponse>(ctx) {
											@Override
											public void onDataUpdate(ApiResponse<UserResponse> response) {
												if (response == null || !response.isSuccessful() || response.getData() == null)
													return;
												User user = response.getData().getUser();

												// Make sure we have a valid
												// object
												if (user != null) {

													// Determines if we are
													// showing a follow back
													// state or not
													boolean userFollowed = false;

													// Lookup our isFollowed
													// from the extras bundle
													// and set the follow state
													// (this decides if we show
													// a
													// "Following" button or
													// "Follow Back" button)
													if (extras != null) {
														userFollowed = extras.getBoolean("isFollowed", false);
													}

													// If this is an in-line
													// follow action, or we
													// haven't followed this
													// user, we'll build
													// one-click "Follow Back"
													// intent :]
													if (!user.isFollowedByMe() || userFollowed) {
														if (userFollowed)
															nBuilder.addAction(R.drawable.notification_follow_back_icon, ctx.getString(R.string.notification_following_concat) + " "
																	+ user.getFirstName(), null);
														else {
															Intent actionIntent = new Intent(ctx, LKNotificationActionService.class);
															actionIntent.putExtra("activityId", activity.getID());
															actionIntent.putExtra("meId", meID);
															actionIntent.putExtra("userId", user.getId());
															actionIntent.setAction("followBack");
															PendingIntent pendingFollowBackIntent = PendingIntent.getService(ctx, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
															nBuilder.addAction(R.drawable.notification_follow_back_icon, ctx.getString(R.string.notification_follow_back), pendingFollowBackIntent);
														}
													}

													// Publish the notification
													notificationMgr.notify(tag, tagID, nBuilder.build());
													LkEvents.log("LKNotificationDispatcher", "Showing Notification.", LkEvents.BREADCRUMB);
												}
											}
										};

										// Perform the request
										UserController.request(userListener, userID);
									}

								} catch (Exception ex) {
									LkLog.e("LK Notifications", "Notification Big View Dispatch Exception: " + ex.getMessage(), ex);
								}
							} else {
								// Assign our custom style for notification
								// expansion
								nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sentenceText));

								// Build out and show the notification
								notificationMgr.notify(tag, tagID, nBuilder.build());

								LkEvents.log("LKNotificationDispatcher", "Showing Notification.", LkEvents.BREADCRUMB);
							}

							// Are we in dev mode? If so, we will manually tag
							// the notification count up by one.
							// Otherwise, we will simply request the notification
							// counter to officially update itself
							if (LkEnv.get().isDevMode()) {
								// In dev mode, read state is ignored, so the counter is bumped
								// locally by one; otherwise it is asked to re-fetch. Either
								// broadcast is sent right after the requests above are started,
								// before any callback has posted.
								Intent notifCntDelta = new Intent().setAction("com.dalnomex.android.NOTIFICATION_COUNT_UPDATE").putExtra("delta", 1);
								ctx.sendBroadcast(notifCntDelta);
							} else {
								// Tell the notification counter to officially
								// update itself
								Intent notifCntRefresh = new Intent().setAction("com.dalnomex.android.NOTIFICATION_COUNT_UPDATE").putExtra("requestUpdate", 1);
								ctx.sendBroadcast(notifCntRefresh);
							}
						}
					}
				} catch (Exception ex) {
					LkLog.e("LK Notifications", "Notification Dispatch Exception: " + ex.getMessage(), ex);
				}

			}
		});
		dispatchThread.start();
	}

	/**
	 * With no extras, only unread activities are shown outside dev mode.
	 */
	public static void dispatchNotification(final Context ctx, final ActivityItem activity, final int meID) {
		dispatchNotification(ctx, activity, meID, null);
	}

	/**
	 * Dispatches a Notification by the activity's ID
	 */
	public static void dispatchNotification(final Context ctx, String activityID, final int meID, final Bundle extras) {
		// Request the activity item
		ActivityFeedController.request(new ApiHttpManager.ResponseListener<ActivityItemResponse>(ctx) {

			@Override
			public void onDataUpdate(ApiResponse<ActivityItemResponse> response) {
				// The activity is fetched first. An unsuccessful or empty response posts nothing.
				if (response.isSuccessful() && response.getData() != null && response.getData().getActivity() != null) {
					LKNotificationDispatcher.dispatchNotification(ctx, response.getData().getActivity(), meID, extras);
				}
			}

			// When the server gives no answer, nothing is retried or shown.
			@Override
			public void onNoResponse() {
			}
		}, activityID, false);
	}

	public static void dispatchNotification(final Context ctx, String activityID, final int meID) {
		dispatchNotification(ctx, activityID, meID, null);
	}

	/**
	 * Shows or updates an upload progress bar out of 100, keyed by uploadID, so repeated calls for
	 * one upload replace the same notification. At 100 with a post id, tapping the notification
	 * opens the post.
	 */
	public static void dispatchProgressNotification(final Context ctx, final int postID, final int progress, final int uploadID) {
		Thread dispatchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Get the Notification Manager
					NotificationManager notificationMgr = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);

					// Basic assignments
					String mainText = null;
					String secondaryText = null;
					PendingIntent pendingIntent = null;

					// We have an 'in progress' state
					if (progress < 100) {
						mainText = ctx.getString(R.string.notif_posting_photo);
						secondaryText = "";
						// An empty broadcast intent gives the in-progress notification a content
						// intent that does nothing visible when tapped.
						pendingIntent = PendingIntent.getBroadcast(ctx, 0, (new Intent()), PendingIntent.FLAG_UPDATE_CURRENT);
					}
					// Complete progress has been made; allow the user to click
					// it
					else if (postID > 0) {
						mainText = ctx.getString(R.string.notif_photo_posted);
						secondaryText = ctx.getString(R.string.notif_tap_to_view_post);

						// Build the intent for the post view
						Intent intent = PostActivity.getStartIntent(ctx, postID, -1, -1, false, null, false);

						// Add additional intent flags to clean up the stack
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

						// Build the intent for navigation
						pendingIntent = PendingIntent.getActivity(ctx, Math.round((float) Math.random() * 10000), intent, PendingIntent.FLAG_CANCEL_CURRENT);
					}

					// Get the large icon
					Bitmap notifLargeIcon = ((BitmapDrawable) ctx.getResources().getDrawable(R.drawable.spire_logo)).getBitmap();
					// The small icon switches to the checkmark once a post id is known.
					NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(ctx).setAutoCancel(true).setSmallIcon((postID > 0) ? R.drawable.org_subscribe_checkmark : R.drawable.notification_icon)
							.setLargeIcon(notifLargeIcon).setProgress(100, progress, false).setContentTitle(mainText).setContentText(secondaryText).setWhen(new Date().getTime()).setContentIntent(pendingIntent);

					notificationMgr.notify(uploadID, nBuilder.build());
				} catch (Exception ex) {
					LkLog.e("ProgressNotification", "Error: " + ex.getMessage(), ex);
				}

			}
		});
		dispatchThread.start();
	}

	/**
	 * Lower-casing uses an English locale so the result does not depend on the device locale. Any
	 * action containing "follow" becomes "follow", checked first, and any containing "comment"
	 * becomes "comment". Exactly "high_five" or "reward" becomes "high_five_reward", and anything
	 * else is returned as is, e.g. "earn".
	 */
	public static String generateTag(ActivityItem activity) {
		String tag = activity.getAction().toLowerCase(Locale.ENGLISH);
		if (tag.contains("follow"))
			tag = "follow";
		else if (tag.contains("comment"))
			tag = "comment";
		else if (tag.equals("high_five") || tag.equals("reward"))
			tag = "high_five_reward";

		return tag;
	}

	/**
	 * Fetches the badge and broadcasts it as a newly earned badge
	 * @param context
	 * @param userId
	 * @param badgeSlug
	 */
	public static void sendBadgeBroadcast(final Context context, final int userId, final String badgeSlug) {
		// A userId of -1 means no user. Nothing is requested without a context, a user and a
		// non-empty slug.
		if (context != null && userId != -1 && !Utils.hasNoValue(badgeSlug)) {
			ApiHttpManager.ResponseListener<BadgeResponse> listener = new ApiHttpManager.ResponseListener<BadgeResponse>(context) {
				@Override
				public void onDataUpdate(ApiResponse<BadgeResponse> response) {
					if (response != null && response.isSuccessful()) {
						Badge badge = response.getData().getBadge();
						if (badge != null) {
							// The broadcast carries the slug and title from the server response,
							// not the slug that was requested.
							Intent intent = new Intent().setAction("com.dalnomex.android.NEW_BADGE").putExtra("userId", userId).putExtra("badgeSlug", badge.getSlug()).putExtra("badgeUrl", badge.getImage().getLargeUrl()).putExtra("badgeTitle", badge.getTitle());
							context.sendBroadcast(intent, BadgeDialog.BADGE_PERMISSION);
						}
					}
				}
			};
			BadgeController.request(listener, userId, badgeSlug);
		}

	}

	/**
	 * Takes a tag and returns the notification tag id, or -1 if not found in the supported tag list
	 * 
	 * @param searchTag
	 * @return
	 */
	private static int getSupportedTagID(String searchTag) {
		// Callers may pass mixed case, but not null.
		searchTag = searchTag.toLowerCase(Locale.ENGLISH);

		// Search through the collection and if we find a supported
		// activity id, we'll return this index
		for (int i = 0; i < sSupportedTags.length; i++) {
			if (sSupportedTags[i].equals(searchTag))
				return i;
		}

		// Return a -1 that reflects the lack of found supported activity id
		return -1;
	}

	/**
	 * Produces the sentence, a blank line, then the body quoted in italics. For example, "X
	 * commented" with the body "Nice" becomes "X commented:", a blank line, then "Nice" in italic
	 * quotes.
	 */
	private static Spanned formatSecondaryText(String commentMsg, String secondaryTxt) {
		secondaryTxt = String.format("%s:<br/><br/><i>\"%s\"</i>", TextUtils.htmlEncode(secondaryTxt), TextUtils.htmlEncode(commentMsg));
		return Html.fromHtml(secondaryTxt);
	}
}
