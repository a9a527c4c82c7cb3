/*
 * Wraps organization endpoints: listing the current user's organizations, fetching one by id, and
 * changing membership and subscription, where PUT adds and DELETE removes. Each method builds an
 * ApiRequest that expects an OrgResponse or OrgsResponse and passes it straight to
 * ApiHttpManager.sendAPIRequest.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.OrgResponse;
import com.dalnomex.android.api.models.responses.OrgsResponse;

public class OrgController {

    /* Requests */

    public static void requestAll(ApiHttpManager.ResponseListener<OrgsResponse> listener) {
        // Takes no id or paging parameters; the path is fixed to me/organizations.
        ApiUrl url = new ApiUrl("me/organizations");
        ApiRequest<Void, OrgsResponse> req = new ApiRequest<Void, OrgsResponse>(url, "GET",
                ApiRequest.JSON, null, OrgsResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

    /**
     * For orgId 4 the GET path is organizations/4.
     */
    public static void request(ApiHttpManager.ResponseListener<OrgResponse> listener, int orgId) {
        ApiUrl url = new ApiUrl("organizations/" + orgId);
        ApiRequest<Void, OrgResponse> req = new ApiRequest<Void, OrgResponse>(url, "GET",
                ApiRequest.JSON, null, OrgResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

    /**
     * join, leave and deny all use the path organizations/<id>/membership. join sends a PUT, while
     * leave and deny send the same DELETE, so the requests they build are identical.
     */
    public static void join(ApiHttpManager.ResponseListener<OrgResponse> listener, int orgId) {
        ApiUrl url = new ApiUrl("organizations/" + orgId + "/membership");
        ApiRequest<Void, OrgResponse> req = new ApiRequest<Void, OrgResponse>(url, "PUT",
                ApiRequest.JSON, null, OrgResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void leave(ApiHttpManager.ResponseListener<OrgResponse> listener, int orgId) {
        ApiUrl url = new ApiUrl("organizations/" + orgId + "/membership");
        ApiRequest<Void, OrgResponse> req = new ApiRequest<Void, OrgResponse>(url, "DELETE",
                ApiRequest.JSON, null, OrgResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void deny(ApiHttpManager.ResponseListener<OrgResponse> listener, int orgId) {
        ApiUrl url = new ApiUrl("organizations/" + orgId + "/membership");
        ApiRequest<Void, OrgResponse> req = new ApiRequest<Void, OrgResponse>(url, "DELETE",
                ApiRequest.JSON, null, OrgResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

    /**
     * Subscription is a separate path from membership, organizations/<id>/subscription, with a PUT
     * here and a DELETE in unsubscribe.
     */
    public static void subscribe(ApiHttpManager.ResponseListener<OrgResponse> listener, int orgId) {
        ApiRequest<Void, OrgResponse> req = new ApiRequest<Void, OrgResponse>(new ApiUrl("organizations/" + orgId + "/" + "subscription"), "PUT",
                ApiRequest.JSON, null, OrgResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void unsubscribe(ApiHttpManager.ResponseListener<OrgResponse> listener, int orgId) {
        ApiRequest<Void, OrgResponse> req = new ApiRequest<Void, OrgResponse>(new ApiUrl("organizations/" + orgId + "/" + "subscription"), "DELETE",
                ApiRequest.JSON, null, OrgResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

}
