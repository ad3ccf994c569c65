/*
 * The three ways a coupon's value can be read; the constant decides how that one number is
 * applied.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

/**
 * PRODUCT: the value is a quantity of products that the voucher redeems. ABSOLUTE: the value is an
 * amount taken off the total. PERCENTAGE: the value is a percent number (10 = 10 %) taken off the
 * basket's lines.
 */
public enum DiscountType {
    PRODUCT, ABSOLUTE, PERCENTAGE
}
