/*
 * Gives the current wall-clock time as epoch milliseconds. The value follows the device clock, so
 * it jumps when the clock is set.
 */
package com.tormetra.android.common.util;

public final class DatetimeUtils {

    private DatetimeUtils() {
    }

    /** Milliseconds since the epoch, which is counted in UTC whatever the device's time zone. */
    public static long currentTimeMillisUTC() {
        return System.currentTimeMillis();
    }
}
