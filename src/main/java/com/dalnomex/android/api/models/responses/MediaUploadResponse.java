/*
 * Parses one media upload from the media_upload key; getItems is left to the base class.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.MediaUpload;

public class MediaUploadResponse extends BaseResponse<MediaUpload> {
	@Key
	private MediaUpload media_upload;
	
	public MediaUpload getMediaUpload() {
		return media_upload;
	}
}
