package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Comment;

/**
 * Raw BaseResponse. The setter is named plural but sets one comment.
 */
public class CommentResponse extends BaseResponse {
	@Key
	private Comment comment;
	
	public Comment getComment() {
		return this.comment;
	}
	
	public void setComments(Comment _comment) {
		this.comment = _comment;
	}
}
