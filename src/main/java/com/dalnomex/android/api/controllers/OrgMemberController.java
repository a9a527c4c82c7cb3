/*
 * Fetches one page of an organization's members with a GET on organizations/<id>/members.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.MembersResponse;

public class OrgMemberController {

    /* Requests */

    public static void requestAll(ApiHttpManager.ResponseListener listener, int orgId, int perPage, int page) {
        ApiRequest<Void, MembersResponse> req = new ApiRequest<Void, MembersResponse>(new ApiUrl("organizations/" + orgId + "/members?perPage=" + perPage + "&page=" + page),
                "GET", ApiRequest.JSON, null, MembersResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

}
