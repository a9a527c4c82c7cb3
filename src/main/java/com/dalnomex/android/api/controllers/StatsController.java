/*
 * Requests the current user's statistics with one GET to me/statistics, putting numWeeks directly
 * into the weeks query parameter and passing the caller's listener through unchanged.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.StatisticsResponse;

public class StatsController {

    public static void requestStatistics(ApiHttpManager.ResponseListener<StatisticsResponse> listener, int numWeeks) {
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("me/statistics?weeks=" + numWeeks), "GET", ApiRequest.JSON, null, StatisticsResponse.class, listener));
    }
}
