/*
 * Stand-in for the Urban Airship SDK's UAirship: the push service is not rebuilt, so the shared
 * instance never flies and nothing is sent anywhere.
 */
package com.urbanairship;

public class UAirship {

    private static final UAirship sShared = new UAirship();

    private UAirship() {
    }

    public static UAirship shared() {
        return sShared;
    }

    public boolean isFlying() {
        return false;
    }
}
