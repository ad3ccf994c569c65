package com.tormetra.android.print;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the print module's access to the customer LCD of a Sunmi device. It keeps the text
 * the LCD would show.
 */
public final class PrintUtils {

    private static volatile String lcdText;

    private PrintUtils() {
    }

    public static boolean isSunmiDevice() {
        return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void displayLCDText(Context context, String label, String value) {
        lcdText = label + value;
    }

    public static String getLCDText() {
        return lcdText;
    }
}
