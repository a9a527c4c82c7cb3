/*
 * Requests a user's point-reward history in two directions, rewarded and rewarders. Each is a GET
 * on users/<id>/..., parsed into a PointRewardsResponse and delivered to the listener.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.PointRewardsResponse;

public class HistoryController {

    /* Requests */

    public static void requestRewarded(ApiHttpManager.ResponseListener<PointRewardsResponse> listener, int id) {
        ApiRequest<Void, PointRewardsResponse> req = new ApiRequest<Void, PointRewardsResponse>(new ApiUrl("users/" + id + "/rewarded"),
                "GET", ApiRequest.JSON, null, PointRewardsResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

    /**
     * Differs from requestRewarded only in the final segment; for id 12 the path is
     * users/12/rewarders.
     */
    public static void requestRewarders(ApiHttpManager.ResponseListener<PointRewardsResponse> listener, int id) {
        ApiRequest<Void, PointRewardsResponse> req = new ApiRequest<Void, PointRewardsResponse>(new ApiUrl("users/" + id + "/rewarders"),
                "GET", ApiRequest.JSON, null, PointRewardsResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }
}
