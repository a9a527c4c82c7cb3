/*
 * Body of a token request whose grant_type is chosen by the constructor. The two-argument form
 * sets username and password with grant type password. The assertion forms set the assertion type,
 * the assertion value and the redirect URI, with or without a secret. In every form the client id
 * and secret come from LkEnv when the object is built.
 */
package com.dalnomex.android.api.models.requests;

import com.google.api.client.util.Key;
import com.dalnomex.android.LkEnv;

public class LKAccessTokenRequest {		
	/**
	 * Values meant for setProvider; the class never sets provider by itself.
	 */
	public static final String PROVIDER_FACEBOOK = "facebook";
	public static final String PROVIDER_TWITTER = "twitter";

	@Key
	private String client_id = LkEnv.get().CLIENT_ID;
	@Key	
	private String client_secret = LkEnv.get().CLIENT_SECRET;
	@Key
	private String username;
	@Key
	private String password;
	@Key	
	private String provider;
	@Key
	private String grant_type;	
	@Key
	private String assertion_type;	
	@Key
	private String assertion;
	@Key
	private String assertion_secret;	
	@Key
	private String redirect_uri;
	
	/**
	 * With this form grant_type stays null, and no setter for it exists here, so callers rely on
	 * one of the other constructors.
	 */
	public LKAccessTokenRequest() {		
	}
	
	public LKAccessTokenRequest(String username, String password) {
		this();
		this.username = username;
		this.password = password;
		grant_type = "password";
	}
	public LKAccessTokenRequest(String assertionType, String assertion, String redirectUri) {
		this();
		this.assertion = assertion;
		assertion_type = assertionType;
		redirect_uri = redirectUri;
		grant_type = "assertion";
	}
	/**
	 * Same as the three-argument form, but it also fills assertion_secret for assertions that need
	 * a secret alongside the value.
	 */
	public LKAccessTokenRequest(String assertionType, String assertion, String assertionSecret, String redirectUri) {
		this();
		this.assertion = assertion;
		assertion_type = assertionType;
		assertion_secret = assertionSecret;
		redirect_uri = redirectUri;
		grant_type = "assertion";
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
}
