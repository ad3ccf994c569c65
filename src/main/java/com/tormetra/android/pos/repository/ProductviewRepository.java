/*
 * Reads product view items from the productviewgroupitem table. Every public lookup delegates to
 * one private query helper and differs only in the selection it builds: by id, by packing unit
 * with or without the visibility filter, or the whole table. Results are always ordered by id, so
 * a single-item lookup returns the matching row with the lowest id, and no match gives null.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Productviewgroupitem;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The items of the product view (the product buttons); includeHidden also returns items not shown (visible = 0). */
@Singleton
public class ProductviewRepository {

    /**
     * Read by position in query: index 0 is id, 1 is label and 2 is packingunit_id, so reordering
     * this array means changing the cursor reads there too.
     */
    private static final String[] COLUMNS = {"id", "label", "packingunit_id"};
    private static final String VISIBLE = "visible = 1";

    private final DatabaseHelper databaseHelper;

    @Inject
    public ProductviewRepository(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public Productviewgroupitem getProductviewgroupitemById(Long id) {
        if (id == null) return null;
        List<Productviewgroupitem> items = query("id = ?", String.valueOf(id));
        return items.isEmpty() ? null : items.get(0);
    }

    public Productviewgroupitem getProductviewgroupitemByPackingunitId(Long packingunitId, boolean includeHidden) {
        if (packingunitId == null) return null;
        // For packingunitId 5 and includeHidden false, this runs "packingunit_id = ? AND visible =
        // 1" with the argument "5".
        List<Productviewgroupitem> items = query(includeHidden ? "packingunit_id = ?" : "packingunit_id = ? AND " + VISIBLE,
                String.valueOf(packingunitId));
        return items.isEmpty() ? null : items.get(0);
    }

    public List<Productviewgroupitem> getProductsFromProductView(boolean includeHidden) {
        // A null selection has no WHERE clause, so every row comes back.
        return query(includeHidden ? null : VISIBLE);
    }

    /** Whether a visible item of the product view sells this packing unit. */
    public boolean isInProductview(Long packingunitId) {
        return getProductviewgroupitemByPackingunitId(packingunitId, false) != null;
    }

    private List<Productviewgroupitem> query(String selection, String... args) {
        List<Productviewgroupitem> items = new ArrayList<>();
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("productviewgroupitem", COLUMNS, selection,
                args.length == 0 ? null : args, null, null, "id")) {
            while (cursor.moveToNext()) {
                Productviewgroupitem item = new Productviewgroupitem();
                item.setId(cursor.getLong(0));
                item.setLabel(cursor.getString(1));
                item.setPackingunit_id(cursor.isNull(2) ? null : cursor.getLong(2));
                items.add(item);
            }
        }
        return items;
    }
}
