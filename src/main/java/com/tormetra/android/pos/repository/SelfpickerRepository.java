/*
 * Stores and reads selfpicker containers in the selfpicker table, and one private query helper
 * ordered by id maps rows to objects. A container's state is carried by two columns, active and
 * deliverytimestamp. finishSelfpicker sets both, while handleSelfPickerState toggles only active.
 * The current-container lookup requires active = 1 and no delivery time, so a finished container
 * stays out of it even if it is made active again.
 */
package com.tormetra.android.pos.repository;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Selfpicker;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Selfpickers are the containers a customer fills himself, grouped by group_id. A container in use is
 * active; selling it sets its deliverytimestamp and makes it inactive.
 */
@Singleton
public class SelfpickerRepository {

    private static final String TABLE = "selfpicker";
    /**
     * Positions here match the cursor indexes read in query.
     */
    private static final String[] COLUMNS = {"id", "group_id", "boxnumber", "tare", "active", "deliverytimestamp"};

    private final DatabaseHelper databaseHelper;

    @Inject
    public SelfpickerRepository(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public Selfpicker getSelfpickerById(Long id) {
        if (id == null) return null;
        List<Selfpicker> selfpickers = query("id = ?", String.valueOf(id));
        return selfpickers.isEmpty() ? null : selfpickers.get(0);
    }

    /** Marks the selfpicker as sold: delivered at deliverytimestamp and no longer active. */
    public void finishSelfpicker(long deliverytimestamp, Long id) {
        if (id == null) return;
        ContentValues values = new ContentValues();
        values.put("deliverytimestamp", deliverytimestamp);
        values.put("active", 0);
        // Updates by id only; an id with no row changes nothing, and no error is raised.
        databaseHelper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    /** The group's selfpickers still in use: active and not delivered. */
    public List<Selfpicker> getCurrentSelfpickerByGroupId(Long groupId) {
        // A null group yields a new empty list rather than null, so callers can iterate directly.
        if (groupId == null) return new ArrayList<>();
        return query("group_id = ? AND active = 1 AND deliverytimestamp IS NULL", String.valueOf(groupId));
    }

    public void handleSelfPickerState(Long id, boolean active) {
        if (id == null) return;
        ContentValues values = new ContentValues();
        values.put("active", active ? 1 : 0);
        databaseHelper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteActiveSelfpickerByGroupId(List<Long> groupIds) {
        for (Long groupId : groupIds) {
            if (groupId != null) {
                // Removes only the active rows of each group, whatever their deliverytimestamp,
                // and keeps inactive rows such as finished containers. Null ids in the list are
                // skipped, and each group is deleted by its own statement.
                databaseHelper.getWritableDatabase().delete(TABLE, "group_id = ? AND active = 1",
                        new String[]{String.valueOf(groupId)});
            }
        }
    }

    private List<Selfpicker> query(String selection, String... args) {
        List<Selfpicker> selfpickers = new ArrayList<>();
        try (Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                Selfpicker selfpicker = new Selfpicker();
                selfpicker.setId(cursor.getLong(0));
                selfpicker.setGroup_id(cursor.isNull(1) ? null : cursor.getLong(1));
                selfpicker.setBoxnumber(cursor.getString(2));
                selfpicker.setTare(cursor.getDouble(3));
                // Any stored value other than 1 reads as inactive.
                selfpicker.setActive(cursor.getInt(4) == 1);
                // A NULL column stays a null Long here, so an undelivered container keeps a null
                // deliverytimestamp, matching the IS NULL filter of getCurrentSelfpickerByGroupId.
                selfpicker.setDeliverytimestamp(cursor.isNull(5) ? null : cursor.getLong(5));
                selfpickers.add(selfpicker);
            }
        }
        return selfpickers;
    }
}
