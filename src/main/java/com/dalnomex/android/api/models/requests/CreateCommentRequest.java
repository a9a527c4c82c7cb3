package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Comment;

/**
 * Nests the comment under the comment key.
 */
public class CreateCommentRequest {
	@Key
	private Comment comment;

	public CreateCommentRequest(Comment comment) {
		this.comment = comment;
	}
}
