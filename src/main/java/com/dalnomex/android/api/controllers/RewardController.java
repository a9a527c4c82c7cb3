/*
 * Builds endpoint paths for rewards, discover tiles and videos, wraps each one in an ApiRequest
 * with no body, and hands it to ApiHttpManager.sendAPIRequest along with the caller's listener.
 * requestAll delegates to requestAllByOrg with orgId -1, so both tile calls share
 * getDiscoverTilesUrl. The other methods build their paths inline by string concatenation. Nothing
 * is stored between calls, so the methods can be called in any order.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.RewardResponse;
import com.dalnomex.android.api.models.responses.RewardsResponse;
import com.dalnomex.android.api.models.responses.TilesResponse;
import com.dalnomex.android.api.models.responses.VideoResponse;

public class RewardController {

    public static void requestAll(ApiHttpManager.ResponseListener<TilesResponse> listener, int resultsPerPage, int pageNum) {
        // -1 is not positive, so getDiscoverTilesUrl leaves out the organization prefix and the
        // tiles list is not scoped to an organization.
        requestAllByOrg(listener, resultsPerPage, pageNum, -1);
    }
    public static void requestAllByOrg(final ApiHttpManager.ResponseListener<TilesResponse> listener, int resultsPerPage, int pageNum, int orgId) {
        // This call passes true as the sixth ApiRequest argument, while every other request in
        // this class passes false.
        ApiRequest<Void, TilesResponse> req = new ApiRequest<>(getDiscoverTilesUrl(resultsPerPage, pageNum, orgId), "GET", ApiRequest.JSON, null, TilesResponse.class, true, listener);
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void requestAllRedeemed(ApiHttpManager.ResponseListener<RewardsResponse> listener) {
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("redeemed_rewards"), "GET", ApiRequest.JSON, null, RewardsResponse.class, false, listener));
    }

    public static void request(ApiHttpManager.ResponseListener<RewardResponse> listener, int orgId, int rewardId) {
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("organizations/" + orgId + "/rewards/" + rewardId), "GET", ApiRequest.JSON, null, RewardResponse.class, false, listener));
    }

    public static void redeem(ApiHttpManager.ResponseListener<RewardResponse> listener, int orgId, int rewardId) {
        // Redeeming is a POST with a null body, so the two ids in the path are all the server
        // receives.
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("organizations/" + orgId + "/rewards/" + rewardId + "/redeem"),
                "POST", ApiRequest.JSON, null, RewardResponse.class, false, listener));
    }

    private static ApiUrl getDiscoverTilesUrl(int resultsPerPage, int pageNum, int orgId) {
        String org = "";
        // Only a positive orgId scopes the path; 0 or any negative id gives the top-level path.
        // Example: orgId 5, 20 per page, page 2 gives "organizations/5/tiles?per_page=20&page=2",
        // and orgId -1 gives "tiles?per_page=20&page=2".
        if (orgId > 0) {
            org = "organizations/" + orgId + "/";
        }
        return new ApiUrl(org + "tiles?per_page=" + resultsPerPage + "&page=" + pageNum);
    }

    /**
     * Every video endpoint sits under an organization. request GETs the bare video path, and watch
     * and redeem POST to that same path with a suffix and no body.
     */
    public static class Video {
        public static void request(ApiHttpManager.ResponseListener<VideoResponse> listener, int orgId, int videoId) {
            ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("organizations/" + orgId + "/videos/" + videoId), "GET", ApiRequest.JSON, null, VideoResponse.class, false, listener));
        }

        public static void watch(ApiHttpManager.ResponseListener<VideoResponse> listener, int orgId, int videoId) {
            ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("organizations/" + orgId + "/videos/" + videoId + "/watch"),
                    "POST", ApiRequest.JSON, null, VideoResponse.class, false, listener));
        }

        public static void redeem(ApiHttpManager.ResponseListener<VideoResponse> listener, int orgId, int videoId) {
            ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("organizations/" + orgId + "/videos/" + videoId + "/redeem"),
                    "POST", ApiRequest.JSON, null, VideoResponse.class, false, listener));
        }
    }
}
