/*
 * Builds a German-formatted percent formatter for stored percent numbers.
 */
package com.tormetra.android.pos.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class WiposAppUtils {

    private WiposAppUtils() {
    }

    /** Shows a percent number as it is stored: 10 -> "10 %", 12.5 -> "12,5 %". */
    public static NumberFormat getPercentageFormatter() {
        // Quoting the percent sign makes it literal text, so DecimalFormat does not multiply the
        // value by 100.
        return new DecimalFormat("#,##0.## '%'", DecimalFormatSymbols.getInstance(Locale.GERMANY));
    }
}
