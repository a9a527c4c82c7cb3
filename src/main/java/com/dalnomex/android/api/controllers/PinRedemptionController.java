/*
 * Sends pin redemptions for the current user under me/pin_redemptions/<pin>, URL-encoding the pin
 * into the path with the platform default charset. requestAll sends a POST with no body and update
 * sends a PUT with a PinRedemptionRequest body. In both, an encoding failure is logged and nothing
 * is sent.
 */
package com.dalnomex.android.api.controllers;

import com.dalnomex.android.LkLog;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.PinRedemption;
import com.dalnomex.android.api.models.requests.PinRedemptionRequest;
import com.dalnomex.android.api.models.responses.PinRedemptionResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class PinRedemptionController {

    /**
     * Holds the single instance returned by get(), created lazily on the first call and reused
     * after that.
     */
    private static PinRedemptionController sController;

    public static PinRedemptionController get() {
        if (sController == null) {
            sController = new PinRedemptionController();
        }
        return sController;
    }

    /* Requests */

    public static void requestAll(ApiHttpManager.ResponseListener<PinRedemptionResponse> listener, String pin) {
        ApiRequest<Void, PinRedemptionResponse> req;
        // Encoding turns a pin such as "ab c/1" into ab+c%2F1, so it stays one path segment. The
        // return in the catch is needed because req is unassigned on that path.
        try {
            req = new ApiRequest<Void, PinRedemptionResponse>(
                    new ApiUrl("me/pin_redemptions/" + URLEncoder.encode(pin, Charset.defaultCharset().name())),
                    "POST", ApiRequest.JSON, null, PinRedemptionResponse.class, listener
            );
        } catch (UnsupportedEncodingException e) {
            LkLog.e("URL PIN Encoding", "Error: " + e.getMessage(), e);
            return;
        }
        ApiHttpManager.sendAPIRequest(req);
    }

    public static void update(ApiHttpManager.ResponseListener<PinRedemptionResponse> listener, PinRedemption pinRedemption) {
        if (pinRedemption != null) {
            // A null pinRedemption sends nothing. Here the pin is URL-encoded into the path
            // the same way requestAll encodes it.
            ApiRequest<PinRedemptionRequest, PinRedemptionResponse> req;
            try {
                req = new ApiRequest<PinRedemptionRequest, PinRedemptionResponse>(
                        new ApiUrl("me/pin_redemptions/" + URLEncoder.encode(pinRedemption.getPin(), Charset.defaultCharset().name())),
                        "PUT", ApiRequest.JSON, new PinRedemptionRequest(pinRedemption),
                        PinRedemptionResponse.class, listener
                );
            } catch (UnsupportedEncodingException e) {
                LkLog.e("URL PIN Encoding", "Error: " + e.getMessage(), e);
                return;
            }
            ApiHttpManager.sendAPIRequest(req);
        }
    }
}
