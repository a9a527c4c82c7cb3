/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent: the analytics service is not rebuilt, so
 * these calls only keep what they are given (the open session count and the user's age and
 * gender) and send nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private static int sOpenSessions = 0;
    private static String sApiKey;
    private static int sAge;
    private static byte sGender = -1;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        sOpenSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
    }

    public static synchronized void setAge(int age) {
        sAge = age;
    }

    public static synchronized void setGender(byte gender) {
        sGender = gender;
    }
}
