/*
 * Stand-in for the Urban Airship SDK's PushManager: the push service is not rebuilt, so no push
 * id (APID) is ever assigned (getAPID stays null, which makes the app fall back to polling); it
 * keeps the enabled flag and the alias it is given.
 */
package com.urbanairship.push;

public class PushManager {

    private static final PushManager sShared = new PushManager();

    private volatile boolean mPushEnabled = false;
    private volatile String mAlias;

    private PushManager() {
    }

    public static PushManager shared() {
        return sShared;
    }

    public static void enablePush() {
        sShared.mPushEnabled = true;
    }

    /** The id a push registration assigns; no registration is made here, so there is none. */
    public String getAPID() {
        return null;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }
}
