/*
 * Books sold quantities off the per-location stock, converting a sale line's packing unit into its
 * base unit through PackingunitRepository before a single SQL update.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Productorderitem;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Stock per location, kept in base units; a unit without a stock row at the location has no stock kept. */
@Singleton
public class LocationStockRepository {

    private final DatabaseHelper databaseHelper;
    private final PackingunitRepository packingunitRepository;

    @Inject
    public LocationStockRepository(DatabaseHelper databaseHelper, PackingunitRepository packingunitRepository) {
        this.databaseHelper = databaseHelper;
        this.packingunitRepository = packingunitRepository;
    }

    /**
     * Takes the sold line off the stock of its base unit (the packing unit's baseunit_id, else the packing
     * unit itself): quantity x baseunitamount (1 when unset). A canceled line and its canceling line leave
     * the stock as it is, so neither is booked.
     */
    public void reduceStockWithBaseunitConversion(Productorderitem item, Long locationId) {
        // Lines without location or packing unit are skipped as well, since there is no stock row
        // to address.
        if (locationId == null || item.getPackingunit_id() == null || item.is_canceled() || item.isIs_cancelingitem()) {
            return;
        }
        Packingunit packingunit = packingunitRepository.getPackingunitById(item.getPackingunit_id());
        if (packingunit == null) return;
        // Example: a line of 2 whose packing unit has baseunit_id 7 and baseunitamount 6 lowers
        // the stock of unit 7 by 12; a negative quantity raises it.
        long baseunitId = packingunit.getBaseunit_id() != null ? packingunit.getBaseunit_id() : packingunit.getId();
        double factor = packingunit.getBaseunitamount() != null ? packingunit.getBaseunitamount() : 1d;
        // The update is a relative change in the database, so successive sales add up; when no
        // matching row exists it changes nothing.
        databaseHelper.getWritableDatabase().execSQL(
                "UPDATE locationstock SET stock = stock - ? WHERE location_id = ? AND packingunit_id = ?",
                new Object[]{item.getQuantity() * factor, locationId, baseunitId});
    }
}
