/*
 * Fetches the featured tile with a single GET to featured_tile, passing false as ApiRequest's
 * sixth argument and handing over the caller's listener unchanged.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.responses.TileResponse;

public class TileController {

    public static void requestFeatured(ApiHttpManager.ResponseListener<TileResponse> listener) {
        ApiHttpManager.sendAPIRequest(new ApiRequest(new ApiUrl("featured_tile"), "GET", ApiRequest.JSON, null, TileResponse.class, false, listener));
    }

}
