/*
 * A mutable packing-unit reference whose text id is parsed into a Long on each read; a null id
 * stays null.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

/** A packing unit of the cashpoint, named by its id as text (external id). */
public class SalesUnit {

    private String externalId;

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Long getExternalIdAsLong() {
        return externalId != null ? Long.valueOf(externalId) : null;
    }
}
