/*
 * The two places a coupon can come from; reordering the constants changes the ordinals that lines
 * store.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

/** Where a coupon comes from. Lines keep it as its ordinal (Productorderitem.voucherOrigin). */
public enum CouponOrigin {
    COUPON_SERVICE, WICASH_MANUAL
}
