// Stand-in for the UT analytics SDK used with Baichuan: tracking does nothing, no network.
package com.ut.mini.internal;

import java.util.Map;

/**
 * Stand-in for the UT analytics debug switch. Tracking does nothing.
 */
public class UTTeamWork {

    private static final UTTeamWork instance = new UTTeamWork();

    public static UTTeamWork getInstance() {
        return instance;
    }

    /**
     * Does nothing here, unlike the SDK, which turns on real-time debugging.
     */
    public void turnOnRealTimeDebug(Map<String, String> params) {
    }
}
