/*
 * Reads the configuration of this device's booth, found through the booth_id preference: whether
 * non-cash payment is allowed and which payment types it offers. Each query closes its cursor
 * through try-with-resources.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Paymenttype;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The configuration of this device's booth (preference booth_id); without a booth nothing is allowed. */
@Singleton
public class BoothconfigRepository {

    private final DatabaseHelper databaseHelper;
    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public BoothconfigRepository(DatabaseHelper databaseHelper, WicashPreferencesRepository preferencesRepository) {
        this.databaseHelper = databaseHelper;
        this.preferencesRepository = preferencesRepository;
    }

    public boolean isNonCashPaymenAllowed() {
        Long boothId = preferencesRepository.getBoothId();
        if (boothId == null) return false;
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("boothconfig", new String[]{"noncashpaymentallowed"},
                "booth_id = ?", new String[]{String.valueOf(boothId)}, null, null, null)) {
            // True only when a row exists and the first row's flag is exactly 1; any other value,
            // or no row, gives false.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    /** The payment types the booth offers, by id. */
    public List<Paymenttype> getActivePaymenttypes() {
        // Never null: an empty list is returned when there is no booth or no configured type.
        List<Paymenttype> paymenttypes = new ArrayList<>();
        Long boothId = preferencesRepository.getBoothId();
        if (boothId == null) return paymenttypes;
        // ORDER BY p.id keeps the list order stable; a payment type linked to the booth twice
        // would appear twice.
        try (Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT p.id, p.description FROM paymenttype p"
                + " JOIN boothconfig_paymenttype b ON b.paymenttype_id = p.id WHERE b.booth_id = ? ORDER BY p.id",
                new String[]{String.valueOf(boothId)})) {
            while (cursor.moveToNext()) {
                Paymenttype paymenttype = new Paymenttype();
                // Only id and description are filled from the query; the other Paymenttype fields
                // are left unset.
                paymenttype.setId(cursor.getLong(0));
                paymenttype.setDescription(cursor.getString(1));
                paymenttypes.add(paymenttype);
            }
        }
        return paymenttypes;
    }
}
