/*
 * Read from the settings by BasketDiscountManager.shouldApplyNonCashDiscount.
 */
package com.tormetra.android.pos.model;

/** Who gets the non-cash discount: every non-cash payment, or only employee customers. */
public enum NonCashDiscountMode {
    NON_CASH_ONLY,
    EMPLOYEE_CUSTOMER_ONLY
}
