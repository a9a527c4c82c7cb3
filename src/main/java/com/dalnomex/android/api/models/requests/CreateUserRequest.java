/*
 * Body for creating a user: the user data plus client credentials read from LkEnv.get() when the
 * instance is built, and an empty redirect_uri. As JSON these go under their field names. As
 * multipart, getPartialContents appends the three values as text/plain parts after the user's
 * parts.
 */
package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.LkEnv;
import com.dalnomex.android.api.PartialHttpContent;
import com.dalnomex.android.api.models.MultiPartContents;
import com.dalnomex.android.api.models.UserBase;

import java.util.ArrayList;

public class CreateUserRequest implements MultiPartContents.MultiPartBase {
	@Key
	private UserBase user;
	
	/**
	 * Set when the object is created, so later changes in LkEnv do not reach a request that
	 * already exists.
	 */
	@Key
	private String client_id = LkEnv.get().CLIENT_ID;
	@Key
	private String client_secret = LkEnv.get().CLIENT_SECRET;
	@Key
	private String redirect_uri = "";
	
	public CreateUserRequest() {

	}

	@Override
	public ArrayList<PartialHttpContent> getPartialContents() {
		ArrayList<PartialHttpContent> contents = new ArrayList<PartialHttpContent>();
		// The user's parts come first; a null user throws NullPointerException before any
		// credential part is added.
		contents.addAll(user.getPartialContents());
		contents.add(new PartialHttpContent("text/plain", "client_id", null, null, client_id));
		contents.add(new PartialHttpContent("text/plain", "client_secret", null, null, client_secret));
		contents.add(new PartialHttpContent("text/plain", "redirect_uri", null, null, redirect_uri));
		
		return contents;
	}
		
	public CreateUserRequest(UserBase newUser) {
		this();
		this.user = newUser;
	}
	
	public UserBase getUser() {
		return user;
	}

	public void setUser(UserBase user) {
		this.user = user;
	}
}
