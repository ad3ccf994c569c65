/*
 * Reads and writes rows of the cashbook table and keeps the preferences' current cashbook id in
 * step with them. getCurrentCashbookFromPrefs resolves the id stored by
 * WicashPreferencesRepository to a row, and save writes a row and can make it current, so the two
 * methods share that stored id as state.
 */
package com.tormetra.android.pos.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Cashbook;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CashbookRepository {

    private final DatabaseHelper databaseHelper;
    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public CashbookRepository(DatabaseHelper databaseHelper, WicashPreferencesRepository preferencesRepository) {
        this.databaseHelper = databaseHelper;
        this.preferencesRepository = preferencesRepository;
    }

    /** The cashbook whose id the preferences hold (cashbook_id), null when unset or unknown. */
    public Cashbook getCurrentCashbookFromPrefs() {
        Long id = preferencesRepository.getCurrentCashbookId();
        if (id == null) return null;
        // Only id and startreceiptnumber are read; the returned Cashbook carries nothing else from
        // the row.
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("cashbook", new String[]{"id", "startreceiptnumber"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            Cashbook cashbook = new Cashbook();
            cashbook.setId(cursor.getLong(0));
            // A NULL start receipt number stays null instead of being read as 0.
            cashbook.setStartreceiptnumber(cursor.isNull(1) ? null : cursor.getLong(1));
            return cashbook;
        }
    }

    /**
     * Writes the cashbook.
     * insertIfMissing: a cashbook without a row is inserted (else only an existing row is updated).
     * keepStartreceiptnumber: a start receipt number already stored is not overwritten.
     * setAsCurrent: its id becomes the preferences' current cashbook.
     */
    public void save(Cashbook cashbook, boolean insertIfMissing, boolean keepStartreceiptnumber, boolean setAsCurrent) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("startreceiptnumber", cashbook.getStartreceiptnumber());
        String[] id = {String.valueOf(cashbook.getId())};
        // With keepStartreceiptnumber the extra IS NULL condition makes the update miss a row that
        // already has a number, so updated is 0 for such a row as well as for a missing one.
        int updated = db.update("cashbook", values, keepStartreceiptnumber ? "id = ? AND startreceiptnumber IS NULL" : "id = ?", id);
        if (updated == 0 && insertIfMissing) {
            values.put("id", cashbook.getId());
            // an existing row (whose start receipt number is kept) makes the insert a no-op
            db.insertWithOnConflict("cashbook", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        // The preference is set even when neither the update nor the insert changed a row.
        if (setAsCurrent) {
            preferencesRepository.setCurrentCashbookId(cashbook.getId());
        }
    }
}
