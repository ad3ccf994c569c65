/*
 * Reads single settings from the key/value table and converts the text to the type each getter
 * needs, falling back to a default or to null when unset. Every call queries the database again
 * and nothing is cached, so a changed setting is seen on the next call.
 */
package com.tormetra.android.pos.dao;

import android.database.Cursor;

import com.tormetra.android.pos.model.NonCashDiscountMode;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Reads the settings table (key, value); an unset key gives null, or the Java default for a primitive. */
@Singleton
public class SettingsDao {

    private final DatabaseHelper databaseHelper;

    @Inject
    public SettingsDao(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public String getValue(String key) {
        // The key is the primary key, so at most one row matches. Try-with-resources closes the
        // cursor on every path.
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("settings", new String[]{"value"},
                "key = ?", new String[]{key}, null, null, null)) {
            // A row whose value is NULL also gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private Long getLong(String key) {
        String value = getValue(key);
        // Surrounding whitespace is trimmed: " 5 " gives 5. "5.0" throws NumberFormatException to
        // the caller.
        return value == null ? null : Long.valueOf(value.trim());
    }

    private Double getDouble(String key) {
        String value = getValue(key);
        // "0.05" gives 0.05, and text that is not a number throws NumberFormatException.
        return value == null ? null : Double.valueOf(value.trim());
    }

    public boolean hideFlushBasketBtn() {
        // Only "true", in any case, gives true. An unset key or any other text gives false.
        return Boolean.parseBoolean(getValue("hideflushbasketbtn"));
    }

    public long actionOnRefundNonCashPaymentFailed() {
        Long value = getLong("actiononrefundnoncashpaymentfailed");
        return value == null ? 0L : value;
    }

    public int getShowQrCodeMode() {
        Long value = getLong("showqrcodemode");
        // The stored long is narrowed to int with intValue.
        return value == null ? 0 : value.intValue();
    }

    public Double getBasketWarningSum() {
        return getDouble("basketwarningsum");
    }

    public NonCashDiscountMode getNonCashDiscountMode() {
        String value = getValue("noncashdiscountmode");
        // The trimmed text must match a constant name exactly, or valueOf throws
        // IllegalArgumentException.
        return value == null ? null : NonCashDiscountMode.valueOf(value.trim());
    }

    public Double getNonCashDiscountPercentage() {
        return getDouble("noncashdiscountpercentage");
    }

    public Long getMultipurposeVoucherPackingunit() {
        return getLong("multipurposevoucherpackingunit");
    }

    public Integer getVouchercodeHandling() {
        Long value = getLong("vouchercodehandling");
        return value == null ? null : value.intValue();
    }

    /** The step cash totals are rounded down to, e.g. 0.05. */
    public Double getCashRounding() {
        return getDouble("cashrounding");
    }

    /** Base URL of the online receipt. */
    public String getOnlineReceiptUrl() {
        return getValue("onlinereceipturl");
    }
}
