/*
 * Looks up the name of this device's booth in the booth table, using the booth_id preference.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.dao.DatabaseHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BoothRepository {

    private final DatabaseHelper databaseHelper;
    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public BoothRepository(DatabaseHelper databaseHelper, WicashPreferencesRepository preferencesRepository) {
        this.databaseHelper = databaseHelper;
        this.preferencesRepository = preferencesRepository;
    }

    /** The name of this device's booth (preference booth_id), null when there is none. */
    public String getBoothName() {
        Long boothId = preferencesRepository.getBoothId();
        if (boothId == null) return null;
        // The id is bound as an argument, and try-with-resources closes the cursor on every path,
        // including the return.
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("booth", new String[]{"name"}, "id = ?",
                new String[]{String.valueOf(boothId)}, null, null, null)) {
            // No matching row gives null, the same as having no booth.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
