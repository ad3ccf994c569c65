/*
 * An immutable holder of a redemption packing unit's text id and its label, which hands the id out
 * as a number.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

/** The packing unit (external id) that books a voucher's redemption line, and its label. */
public class Redeeming {

    private final String externalId;
    private final String label;

    public Redeeming(String externalId, String label) {
        this.externalId = externalId;
        this.label = label;
    }

    public Long getExternalIdAsLong() {
        // Parses on every call. A null id gives null, and text that is not a decimal long throws
        // NumberFormatException.
        return externalId != null ? Long.valueOf(externalId) : null;
    }

    public String getLabel() {
        return label;
    }
}
