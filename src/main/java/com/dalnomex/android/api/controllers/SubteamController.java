/*
 * Issues GET requests for one subteam and for a page of its members, building each path by string
 * concatenation and passing the caller's listener to ApiHttpManager unchanged.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.MembersResponse;
import com.dalnomex.android.api.models.responses.TeamResponse;

public class SubteamController {

    public static void requestAllMembers(ApiHttpManager.ResponseListener<MembersResponse>  listener, int id, int per_page, int page) {
        // Example: id 7, per_page 25, page 1 gives "subteams/7/members?per_page=25&page=1"; the
        // values are inserted without any range check.
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("subteams/" + id + "/members" + "?per_page=" + per_page + "&page=" + page), "GET", ApiRequest.JSON, null, MembersResponse.class, listener));
    }

    public static void request(ApiHttpManager.ResponseListener<TeamResponse> listener, int id) {
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("subteams/" + id), "GET", ApiRequest.JSON, null, TeamResponse.class, listener));
    }
}
