/*
 * Builds requests for post feeds, post details and post interactions. The feed methods that take a
 * tag, user, team or oldest_id compose an ApiUrl and pass it to the requestAll overload that takes
 * an ApiUrl, which builds a GET with the cache flag and an optional delay. The other methods build
 * their own ApiRequest and send it directly. Paging uses POSTS_FIRST_PAGE for first loads and
 * POSTS_PER_PAGE with oldest_id for later pages, and some interactions log analytics through
 * LkEvents before sending.
 */
package com.dalnomex.android.api.controllers;

import android.os.Bundle;

import com.dalnomex.android.LkEvents;
import com.dalnomex.android.Utils;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.PointReward;
import com.dalnomex.android.api.models.requests.CreatePostRequest;
import com.dalnomex.android.api.models.requests.ParsePostAttachmentRequest;
import com.dalnomex.android.api.models.requests.PointRewardRequest;
import com.dalnomex.android.api.models.responses.HighFivesResponse;
import com.dalnomex.android.api.models.responses.PointRewardsResponse;
import com.dalnomex.android.api.models.responses.PostAttachmentResponse;
import com.dalnomex.android.api.models.responses.PostResponse;
import com.dalnomex.android.api.models.responses.PostsResponse;

import java.util.HashMap;
import java.util.Map;

public class PostController {

    /**
     * Page size for follow-up pages that pass oldest_id, also used for the media and team-gallery
     * lists. requestAllWithMedia with an oldestId sends 20, which is this value minus 10.
     */
    private static final int POSTS_PER_PAGE = 30;
    /**
     * Used as the per_page value, 15, for initial feed loads that carry no oldest_id.
     */
    private static final int POSTS_FIRST_PAGE = 15;

    /**
     * The query string from Utils.urlifyExtras(extras) is appended directly after the page
     * parameter. No cache flag or delay is passed here.
     */
    public static void requestAll(ApiHttpManager.ResponseListener<PostsResponse> listener, int perPage, int page, Bundle extras) {
        ApiRequest<Void, PostsResponse> req = new ApiRequest<Void, PostsResponse>(
                new ApiUrl("posts?per_page=" + perPage + "&page=" + page + Utils.urlifyExtras(extras)),
                "GET", ApiRequest.JSON, null, PostsResponse.class, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void requestAll(ApiHttpManager.ResponseListener<PostsResponse> listener, String tag, int oldestId) {
        String cleanedTag = "";

        // Spaces become underscores and # becomes %23, so a literal # is not read as the start of
        // a URL fragment. For example, "#team spirit" gives feed=%23team_spirit, and a null tag
        // leaves feed empty.
        if (tag != null) {
            cleanedTag = tag.replace(" ", "_").replace("#", "%23");
        }

        ApiUrl url = new ApiUrl("posts?per_page=" + POSTS_PER_PAGE + "&feed=" + cleanedTag + "&oldest_id=" + oldestId);
        // Passes false and 0, so no delay is set on this request for a later page.
        requestAll(listener, url, false, 0);
    }

    public static void requestAll(ApiHttpManager.ResponseListener<PostsResponse> listener, int userId, String tag) {
        String cleanedTag = "";

        if (tag != null) {
            cleanedTag = tag.replace(" ", "_");
            cleanedTag = cleanedTag.replace("#", "%23");
        }

        // First page of a user's feed, sized by POSTS_FIRST_PAGE and sent with no oldest_id.
        ApiUrl url = new ApiUrl("users/" + userId + "/posts?per_page=" + POSTS_FIRST_PAGE + "&feed=" + cleanedTag);
        requestAll(listener, url, false, 0);
    }

    public static void requestAll(ApiHttpManager.ResponseListener<PostsResponse> listener, int userId, String tag, int oldestId) {
        String cleanedTag = "";

        if (tag != null) {
            cleanedTag = tag.replace(" ", "_");
            cleanedTag = cleanedTag.replace("#", "%23");
        }

        // Continues the same user feed below oldestId. For example, user 8, tag null and oldestId
        // 500 give users/8/posts?per_page=30&feed=&oldest_id=500.
        ApiUrl url = new ApiUrl("users/" + userId + "/posts?per_page=" + POSTS_PER_PAGE + "&feed=" + cleanedTag + "&oldest_id=" + oldestId);
        requestAll(listener, url, false, 0);
    }

    /**
     * The only tag overload that forwards the caller's cache flag and delay. The # replacement
     * runs after the null check, on the empty string when tag is null.
     */
    public static void requestAll(ApiHttpManager.ResponseListener<PostsResponse> listener, String tag, boolean useCache, int delayInMs) {
        String cleanedTag = "";

        if (tag != null) {
            cleanedTag = tag.replace(" ", "_");
        }

        ApiUrl url = new ApiUrl("posts?per_page=" + POSTS_FIRST_PAGE + "&feed=" + cleanedTag.replace("#", "%23"));
        requestAll(listener, url, useCache, delayInMs);
    }

    /**
     * Every tag, user, team and media overload above ends here. useCache goes to the ApiRequest
     * constructor, and setDelay is called only for a positive delay, so 0 or a negative value
     * leaves the request's default.
     */
    public static void requestAll(ApiHttpManager.ResponseListener<PostsResponse> listener, ApiUrl url, boolean useCache, int delayInMs) {
        ApiRequest<Void, PostsResponse> req = new ApiRequest<Void, PostsResponse>(url, "GET",
                ApiRequest.JSON, null, PostsResponse.class, useCache, listener);
        if (delayInMs > 0) {
            req.setDelay(delayInMs);
        }
        ApiHttpManager.sendAPIRequest(req);
    }

    /**
     * Filters to posts with media through with_media=true, using the full page size for the first
     * page, unlike the feed overloads.
     */
    public static void requestAllWithMedia(ApiHttpManager.ResponseListener<PostsResponse> listener, int userId) {
        ApiUrl url = new ApiUrl("users/" + userId + "/posts?per_page=" + POSTS_PER_PAGE + "&with_media=true");
        requestAll(listener, url, false, 0);
    }

    public static void requestAllWithMedia(ApiHttpManager.ResponseListener<PostsResponse> listener, int userId, int oldestId) {
        ApiUrl url = new ApiUrl("users/" + userId + "/posts?per_page=" + (POSTS_PER_PAGE - 10) + "&with_media=true&oldest_id=" + oldestId);
        requestAll(listener, url, false, 0);
    }

    public static void requestAllTeamGallery(ApiHttpManager.ResponseListener<PostsResponse> listener, int teamId) {
        ApiUrl url = new ApiUrl("teams/" + teamId + "/posts?per_page=" + POSTS_PER_PAGE + "&with_media=true");
        requestAll(listener, url, false, 0);
    }

    /* Requests */

    public static void requestAllByTeam(ApiHttpManager.ResponseListener<PostsResponse> listener, int teamId, String tag) {
        String cleanedTag = "";

        if (tag != null) {
            cleanedTag = tag.replace(" ", "_");
            cleanedTag = cleanedTag.replace("#", "%23");
        }

        // Team feeds follow the same pattern as the user feeds: the first page here has 15 posts,
        // and the oldestId overload below has 30.
        ApiUrl url = new ApiUrl("teams/" + teamId + "/posts?per_page=" + POSTS_FIRST_PAGE + "&feed=" + cleanedTag);
        requestAll(listener, url, false, 0);
    }

    public static void requestAllByTeam(ApiHttpManager.ResponseListener<PostsResponse> listener, int teamId, String tag, int oldestId) {
        String cleanedTag = "";

        if (tag != null) {
            cleanedTag = tag.replace(" ", "_");
            cleanedTag = cleanedTag.replace("#", "%23");
        }

        ApiUrl url = new ApiUrl("teams/" + teamId + "/posts?per_page=" + POSTS_PER_PAGE + "&feed=" + cleanedTag + "&oldest_id=" + oldestId);
        requestAll(listener, url, false, 0);
    }

    /**
     * showHidden is written as the literal include_hidden=true or include_hidden=false. This
     * request, delete, flag and parseAttachment pass false for the constructor flag that
     * requestAll fills from useCache.
     */
    public static void request(ApiHttpManager.ResponseListener<PostResponse> listener, int postId, boolean showHidden) {
        ApiRequest<Void, PostResponse> req = new ApiRequest<Void, PostResponse>(
                new ApiUrl(String.format("posts/%s?include_hidden=%s", postId, showHidden ? "true" : "false")),
                "GET", ApiRequest.JSON, null, PostResponse.class, false, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    /**
     * A GET or POST on posts/<id>/high_fives lists or adds high fives, and the DELETE in
     * unHighFive removes one.
     */
    public static void requestHighFives(ApiHttpManager.ResponseListener<HighFivesResponse> listener, int postId) {
        ApiRequest<Void, HighFivesResponse> req = new ApiRequest<Void, HighFivesResponse>(
                new ApiUrl(String.format("posts/%s/high_fives", postId)),
                "GET", ApiRequest.JSON, null, HighFivesResponse.class, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void create(CreatePostRequest postRequest, ApiHttpManager.ResponseListener<PostResponse> listener) {
        ApiRequest<CreatePostRequest, PostResponse> req = new ApiRequest<CreatePostRequest, PostResponse>(
                new ApiUrl("posts"), "POST", ApiRequest.JSON, postRequest, PostResponse.class, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void delete(ApiHttpManager.ResponseListener<PostResponse> listener, int postId) {
        ApiRequest<Void, PostResponse> req = new ApiRequest<Void, PostResponse>(
                new ApiUrl(String.format("posts/%s", postId)), "DELETE", ApiRequest.JSON,
                null, PostResponse.class, false, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    /**
     * The analytics event is logged before sending, so it is recorded even if the request later
     * fails.
     */
    public static void flag(ApiHttpManager.ResponseListener<PostResponse> listener, int postId) {
        LkEvents.log("Flag Post", LkEvents.BREADCRUMB | LkEvents.EVENT);
        ApiRequest<Void, PostResponse> req = new ApiRequest<Void, PostResponse>(
                new ApiUrl(String.format("posts/%s/flag", postId)), "POST", ApiRequest.JSON,
                null, PostResponse.class, false, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void highFive(ApiHttpManager.ResponseListener<PostResponse> listener, int postId) {
        LkEvents.log("High Five", LkEvents.EVENT | LkEvents.EVENT_DETAIL);
        ApiRequest<Void, PostResponse> req = new ApiRequest<Void, PostResponse>(
                new ApiUrl(String.format("posts/%s/high_fives", postId)), "POST", ApiRequest.JSON,
                null, PostResponse.class, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void unHighFive(ApiHttpManager.ResponseListener<PostResponse> listener, int postId) {
        ApiRequest<Void, PostResponse> req = new ApiRequest<Void, PostResponse>(
                new ApiUrl(String.format("posts/%s/high_fives", postId)), "DELETE", ApiRequest.JSON,
                null, PostResponse.class, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    /* Points */

    public static void reward(ApiHttpManager.ResponseListener<PostResponse> listener, int postId, PointReward pointReward) {
        // Any exception while building or logging the analytics data is discarded, so the reward
        // request below is still built and sent.
        try {
            Map<String, String> data = new HashMap<String, String>();
            data.put("Point Count", Integer.toString(pointReward.getAmount()));
            LkEvents.log("Give Points", data, pointReward.getAmount(), LkEvents.EVENT | LkEvents.EVENT_DETAIL);
        } catch (Exception e) {}

        ApiRequest<PointRewardRequest, PostResponse> req = new ApiRequest<PointRewardRequest, PostResponse>(
                new ApiUrl(String.format("posts/%s/point_rewards", postId)), "POST", ApiRequest.JSON,
                new PointRewardRequest(pointReward), PostResponse.class, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void requestPointRewards(ApiHttpManager.ResponseListener<PointRewardsResponse> listener, int postId) {
        ApiRequest<Void, PointRewardsResponse> req = new ApiRequest<Void, PointRewardsResponse>(
                new ApiUrl(String.format("posts/%s/point_rewards", postId)), "GET",
                ApiRequest.JSON, null, PointRewardsResponse.class, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    /* Parsing */

    public static void parseAttachment(ApiHttpManager.ResponseListener<PostAttachmentResponse> listener, String url) {
        ApiRequest<ParsePostAttachmentRequest, PostAttachmentResponse> req = new ApiRequest<ParsePostAttachmentRequest, PostAttachmentResponse>(
                new ApiUrl("posts/parse_attachment"), "POST", ApiRequest.JSON,
                new ParsePostAttachmentRequest(url), PostAttachmentResponse.class, false, listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }
}
