/*
 * Builds connection requests and passes each to ApiHttpManager.sendAPIRequest, which delivers the
 * response to the caller's listener. requestSuggestedFriends forwards to requestAll, which targets
 * either the current user or another user chosen by id. update sends a PUT whose last path segment
 * is an action string.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.User;
import com.dalnomex.android.api.models.responses.UserResponse;
import com.dalnomex.android.api.models.responses.UsersResponse;

public class ConnectionsController {

    /**
     * Each constant holds a lowercase string. For example, passing BLOCK.getJsonRep() to update
     * for user 7 gives the path users/7/block.
     */
    public enum Action {
        FOLLOW("follow"),
        UNFOLLOW("unfollow"),
        ACCEPT("accept"),
        DENY("deny"),
        BLOCK("block"),
        UNBLOCK("unblock");

        /* Members */
        private String jsonRep = null;

        /* Constructors */
        private Action(String jsonRep) {
            this.jsonRep = jsonRep;
        }

        /* Methods */
        public String getJsonRep() {
            return jsonRep;
        }
    }

    /* Requests */

    public static void requestSuggestedFriends(ApiHttpManager.ResponseListener<UsersResponse> listener, int perPage, int page, String circle) {
        requestAll(listener, perPage, page, -1, "suggested", circle);
    }

    /**
     * A userId of -1 targets "me" and any other id targets "users/<id>". A null type becomes
     * "suggested" and a null circle drops that parameter. Example: userId 5, type "followers",
     * circle null, perPage 20 and page 2 give
     * users/5/connections?type=followers&per_page=20&page=2.
     */
    public static void requestAll(ApiHttpManager.ResponseListener<UsersResponse> listener, int perPage, int page, int userId, String type, String circle) {
        if (type == null) {
            type = "suggested";
        }
        String circleParam = circle != null ? "&circle=" + circle : "";
        String myOrUser = userId != -1 ? "users/" + userId : "me";
        ApiUrl url = new ApiUrl(myOrUser + "/connections?type=" + type + circleParam + "&per_page=" + perPage + "&page=" + page);
        ApiRequest<Void, UsersResponse> req = new ApiRequest<Void, UsersResponse>(url, "GET",
                ApiRequest.JSON, null, UsersResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void update(ApiHttpManager.ResponseListener<UserResponse> listener, User user, String action) {
        // A null user or action sends nothing, and this method never calls the listener.
        if (action == null || user == null) {
            return;
        }

        ApiRequest<Void, UserResponse> req = new ApiRequest<Void, UserResponse>(new ApiUrl("users/" + user.getId() + "/" + action), "PUT",
                ApiRequest.JSON, null, UserResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }
}
