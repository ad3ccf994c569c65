/*
 * Builds a log suffix naming the current thread and its id, such as " [thread worker (42)]", with
 * a leading space.
 */
package com.tormetra.android.pos;

public final class LogUtils {

    private LogUtils() {
    }

    public static String getCurrentThreadName() {
        Thread thread = Thread.currentThread();
        return " [thread " + thread.getName() + " (" + thread.getId() + ")]";
    }
}
