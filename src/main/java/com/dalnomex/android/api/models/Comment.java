/*
 * Models one comment as a JSON-mapped object: fields tagged @Key are filled by the Google HTTP
 * client's field mapping, while the three m-prefixed flags are local state that never travels with
 * it. Identity rests on the id, so equals and hashCode agree and fall back to object identity
 * while the id is null. Ordering rests instead on the creation time. The high-five, hidden and
 * needsModeration getters turn absent flags into false, and the annotation getter sorts its list
 * on each call.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.util.Collections;
import java.util.List;

public class Comment implements Comparable<Comment> {
	
	@Key
	private User author;	
	@Key
	private String body;
	@Key
	private DateTime created_at;
	@Key
	private Boolean high_fived_by_me;
	@Key
	private Integer id;
	@Key
	private Integer high_fives_count;
	@Key
	private Integer post_id;
	@Key
	private Boolean hidden;
	@Key
	private Boolean needs_moderation;

	private boolean mIsHighlighted = false;
	private boolean mIsBeingModerated = false;
	private boolean mIsModerated = false;
	
	@Key
	private List<PostBase.BodyAnnotation> body_annotations;
	@Key
	private List<PostBase.Mention> mentions;
	
	public Comment() {}
	
	public Comment(int commentId) {
		this.id = commentId;
	}
	
	@Override
	public String toString(){
		return this.author.getFullName() + ": " + this.body;
	}
	
	/**
	 * Orders by created_at in epoch milliseconds, oldest first: 1000 against 2000 gives -1. A null
	 * argument, or a missing time on either side, gives 0, so such comments tie with everything.
	 */
	@Override
	public int compareTo(Comment another) {
		int comp = 0;
		if (another != null) {
			if (another.getCreatedAt() != null && getCreatedAt() != null) {
				if (getCreatedAt().getValue() < another.getCreatedAt().getValue()) {
				    // current precedes argument in sort order
					comp = -1;
				} else if (getCreatedAt().getValue() > another.getCreatedAt().getValue()) {
				    // current after argument in sort order
					comp = 1;
				}
			}			
		}
		return comp;
	}
	
	/**
	 * Two comments are equal when the argument's id is non-null and matches this id; when the
	 * argument has no id, only the same object counts as equal.
	 */
	@Override
	public boolean equals(Object other) { 
		if (other instanceof Comment) {
			Integer otherId = ((Comment)other).getId();
			return otherId != null ? otherId.equals(this.id) : other == this;
		} else {
			return super.equals(other);
		}
	}

	@Override
	public int hashCode() {
		// Kept in step with equals: the id's hash when an id is set, otherwise the identity hash,
		// so assigning an id changes the hash of an existing comment.
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}
	
	public User getAuthor() {
		return author;
	}
	public void setAuthor(User author) {
		this.author = author;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public DateTime getCreatedAt() {
		return created_at;
	}
	public void setCreatedAt(DateTime created_at) {
		this.created_at = created_at;
	}
	public boolean getHighFivedByMe() {
		return high_fived_by_me != null && high_fived_by_me;
	}
	public void setHighFivedByMe(boolean high_fived_by_me) {
		this.high_fived_by_me = high_fived_by_me;
	}
	public Integer getHighFivesCount() {
		return high_fives_count;
	}
	public void setHighFivesCount(Integer high_fives_count) {
		this.high_fives_count = high_fives_count;
	}
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getPostId() {
		return post_id;
	}

	public void setPostId(Integer post_id) {
		this.post_id = post_id;
	}

	public Boolean isHidden(){
		return hidden == null ? false : hidden;
	}
	
	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHighlighted() { return mIsHighlighted; }
	public void setHighlighted(boolean isHighlighted) { this.mIsHighlighted = isHighlighted; }

	/**
	 * needsModeration maps a null flag to false, while getNeedsModeration returns the raw value so
	 * an absent flag stays distinct.
	 */
	public boolean needsModeration() { return needs_moderation != null && needs_moderation; }
	public Boolean getNeedsModeration() { return needs_moderation; }
	public void setNeedsModeration(Boolean needs_moderation) { this.needs_moderation = needs_moderation; }
	
	public List<PostBase.Mention> getMentions() {
		return mentions;
	}

	public void setMentions(List<PostBase.Mention> mentions) {
		this.mentions = mentions;
	}

	/**
	 * Sorts the stored list in place on every call, in BodyAnnotation's natural order, and returns
	 * that same list; a null list is returned as null.
	 */
	public List<PostBase.BodyAnnotation> getBodyAnnotations() {
		if (body_annotations != null) {
			Collections.sort(body_annotations);
		}
		return body_annotations;
	}

	public boolean isModerated() { return mIsModerated; }
	public void setIsModerated(boolean isModerated) { this.mIsModerated = isModerated; }

	public boolean isBeingModerated() { return mIsBeingModerated; }
	public void setIsBeingModerated(boolean isBeingModerated) { this.mIsBeingModerated = isBeingModerated; }
}
