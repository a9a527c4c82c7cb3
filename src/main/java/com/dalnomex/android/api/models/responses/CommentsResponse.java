package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Comment;

import java.util.List;

/**
 * Holds the comments under the "comments" key. Both getters return the same list.
 */
public class CommentsResponse extends BaseResponse<Comment> {
	@Key
	private List<Comment> comments;

	@Override
	public List<Comment> getItems() {
		return comments;
	}

	public List<Comment> getComments() {
		return comments;
	}
}
