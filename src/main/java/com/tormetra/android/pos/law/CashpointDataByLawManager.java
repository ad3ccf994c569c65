/*
 * Writes a text record of an order into the cashpointdatabylaw table. The record holds a header
 * with receipt number, cash desk and delivery date, then one line per order item with canceled or
 * canceling marks, the total, and one line per payment. A single instance is kept per Application
 * and owns its DatabaseHelper.
 */
package com.tormetra.android.pos.law;

import android.app.Application;
import android.content.ContentValues;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.android.pos.repository.ProductorderRepository;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.ProductorderPaymenttype;
import com.tormetra.base.pojo.Productorderitem;

import java.util.Locale;

/**
 * Keeps the data the law asks of a sale that has no finished TSE transaction (table
 * cashpointdatabylaw): its lines and payments as text.
 */
public class CashpointDataByLawManager {

    private static CashpointDataByLawManager instance;

    private final Application application;
    private final DatabaseHelper databaseHelper;

    private CashpointDataByLawManager(Application application) {
        this.application = application;
        this.databaseHelper = new DatabaseHelper(application);
    }

    public static synchronized CashpointDataByLawManager getInstance(Application application) {
        // A call with a different Application replaces the shared instance, so its database helper
        // is bound to that Application.
        if (instance == null || instance.application != application) {
            instance = new CashpointDataByLawManager(application);
        }
        return instance;
    }

    public void save(Productorder productorder) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
        StringBuilder data = new StringBuilder(String.format(Locale.ROOT, "Beleg %d Kasse %d %d\n",
                productorder.getReceiptnumber(), productorder.getCashdesk_id(), productorder.getDeliverydate()));
        for (Productorderitem item : productorder.getOrderItems()) {
            // A canceled item is marked as canceled even when it is also a canceling item, since
            // the first test wins.
            data.append(String.format(Locale.ROOT, "%s x %s à %.2f = %s%s\n", item.getQuantity(), item.getProductname(),
                    item.getUnitprice(), ProductorderRepository.getPositionSum(item),
                    item.is_canceled() ? " storniert" : item.isIs_cancelingitem() ? " Storno" : ""));
        }
        data.append(String.format(Locale.ROOT, "Summe %.2f\n", productorder.getTotal()));
        for (ProductorderPaymenttype payment : productorder.getProductorderpayments()) {
            data.append(String.format(Locale.ROOT, "Zahlungsart %d: %.2f\n", payment.getPaymenttype_id(), payment.getGiven()));
        }
        ContentValues values = new ContentValues();
        values.put("productorder_id", productorder.getId());
        values.put("receiptnumber", productorder.getReceiptnumber());
        values.put("data", data.toString());
        // insertOrThrow raises an SQLException when the row cannot be written, so a failed save
        // reaches the caller.
        databaseHelper.getWritableDatabase().insertOrThrow("cashpointdatabylaw", null, values);
    }
}
