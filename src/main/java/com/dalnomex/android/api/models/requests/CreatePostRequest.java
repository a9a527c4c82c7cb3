/*
 * Body for creating a post: the post goes under the post key and an optional team id under
 * team_id.
 */
package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.api.PartialHttpContent;
import com.dalnomex.android.api.models.MultiPartContents;
import com.dalnomex.android.api.models.PostRequest;

import java.util.ArrayList;

public class CreatePostRequest implements MultiPartContents.MultiPartBase {
	@Key
	private PostRequest post;
	@Key
	private Integer team_id;

	public PostRequest getPost() {
		return post;
	}
	public void setPost(PostRequest post) {
		this.post = post;
	}
	public Integer getTeamId() {
		return team_id;
	}
	/**
	 * Takes a primitive int, so once set, team_id cannot be cleared back to null through this
	 * setter.
	 */
	public void setTeamId(int teamId) {
		this.team_id = teamId;
	}
	
	/**
	 * Returns only the post's parts and does not add team_id; a null post throws
	 * NullPointerException, so setPost must be called first.
	 */
	@Override
	public ArrayList<PartialHttpContent> getPartialContents() {
		return post.getPartialContents();
	}
}
