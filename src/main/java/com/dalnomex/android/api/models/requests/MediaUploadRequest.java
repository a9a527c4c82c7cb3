/*
 * Adapts a media upload to the multipart interface; the field has no @Key, so it is not written as
 * JSON and travels only as the upload's own parts.
 */
package com.dalnomex.android.api.models.requests;

import com.dalnomex.android.api.PartialHttpContent;
import com.dalnomex.android.api.models.MediaUpload;
import com.dalnomex.android.api.models.MultiPartContents;

import java.util.ArrayList;

public class MediaUploadRequest implements MultiPartContents.MultiPartBase {
	private MediaUpload mediaUpload;

	public MediaUploadRequest(MediaUpload mediaUpload) {
		this.mediaUpload = mediaUpload;
	}

	/**
	 * Passes straight through; a null upload throws NullPointerException.
	 */
	@Override
	public ArrayList<PartialHttpContent> getPartialContents() {
		return mediaUpload.getPartialContents();
	}

}
