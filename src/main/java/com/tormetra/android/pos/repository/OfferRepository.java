/*
 * Looks up single offers by id in the local offer table, filling only id and description.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Offer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OfferRepository {

    private final DatabaseHelper databaseHelper;

    @Inject
    public OfferRepository(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public Offer getOfferById(Long id) {
        // A null id returns null without touching the database; an id with no row also gives null.
        if (id == null) return null;
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("offer", new String[]{"id", "description"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            Offer offer = new Offer();
            offer.setId(cursor.getLong(0));
            offer.setDescription(cursor.getString(1));
            return offer;
        }
    }
}
