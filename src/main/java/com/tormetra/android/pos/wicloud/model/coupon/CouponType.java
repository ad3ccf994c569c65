/*
 * The two kinds of coupon, with no data beyond the constant itself.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

public enum CouponType {
    SINGLE_PURPOSE, MULTI_PURPOSE
}
