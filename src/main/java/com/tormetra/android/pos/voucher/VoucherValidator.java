/*
 * Decides whether a Coupon may be applied, checking the general fields first and then the rules of
 * its discount type.
 */
package com.tormetra.android.pos.voucher;

import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.android.pos.wicloud.model.coupon.CouponOrigin;

import javax.inject.Inject;

/**
 * Checks that a voucher carries what applying it needs: a discount type, an origin and a value
 * above 0. A coupon of the coupon service needs its id and code, as it is reserved and used by
 * them. A percentage is at most 100 and needs a code, by which its lines are found again. A product
 * or an absolute voucher needs the packing unit of its redemption line, and a product voucher its
 * coupon type.
 */
public class VoucherValidator {

    @Inject
    public VoucherValidator() {
    }

    public boolean isVoucherValid(Coupon coupon) {
        // A value of 0 or below fails here for every type, so the switch only sees positive
        // values.
        if (coupon == null || coupon.getDiscountType() == null || coupon.getCouponOrigin() == null || coupon.getValue() <= 0) {
            return false;
        }
        if (coupon.getCouponOrigin() == CouponOrigin.COUPON_SERVICE && (coupon.getId() == null || coupon.getCouponCode() == null)) {
            return false;
        }
        switch (coupon.getDiscountType()) {
            case PERCENTAGE:
                // A percentage of 100 passes and 100.5 fails.
                return coupon.getValue() <= 100 && coupon.getCouponCode() != null;
            case PRODUCT:
                return coupon.getCouponType() != null && hasRedeemingPackingunit(coupon);
            // Every other discount type, the absolute one included, needs only the redemption
            // packing unit.
            default:
                return hasRedeemingPackingunit(coupon);
        }
    }

    private boolean hasRedeemingPackingunit(Coupon coupon) {
        // Both the redeeming object and its external id, read as a Long, must be present.
        return coupon.getRedeeming() != null && coupon.getRedeeming().getExternalIdAsLong() != null;
    }
}
