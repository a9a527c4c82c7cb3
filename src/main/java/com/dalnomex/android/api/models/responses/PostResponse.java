/*
 * Parses a single post from the post key; the setter lets callers store a post directly.
 */
package com.dalnomex.android.api.models.responses;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.models.Post;

public class PostResponse extends BaseResponse {
	@Key
	private Post post;
	
	public Post getPost() {
		return post;
	}
	public void setPost(Post post) {
		this.post = post;
	}
}
