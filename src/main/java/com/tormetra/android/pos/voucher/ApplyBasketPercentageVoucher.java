/*
 * Applies a percentage voucher to an order by writing its percent number and voucher data into
 * each eligible line and recording the voucher as the order's basket voucher. apply first rejects
 * an order that already has a basket voucher, then walks the lines through isDiscountable. Only
 * when at least one line was marked does it store the Productordercoupon built by
 * toProductordercoupon. Results come back as ApplyVoucherResult, which carries a string resource
 * id in the error case.
 */
package com.tormetra.android.pos.voucher;

import com.tormetra.android.pos.R;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productordercoupon;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.system.Businesscasetype;

/**
 * Applies a percentage voucher to the whole basket: every line that can be discounted gets the
 * voucher's percent number and code, and the voucher becomes the order's active basket voucher.
 * The discount values themselves are calculated afterwards from the percentage.
 */
public class ApplyBasketPercentageVoucher {

    public ApplyVoucherResult apply(Coupon coupon, Productorder productorder) {
        // Only one basket voucher at a time.
        if (productorder.getActiveBasketVoucher() != null) {
            // Returns before touching any line, so the order is unchanged.
            return new ApplyVoucherResult(false, R.string.voucher_error_usedtwice);
        }
        boolean applied = false;
        for (Productorderitem productorderitem : productorder.getOrderItems()) {
            if (isDiscountable(productorderitem)) {
                productorderitem.setDiscountPercentage(coupon.getValue());
                // Without a label, a fixed fallback text is used as the line's discount text.
                productorderitem.setDiscountText(coupon.getLabel() != null ? coupon.getLabel() : "Gutschein");
                productorderitem.setVoucherid(coupon.getId());
                productorderitem.setVouchercode(coupon.getCouponCode());
                // The origin is stored by its ordinal, so the coupon must have an origin, and the
                // enum's order fixes the stored number.
                productorderitem.setVoucherOrigin(coupon.getCouponOrigin().ordinal());
                applied = true;
            }
        }
        // When no line qualified, nothing was changed, so returning here leaves the order exactly
        // as it was.
        if (!applied) {
            return new ApplyVoucherResult(false, R.string.voucher_error_unknown);
        }
        productorder.setActiveBasketVoucher(toProductordercoupon(coupon));
        // 0 stands for no error message on success.
        return new ApplyVoucherResult(true, 0);
    }

    /**
     * A line is discounted when it is a sale of goods with a positive price that is neither
     * canceled, a voucher's line, the non-cash discount nor already discounted.
     */
    private boolean isDiscountable(Productorderitem productorderitem) {
        Long businesscasetypeId = productorderitem.getBusinesscasetype_id();
        // The voucher, percentage and discount-value checks keep a line from getting a second
        // discount; a discount value of 0 still counts as undiscounted.
        return !productorderitem.is_canceled() && !productorderitem.isIs_cancelingitem()
                && productorderitem.getPrice() > 0
                && productorderitem.getVoucherid() == null && productorderitem.getVouchercode() == null
                && !productorderitem.isBelongsToVoucher() && !productorderitem.isNoncashdiscount()
                && productorderitem.getDiscountPercentage() == null
                && (productorderitem.getDiscountvalue() == null || productorderitem.getDiscountvalue() == 0)
                && (businesscasetypeId == null || (businesscasetypeId != Businesscasetype.MEHRZWECKGUTSCHEINEINLOESUNG.getId()
                && businesscasetypeId != Businesscasetype.EINZWECKGUTSCHEINEINLOESUNG.getId()));
    }

    private Productordercoupon toProductordercoupon(Coupon coupon) {
        Productordercoupon productordercoupon = new Productordercoupon();
        productordercoupon.setCouponid(coupon.getId());
        productordercoupon.setCouponcode(coupon.getCouponCode());
        productordercoupon.setCouponorigin(coupon.getCouponOrigin().ordinal());
        // A missing coupon type is stored as null, while the discount type and origin must be
        // present here.
        productordercoupon.setCoupontype(coupon.getCouponType() != null ? coupon.getCouponType().name() : null);
        productordercoupon.setDiscounttype(coupon.getDiscountType().name());
        productordercoupon.setLabel(coupon.getLabel());
        productordercoupon.setValue(coupon.getValue());
        return productordercoupon;
    }

    public static class ApplyVoucherResult {

        private final boolean success;
        private final int errMsgResID;

        public ApplyVoucherResult(boolean success, int errMsgResID) {
            this.success = success;
            this.errMsgResID = errMsgResID;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getErrMsgResID() {
            return errMsgResID;
        }
    }
}
