/*
 * Builds moderation-offense requests scoped by a target type. Each TargetType supplies a path
 * prefix with a %s slot for the target id; the prefix is formatted first and then placed in front
 * of the offense or offenses path. requestAll lists offenses, request fetches one target's offense
 * and takeAction sends a PUT carrying an action slug.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.OffenseResponse;
import com.dalnomex.android.api.models.responses.OffensesResponse;

public class OffenseController {

    /**
     * The prefixes end in a slash so they join directly with "offense". ALL has no slot, so
     * String.format ignores the id and the path starts at offenses.
     */
    public enum TargetType {
        POST("posts/%s/"),
        COMMENT("comments/%s/"),
        USER("users/%s/"),
        TEAM("teams/%s/"),
        ORG("organizations/%s/"),
        ALL(""),
        UNKNOWN("unknown");

        private String mUriSegments;

        private TargetType(String uriSegments) {
            mUriSegments = uriSegments;
        }

        public String getUriSegments() {
            return mUriSegments;
        }
    }

    /**
     * A null targetType sends nothing. hasOpenActions picks feed=unread over feed=all. Example:
     * POST, id 42, true, 20 and 1 give posts/42/offenses?feed=unread&per_page=20&page=1.
     */
    public static void requestAll(ApiHttpManager.ResponseListener<OffensesResponse> listener, boolean hasOpenActions, TargetType targetType, int targetId, int perPage, int page) {
        if (targetType != null) {
            String openActions = hasOpenActions ? "unread" : "all";
            ApiRequest<Void, OffensesResponse> req = new ApiRequest<Void, OffensesResponse>(
                    new ApiUrl(
                            String.format(
                                    "%soffenses?feed=%s&per_page=%s&page=%s",
                                    String.format(targetType.getUriSegments(), targetId),
                                    openActions,
                                    perPage,
                                    page
                            )
                    ),
                    "GET",
                    ApiRequest.JSON,
                    null,
                    OffensesResponse.class,
                    listener
            );
            ApiHttpManager.sendAPIRequest(req);
        }
    }

    /**
     * This method has no null check, so a null targetType throws NullPointerException from
     * getUriSegments before any request is built. Example: COMMENT with id 9 gives
     * comments/9/offense.
     */
    public static void request(ApiHttpManager.ResponseListener<OffenseResponse> listener, TargetType targetType, int targetId) {
        ApiRequest<Void, OffenseResponse> req = new ApiRequest<Void, OffenseResponse>(
                new ApiUrl(
                        String.format(
                                "%soffense",
                                String.format(targetType.getUriSegments(), targetId)
                        )
                ),
                "GET",
                ApiRequest.JSON,
                null,
                OffenseResponse.class,
                listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

    /**
     * The slug becomes the last segment of a PUT path; for example, USER, id 3 and slug "resolve"
     * give users/3/offense/resolve. A null targetType throws here as it does in request.
     */
    public static void takeAction(
            ApiHttpManager.ResponseListener<OffenseResponse> listener,
            TargetType targetType,
            int targetId,
            String actionSlug
    ) {
        ApiRequest<Void, OffenseResponse> req = new ApiRequest<Void, OffenseResponse>(
                new ApiUrl(
                        String.format(
                                "%soffense/%s",
                                String.format(targetType.getUriSegments(), targetId),
                                actionSlug
                        )
                ),
                "PUT",
                ApiRequest.JSON,
                null,
                OffenseResponse.class,
                listener
        );
        ApiHttpManager.sendAPIRequest(req);
    }

}
