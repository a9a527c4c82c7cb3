/*
 * Parses one post attachment from the attachment key into the nested Attachment type.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.PostBase;

public class PostAttachmentResponse extends BaseResponse {
	@Key
	private PostBase.Attachment attachment;
	
	public PostBase.Attachment getAttachment() {
		return attachment;
	}
}
