/*
 * Stand-in for the Facebook Android SDK's FacebookError: the error a sign-in listener's
 * onFacebookError receives.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
