/*
 * A mutable holder of the coupons refused during a reservation. Callers must handle a null list as
 * well as an empty one.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

import java.util.List;

/** The outcome of reserving a basket's coupons. A new result has no failure list (null). */
public class ReserveCouponsResult {

    private List<FailedCoupon> failed;

    public List<FailedCoupon> getFailed() {
        return failed;
    }

    public void setFailed(List<FailedCoupon> failed) {
        this.failed = failed;
    }
}
