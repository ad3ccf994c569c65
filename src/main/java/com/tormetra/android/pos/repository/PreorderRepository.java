/*
 * Reads and updates the delivered flag of preorder items in the local preorderitem table.
 */
package com.tormetra.android.pos.repository;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Preorderitem;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreorderRepository {

    private final DatabaseHelper databaseHelper;

    @Inject
    public PreorderRepository(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public Preorderitem getPreorderitemById(Long id) {
        // A null id or an id without row gives null.
        if (id == null) return null;
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("preorderitem", new String[]{"id", "delivered"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            Preorderitem preorderitem = new Preorderitem();
            preorderitem.setId(cursor.getLong(0));
            // The flag is stored as an integer and only 1 reads as delivered.
            preorderitem.setDelivered(cursor.getInt(1) == 1);
            return preorderitem;
        }
    }

    public void updatePreorderitem(Preorderitem preorderitem) {
        ContentValues values = new ContentValues();
        // Only the delivered column is written, as 1 or 0 to match how getPreorderitemById reads
        // it.
        values.put("delivered", preorderitem.isDelivered() ? 1 : 0);
        // An id without row updates nothing and raises no error.
        databaseHelper.getWritableDatabase().update("preorderitem", values, "id = ?",
                new String[]{String.valueOf(preorderitem.getId())});
    }
}
