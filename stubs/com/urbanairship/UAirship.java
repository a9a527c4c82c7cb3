/*
 * Stand-in for the Urban Airship SDK's UAirship: the push service is not rebuilt. takeOff keeps the
 * application it is given and marks the shared instance as flying; nothing is sent anywhere.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {

    private static final UAirship sShared = new UAirship();

    private volatile boolean mFlying = false;
    private volatile Context mApplicationContext;

    private UAirship() {
    }

    public static UAirship shared() {
        return sShared;
    }

    public static synchronized void takeOff(Application application) {
        sShared.mApplicationContext = application.getApplicationContext();
        sShared.mFlying = true;
    }

    public boolean isFlying() {
        return mFlying;
    }
}
