/*
 * A full user model that adds a cover object and a client-only stale flag to UserBase, and merges
 * the incoming cover before passing the rest to UserBase.merge.
 */
package com.dalnomex.android.api.models;

import com.google.api.client.util.Key;

public class User extends UserBase {

	// CONSTRUCTOR
	public User (){}
	
	public User(int id) {
		super(id);
	}

	@Key
	private Cover cover;

	public Cover getCover() {
		return cover;
	}

	public void setCover(Cover cover) {
		this.cover = cover;
	}
	
	// MERGE
	// --------------------------------------------------------------------------
	public void merge(User toMerge){
		if(toMerge != null) {
			// A null incoming cover keeps the current one.
			if(toMerge.getCover() != null) setCover(toMerge.getCover()); 
			super.merge(toMerge);
		}
	}
	
	// IS STALE
	// --------------------------------------------------------------------------
	private boolean mIsStale = false;
	public boolean isStale() {
		return mIsStale;
	}
	public void setStale(boolean isStale) {
		this.mIsStale = isStale;
	}
}
