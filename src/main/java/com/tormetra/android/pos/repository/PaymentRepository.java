/*
 * Looks up a payment type by id in the local paymenttype table, filling only its id and
 * description; an unknown id gives null.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Paymenttype;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PaymentRepository {

    private final DatabaseHelper databaseHelper;

    @Inject
    public PaymentRepository(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public Paymenttype getPaymenttypeById(long id) {
        // The id is a primitive, so unlike the lookups taking a Long there is no null check before
        // the query.
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("paymenttype", new String[]{"id", "description"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            Paymenttype paymenttype = new Paymenttype();
            paymenttype.setId(cursor.getLong(0));
            paymenttype.setDescription(cursor.getString(1));
            return paymenttype;
        }
    }
}
