/*
 * Bundles a card payment to take with a note and ordered receipt infos, which callers add one by
 * one through addInfo.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.ProductorderPaymenttype;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A card payment to take, posted to the screen: the payment, a note and named infos for the receipt.
 */
public class PSPCheckoutParams {

    private final ProductorderPaymenttype payment;
    private final String note;
    /**
     * Insertion order is kept; adding an existing key replaces its value but keeps its first
     * position.
     */
    private final Map<String, String> infos = new LinkedHashMap<>();

    public PSPCheckoutParams(Context context, Paymentserviceprovider paymentserviceprovider, ProductorderPaymenttype payment,
                             String reference, String note) {
        this.payment = payment;
        this.note = note;
    }

    public void addInfo(String key, String value) {
        infos.put(key, value);
    }

    public ProductorderPaymenttype getPayment() {
        return payment;
    }

    public String getNote() {
        return note;
    }

    public Map<String, String> getInfos() {
        // Returns the live map, so changes made through it show up in these params.
        return infos;
    }
}
