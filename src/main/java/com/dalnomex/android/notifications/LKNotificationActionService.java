/*
 * Runs the action buttons on notifications: high-five a comment, high-five a post, and follow a
 * user back. Intents are handled one at a time on the IntentService worker thread. Each action
 * first re-dispatches the original notification with a flag ("isHighFived" or "isFollowed") so
 * that it shows the action as done, then sends the matching request through a controller. The two
 * steps are guarded separately, so either can run without the other.
 */
package com.dalnomex.android.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.dalnomex.android.Bundler;
import com.dalnomex.android.LkEvents;
import com.dalnomex.android.api.controllers.CommentController;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.controllers.UserController;

public class LKNotificationActionService extends IntentService {

    public static final String ACTION_HIGH_FIVE_COMMENT = "highFiveComment";
    public static final String ACTION_HIGH_FIVE_POST = "highFivePost";
    public static final String ACTION_FOLLOW_BACK = "followBack";

    /**
     * The system creates services through the no-argument constructor; this one supplies the
     * worker thread name.
     */
    public LKNotificationActionService()
    {
        this("lkNotificationActionService");
    }

    public LKNotificationActionService(String name)
    {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LkEvents.initActivity(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            final String activityId = intent.getStringExtra("activityId");
            // Ids default to -1 and must be positive, so a missing extra skips the step that needs
            // it.
            final int meId = intent.getIntExtra("meId", -1);
            if (intent.getAction().equals(ACTION_HIGH_FIVE_COMMENT)) {
                if (activityId != null && meId > 0) {
                    LKNotificationDispatcher.dispatchNotification(getApplicationContext(), activityId, meId, Bundler.getBundle("isHighFived", true));
                }
                int commentId = intent.getIntExtra("commentId", -1);
                if (commentId > 0) {
                    // Null is passed as the listener, so nothing in this service reacts to the
                    // server's reply.
                    CommentController.highFive(null, commentId);
                }
            } else if (intent.getAction().equals(ACTION_HIGH_FIVE_POST)) {
                if (activityId != null && meId > 0) {
                    LKNotificationDispatcher.dispatchNotification(getApplicationContext(), activityId, meId, Bundler.getBundle("isHighFived", true));
                }
                int postId = intent.getIntExtra("postId", -1);
                if (postId > 0) {
                    PostController.highFive(null, postId);
                }
            } else if (intent.getAction().equals(ACTION_FOLLOW_BACK)) {
                if (activityId != null && meId > 0) {
                    LKNotificationDispatcher.dispatchNotification(getApplicationContext(), activityId, meId, Bundler.getBundle("isFollowed", true));
                }
                int userId = intent.getIntExtra("userId", -1);
                if (userId > 0) {
                    // "follow" is the connection change requested for the user who triggered the
                    // notification.
                    UserController.updateConnection(null, userId, "follow");
                }
            }
        }
    }
}
