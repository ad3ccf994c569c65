/*
 * Resolves a booth id to its principal from the local principal table, filling only id and booth
 * id; PaymentServiceProviderRepository uses it to find the booth's payment provider.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Principal;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PrincipalRepository {

    private final DatabaseHelper databaseHelper;

    @Inject
    public PrincipalRepository(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /** The principal (the operating company) that the booth belongs to, null when there is none. */
    public Principal getPrincipalByBoothId(Long boothId) {
        if (boothId == null) return null;
        // Ordering by id with limit 1 picks the lowest-id principal when several share a booth.
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("principal", new String[]{"id", "booth_id"},
                "booth_id = ?", new String[]{String.valueOf(boothId)}, null, null, "id", "1")) {
            if (!cursor.moveToFirst()) return null;
            Principal principal = new Principal();
            principal.setId(cursor.getLong(0));
            principal.setBooth_id(cursor.getLong(1));
            return principal;
        }
    }
}
