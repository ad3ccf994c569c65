/*
 * Creates number formatters for euro amounts and weights, all using Locale.GERMANY symbols.
 */
package com.tormetra.android.pos.util;

import android.content.res.Configuration;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/** Formatters for amounts and weights; the app shows German numbers (each call returns a new, unshared formatter). */
public final class WiposUtils {

    private WiposUtils() {
    }

    /** Euro amounts as "12,50 €". The till sells in euros, so the device configuration does not change the format. */
    public static NumberFormat getCurrencyFormatter(Configuration configuration) {
        return NumberFormat.getCurrencyInstance(Locale.GERMANY);
    }

    /** Weights with three decimals: "1,235". */
    public static NumberFormat getWeightFormatter() {
        // Always shows three decimals, with a dot grouping thousands: 1234.5 gives "1.234,500".
        return new DecimalFormat("#,##0.000", DecimalFormatSymbols.getInstance(Locale.GERMANY));
    }

    /** Weights in kilograms: "1,235 kg". */
    public static NumberFormat getWeightFormatteKG() {
        // Uses the same pattern as getWeightFormatter with the unit quoted as literal text, so
        // 1234.5 gives "1.234,500 kg".
        return new DecimalFormat("#,##0.000' kg'", DecimalFormatSymbols.getInstance(Locale.GERMANY));
    }
}
