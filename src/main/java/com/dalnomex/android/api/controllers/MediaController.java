package com.dalnomex.android.api.controllers;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiRequest;
import com.dalnomex.android.api.ApiUrl;
import com.dalnomex.android.api.models.MediaUpload;
import com.dalnomex.android.api.models.requests.MediaUploadRequest;
import com.dalnomex.android.api.models.responses.MediaUploadResponse;

public class MediaController {

    /**
     * The only request here that passes ApiRequest.MULTIPART instead of ApiRequest.JSON as the
     * content type argument; the upload is sent as a MediaUploadRequest body.
     */
    public static void upload(ApiHttpManager.ResponseListener<MediaUploadResponse> listener, MediaUpload mediaUpload) {
        ApiRequest<MediaUploadRequest, MediaUploadResponse> req = new ApiRequest<MediaUploadRequest, MediaUploadResponse>(new ApiUrl("media_uploads"),
                "POST", ApiRequest.MULTIPART, new MediaUploadRequest(mediaUpload),
                MediaUploadResponse.class, listener);
        ApiHttpManager.sendAPIRequest(req);
    }
}
