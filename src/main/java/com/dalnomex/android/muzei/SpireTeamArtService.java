/*
 * Keeps a Muzei wallpaper source supplied with photos from one team's post gallery, choosing one
 * post at random each time. onTryUpdate requests the gallery and hands a listener to the request;
 * when a successful, non-empty response arrives, the listener publishes the chosen post's image.
 * The artwork uses the author's full name as the title, the post body as the byline and the post
 * id as the token, and tapping it opens the post. The next update is always scheduled one hour
 * ahead, whether or not the listener publishes anything.
 */
package com.dalnomex.android.muzei;

import android.net.Uri;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.PostActivity;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.PostController;
import com.dalnomex.android.api.models.Post;
import com.dalnomex.android.api.models.responses.PostsResponse;

import java.util.List;

public class SpireTeamArtService extends RemoteMuzeiArtSource {
    public static final String TAG = "SpireTeamArtSource";
    public static final String SOURCE_NAME = "SpireTeamArtSource";
    private static final int TEAM_ID = 11;
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 milliseconds between rotations.
     */
    private static final int ROTATE_TIME_MILLIS = 3600000;

    public SpireTeamArtService() {
        super(SOURCE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 1001: Muzei's built-in "next artwork" command
        setUserCommands(new int[]{1001});
    }

    @Override
    protected void onTryUpdate(int reason) throws RetryException {
        // The second argument, TEAM_ID, selects the gallery.
        PostController.requestAllTeamGallery(new ApiHttpManager.ResponseListener<PostsResponse>(this) {
            @Override
            public void onDataUpdate(ApiResponse<PostsResponse> res) {
                // A null or failed response publishes nothing, and so does an empty post list; the
                // hourly schedule below still drives the next attempt.
                if (res != null && res.isSuccessful()) {
                    List<Post> posts = res.getData().getPosts();
                    if (posts == null || posts.size() <= 0) {
                        LkLog.d(SpireTeamArtService.TAG, "No team post photos to display");
                        return;
                    }

                    // Truncating gives each index an equal share of [0, posts.size()), and the next
                    // line keeps the result no higher than the last index.
                    int randomIndex = (int) (Math.random() * posts.size());
                    // For example, with 5 posts the random product lies in [0, 5), so the index is
                    // 0 to 4.
                    randomIndex = Math.min(randomIndex, posts.size() - 1);

                    Post post = posts.get(randomIndex);

                    publishArtwork(new Artwork.Builder()
                            .title(post.getAuthor().getFullName())
                            .byline(post.getBody())
                            .imageUri(Uri.parse(post.getMedia().getOriginal()))
                            .token(post.getId().toString())
                            .viewIntent(PostActivity.getStartIntent(getApplicationContext(),
                                    post.getId(), -1, -1, false, null, false))
                            .build());
                }
            }
        }, SpireTeamArtService.TEAM_ID);
        // This runs right after the request is made and does not depend on the listener's outcome.
        scheduleUpdate(System.currentTimeMillis() + SpireTeamArtService.ROTATE_TIME_MILLIS);
    }
}
