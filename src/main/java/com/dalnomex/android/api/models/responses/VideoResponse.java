/*
 * Parsed response holding one video under the key video, with a setter that replaces it.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Video;

public class VideoResponse extends BaseResponse {
	@Key
	private Video video;

	public Video getVideo() {
		return video;
	}

	public void setVideo(Video video) {
		this.video = video;
	}
}
