/*
 * Stand-in for the Facebook Android SDK's DialogError: the error a sign-in listener's onError
 * receives when the sign-in dialog itself fails.
 */
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
