/*
 * An immutable pair holding a refused coupon's code and the service's refusal message. Both are
 * fixed in the constructor and either may be null.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

/** A coupon of the basket that the coupon service refused to reserve, with the reason. */
public class FailedCoupon {

    private final String couponCode;
    private final String message;

    public FailedCoupon(String couponCode, String message) {
        this.couponCode = couponCode;
        this.message = message;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getMessage() {
        return message;
    }
}
