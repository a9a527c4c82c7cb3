/*
 * Parses a single comment from the comment key, and offers a setter so a caller can place a
 * comment in it directly.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Comment;

/**
 * Raw BaseResponse.
 */
public class CommentResponse extends BaseResponse {
	@Key
	private Comment comment;
	
	public Comment getComment() {
		return this.comment;
	}
	
	public void setComment(Comment comment) {
		this.comment = comment;
	}
}
