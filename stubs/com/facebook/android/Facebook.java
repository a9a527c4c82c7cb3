/*
 * Stand-in for the Facebook Android SDK's Facebook class: the sign-in service is not rebuilt.
 * The identity comes from the system property dalnomex.facebook.user, of the form
 * "<id>;<first name>;<last name>;<email>". authorize completes through the listener with the
 * access token "fb." + that value (onCancel when the property is not set, onFacebookError when it
 * is malformed), and request("me") answers the Graph API's JSON for the identity in the token.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

    private static final String TOKEN = "access_token";
    private static final String USER_PROPERTY = "dalnomex.facebook.user";
    private static final String TOKEN_PREFIX = "fb.";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private volatile String mAccessToken;

    public Facebook(String appId) {
        mAppId = appId;
    }

    /**
     * Signs in as the identity the system property names. The listener is called afterwards on
     * the main thread, as a sign-in dialog would.
     */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        final String user = System.getProperty(USER_PROPERTY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (user == null || user.length() == 0) {
                    listener.onCancel();
                } else if (parseIdentity(user) == null) {
                    listener.onFacebookError(new FacebookError("Malformed " + USER_PROPERTY + " for app " + mAppId
                            + ": expected <id>;<first name>;<last name>;<email>"));
                } else {
                    mAccessToken = TOKEN_PREFIX + user;
                    Bundle values = new Bundle();
                    values.putString(TOKEN, mAccessToken);
                    listener.onComplete(values);
                }
            }
        });
    }

    /**
     * Hands on the result of the sign-in activity that authorize starts. This stand-in signs in
     * without starting an activity, so no result is ever pending and there is nothing to do.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /** Answers a Graph API path; only "me" (the signed-in identity) is known. */
    public String request(String graphPath) throws MalformedURLException, IOException {
        try {
            String token = mAccessToken;
            String[] identity = token != null && token.startsWith(TOKEN_PREFIX)
                    ? parseIdentity(token.substring(TOKEN_PREFIX.length())) : null;
            if (identity == null) {
                return error("An active access token must be used to query information about the current user.");
            }
            if (!"me".equals(graphPath)) {
                return error("Unsupported get request: " + graphPath);
            }
            JSONObject me = new JSONObject();
            me.put("id", identity[0]);
            me.put("first_name", identity[1]);
            me.put("last_name", identity[2]);
            me.put("name", (identity[1] + " " + identity[2]).trim());
            me.put("email", identity[3]);
            return me.toString();
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
    }

    private static String error(String message) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("message", message);
        error.put("type", "OAuthException");
        return new JSONObject().put("error", error).toString();
    }

    /** Splits "<id>;<first>;<last>;<email>"; null unless there are four parts and an id. */
    private static String[] parseIdentity(String value) {
        String[] parts = value.split(";", -1);
        return parts.length == 4 && parts[0].length() > 0 ? parts : null;
    }
}
