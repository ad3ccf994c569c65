/*
 * Turns the service-origin coupons on a sale's lines into calls on the cloud service and back.
 * getServiceCoupons collects each coupon id once, in line order, and reserveCoupons and useCoupons
 * run that map through the service at different steps of a sale. getErrorMessage unwraps the
 * failures of the returned futures, while map and createCoupon convert or create single coupons.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.wicloud.WicloudService;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.android.pos.wicloud.model.coupon.CouponOrigin;
import com.tormetra.android.pos.wicloud.model.coupon.CouponType;
import com.tormetra.android.pos.wicloud.model.coupon.DiscountType;
import com.tormetra.android.pos.wicloud.model.coupon.FailedCoupon;
import com.tormetra.android.pos.wicloud.model.coupon.ReserveCouponsResult;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productordercoupon;
import com.tormetra.base.pojo.Productorderitem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java9.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Coupons of the coupon service: the coupons of a sale are reserved before it is paid and used once
 * it is saved. The in-memory service answers at once, on the caller's thread.
 */
@Singleton
public class CouponRepository {

    private static final String LOGTAG = CouponRepository.class.getName();

    /**
     * One service instance, taken when the repository is built, serves every call.
     */
    private final WicloudService wicloudService = WicloudService.getInstance();

    @Inject
    public CouponRepository() {
    }

    /** A coupon the service refuses becomes a FailedCoupon; the sale then must not be saved. */
    public CompletableFuture<ReserveCouponsResult> reserveCoupons(Productorder productorder) {
        // The coupon map is built before supplyAsync, so it reflects the lines as they are when
        // the method is called.
        final Map<String, String> coupons = getServiceCoupons(productorder);
        // With Runnable::run as executor the supplier runs synchronously inside supplyAsync, so
        // the returned future is already complete.
        return CompletableFuture.supplyAsync(() -> {
            List<FailedCoupon> failed = new ArrayList<>();
            coupons.forEach((couponId, couponCode) -> {
                try {
                    wicloudService.reserveCoupon(couponId);
                } catch (IllegalStateException e) {
                    // A refusal does not stop the loop: the other coupons are still reserved, and
                    // the result lists every refused code with the service's message.
                    WiLog.w(LOGTAG, "reserveCoupons: " + e.getMessage());
                    failed.add(new FailedCoupon(couponCode, e.getMessage()));
                }
            });
            ReserveCouponsResult result = new ReserveCouponsResult();
            result.setFailed(failed);
            return result;
        }, Runnable::run);
    }

    /**
     * Every coupon of the sale is tried; when any of them fails, the future fails with all the
     * service's messages, after the others were used.
     */
    public CompletableFuture<List<Coupon>> useCoupons(Productorder productorder) {
        final Map<String, String> coupons = getServiceCoupons(productorder);
        return CompletableFuture.supplyAsync(() -> {
            List<Coupon> usedCoupons = new ArrayList<>();
            StringBuilder errors = new StringBuilder();
            for (String couponId : coupons.keySet()) {
                try {
                    usedCoupons.add(wicloudService.useCoupon(couponId));
                } catch (IllegalStateException e) {
                    // Messages are joined with "; ", so two failures give "first; second".
                    errors.append(errors.length() > 0 ? "; " : "").append(e.getMessage());
                }
            }
            if (errors.length() > 0) {
                // Thrown inside the supplier, this completes the future exceptionally; coupons
                // used before it stay used and usedCoupons is not returned.
                throw new IllegalStateException(errors.toString());
            }
            return usedCoupons;
        }, Runnable::run);
    }

    /** Coupon id -> code of the service's coupons on the lines that are neither canceled nor canceling. */
    private Map<String, String> getServiceCoupons(Productorder productorder) {
        Map<String, String> coupons = new LinkedHashMap<>();
        for (Productorderitem item : productorder.getOrderItems()) {
            // The origin is compared by ordinal, so the stored integer must match the position of
            // CouponOrigin.COUPON_SERVICE in the enum.
            if (item.getVoucherid() != null && item.getVoucherOrigin() != null
                    && item.getVoucherOrigin() == CouponOrigin.COUPON_SERVICE.ordinal()
                    && !item.is_canceled() && !item.isIs_cancelingitem()) {
                // putIfAbsent keeps the first line's code when several lines carry the same
                // voucher id, so that coupon is reserved or used only once.
                coupons.putIfAbsent(item.getVoucherid(), item.getVouchercode());
            }
        }
        return coupons;
    }

    public String getErrorMessage(Throwable throwable) {
        return LoyaltyCardRepository.errorMessage(throwable);
    }

    /** The active basket voucher as a coupon, or null when there is none. */
    public Coupon map(Productordercoupon productordercoupon) {
        if (productordercoupon == null) {
            return null;
        }
        Coupon coupon = new Coupon();
        coupon.setId(productordercoupon.getCouponid());
        coupon.setCouponCode(productordercoupon.getCouponcode());
        coupon.setLabel(productordercoupon.getLabel());
        // The stored origin is read back as an enum ordinal, the same encoding getServiceCoupons
        // compares against; type and discount type are stored by enum name.
        coupon.setCouponOrigin(CouponOrigin.values()[productordercoupon.getCouponorigin()]);
        coupon.setCouponType(productordercoupon.getCoupontype() != null ? CouponType.valueOf(productordercoupon.getCoupontype()) : null);
        coupon.setDiscountType(productordercoupon.getDiscounttype() != null ? DiscountType.valueOf(productordercoupon.getDiscounttype()) : null);
        coupon.setValue(productordercoupon.getValue());
        return coupon;
    }

    /** A new coupon of the card's coupon template, created by the service. */
    public CompletableFuture<Coupon> createCoupon(String couponTemplateId, String cardId) {
        // Runs on the caller's thread; an exception from the service completes the future
        // exceptionally.
        return CompletableFuture.supplyAsync(() -> wicloudService.createCoupon(couponTemplateId, cardId), Runnable::run);
    }
}
