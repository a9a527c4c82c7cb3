package com.dalnomex.android.api.models.responses;

import android.content.Context;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.models.Post;

import java.util.List;

/**
 * Holds the posts under the "posts" key. Both getters return the same list.
 */
public class PostsResponse extends BaseResponse<Post> {
	@Key
	private List<Post> posts;

	@Override
	public List<Post> getItems() {
		return posts;
	}

	public List<Post> getPosts() {
		return posts;
	}

	/**
	 * A posts listener that remembers whether its response replaces the posts shown (a refresh)
	 * or adds to them (the next page).
	 */
	public static class Listener extends ApiHttpManager.ResponseListener<PostsResponse> {
		private boolean mReplaceCurrentPosts;

		public Listener(boolean replaceCurrentPosts, Context ctx) {
			super(ctx);
			mReplaceCurrentPosts = replaceCurrentPosts;
		}

		public boolean isReplacingCurrentPosts() {
			return mReplaceCurrentPosts;
		}
	}
}
