/*
 * Thin wrapper over android.util.Log at error, info and warning levels. The throwable-only error
 * calls use this class's name as the tag and the throwable's text as the message. Every error
 * overload ends in the four-argument one, which alone applies the report marker.
 */
package com.tormetra.android.log;

import android.util.Log;

/**
 * The app's log. Entries go to android.util.Log; an error marked for the report carries the
 * REPORT marker, so a log collector can pick it up.
 */
public final class WiLog {

    /**
     * Fully qualified class name, used as the tag when the caller gives none.
     */
    private static final String LOGTAG = WiLog.class.getName();
    private static final String REPORT_MARKER = "REPORT: ";

    private WiLog() {
    }

    public static void e(Throwable throwable) {
        // String.valueOf turns a null throwable into the text null instead of throwing.
        e(LOGTAG, String.valueOf(throwable), throwable, false);
    }

    public static void e(Throwable throwable, boolean report) {
        e(LOGTAG, String.valueOf(throwable), throwable, report);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        e(tag, msg, throwable, false);
    }

    public static void e(String tag, String msg, Throwable throwable, boolean report) {
        // With report set, a message "x" is logged as "REPORT: x"; the throwable is passed on
        // unchanged.
        Log.e(tag, report ? REPORT_MARKER + msg : msg, throwable);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
