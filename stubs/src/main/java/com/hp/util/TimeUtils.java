// Stand-in for the SDN controller SDK's TimeUtils: called members only.
package com.hp.util;

/** The clock of the controller. */
public final class TimeUtils {

    private static final TimeUtils INSTANCE = new TimeUtils();

    private TimeUtils() {
    }

    public static TimeUtils getInstance() {
        return INSTANCE;
    }
}
