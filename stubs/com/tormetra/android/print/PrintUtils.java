package com.tormetra.android.print;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Stand-in for the print module's access to the customer LCD of a Sunmi device. The text the LCD
 * would show goes to the log.
 */
public final class PrintUtils {

    private PrintUtils() {
    }

    public static boolean isSunmiDevice() {
        return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void displayLCDText(Context context, String label, String value) {
        Log.i("PrintUtils", "LCD: " + label + value);
    }
}
