/*
 * Reads packing units and products by id from the local database; packing units are mapped through
 * one column list and one mapper, whose base unit fields LocationStockRepository uses for stock
 * conversion.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Product;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PackingunitRepository {

    /**
     * The order of these columns fixes the indices that map reads, so a column added or moved here
     * must be matched there.
     */
    private static final String[] COLUMNS = {"id", "name", "product_id", "businesscasetype_id", "price", "baseunit_id",
            "baseunitamount"};

    private final DatabaseHelper databaseHelper;

    @Inject
    public PackingunitRepository(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Returns null when no row has the id.
     */
    public Packingunit getPackingunitById(long id) {
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("packingunit", COLUMNS, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? map(cursor) : null;
        }
    }

    /**
     * Only id and name of the product are filled; a null id returns null without a query.
     */
    public Product getProductById(Long id) {
        if (id == null) return null;
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("product", new String[]{"id", "name"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            Product product = new Product();
            product.setId(cursor.getLong(0));
            product.setName(cursor.getString(1));
            return product;
        }
    }

    private static Packingunit map(Cursor cursor) {
        Packingunit packingunit = new Packingunit();
        packingunit.setId(cursor.getLong(0));
        packingunit.setName(cursor.getString(1));
        // Nullable columns are checked with isNull so a missing product, price, base unit or base
        // amount stays null instead of 0.
        packingunit.setProduct_id(cursor.isNull(2) ? null : cursor.getLong(2));
        packingunit.setBusinesscasetype_id(cursor.getLong(3));
        packingunit.setPrice(cursor.isNull(4) ? null : cursor.getDouble(4));
        packingunit.setBaseunit_id(cursor.isNull(5) ? null : cursor.getLong(5));
        packingunit.setBaseunitamount(cursor.isNull(6) ? null : cursor.getDouble(6));
        return packingunit;
    }
}
