/*
 * Reads device settings from the app's default SharedPreferences and writes back only the current
 * cashbook id. Boolean flags default to false when unset, and numeric ids go through getLong, so a
 * missing key is told apart from a stored 0.
 */
package com.tormetra.android.pos.repository;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The device's own settings, kept in the app's default SharedPreferences; an unset id gives null. */
@Singleton
public class WicashPreferencesRepository {

    /**
     * Shared by the getter and the setter so that both use the same key.
     */
    private static final String CASHBOOK_ID = "cashbook_id";

    private final SharedPreferences preferences;

    @Inject
    public WicashPreferencesRepository(Application application) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    private Long getLong(String key) {
        // Checking contains first matters: without a stored key, booth_id gives null, while a
        // stored 0 gives 0L.
        return preferences.contains(key) ? preferences.getLong(key, 0L) : null;
    }

    public boolean isTSEUsed() {
        return preferences.getBoolean("tse_used", false);
    }

    public boolean isShowCancelPaymentButtonActive() {
        return preferences.getBoolean("show_cancel_payment_button", false);
    }

    public boolean isPractisemode() {
        return preferences.getBoolean("practisemode", false);
    }

    public Long getCashdesknumber() {
        return getLong("cashdesknumber");
    }

    public Long getLocationId() {
        return getLong("location_id");
    }

    /** The type id of the configured payment service provider, as text. */
    public String getPaymentServiceProvider() {
        return preferences.getString("paymentserviceprovider", null);
    }

    public Long getBoothId() {
        return getLong("booth_id");
    }

    public Long getCurrentCashbookId() {
        return getLong(CASHBOOK_ID);
    }

    public void setCurrentCashbookId(long cashbookId) {
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediate getCurrentCashbookId call already sees the new id.
        preferences.edit().putLong(CASHBOOK_ID, cashbookId).apply();
    }
}
