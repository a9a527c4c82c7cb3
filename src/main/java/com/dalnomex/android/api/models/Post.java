/*
 * Extends PostBase with a media object mapped by @Key; both constructors simply hand on to
 * PostBase.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class Post extends PostBase {	

	@Key
	private Media media;	
			
	public Post() {
		super();
	}
	
	public Post(int postId) {
		super(postId);
	}
	
	public Media getMedia() {
		return media;
	}
	public void setMedia(Media media) {
		this.media = media;
	}	
}
