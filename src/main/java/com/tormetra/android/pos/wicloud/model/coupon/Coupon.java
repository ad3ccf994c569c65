/*
 * Carries a voucher's data as a plain bean with getters and setters and no checks of its own;
 * VoucherValidator decides which combinations are usable.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

import java.util.ArrayList;
import java.util.List;

/**
 * A voucher. Its value means a quantity, an amount or a percent number by its DiscountType. The
 * purpose sales units are the products a single-purpose voucher redeems; the sales unit is the
 * voucher's own packing unit.
 */
public class Coupon {

    /**
     * Required along with couponCode when the origin is the coupon service.
     */
    private String id;
    private String couponCode;
    private String label;
    private CouponType couponType;
    private DiscountType discountType;
    /**
     * Copied into order lines and the order's coupon record by its ordinal, so the enum's constant
     * order determines the stored numbers.
     */
    private CouponOrigin couponOrigin;
    /**
     * Must be above 0 to validate, and for a percentage also at most 100.
     */
    private double value;
    private SalesUnit salesUnit;
    /**
     * Its external id, read as a Long, is the packing unit of the redemption line that product and
     * absolute vouchers need.
     */
    private Redeeming redeeming;
    /**
     * Starts as an empty list, so a new coupon's getter returns an empty list rather than null.
     */
    private List<SalesUnit> purposeSalesUnits = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public CouponType getCouponType() {
        return couponType;
    }

    public void setCouponType(CouponType couponType) {
        this.couponType = couponType;
    }

    public DiscountType getDiscountType() {
        return discountType;
    }

    public void setDiscountType(DiscountType discountType) {
        this.discountType = discountType;
    }

    public CouponOrigin getCouponOrigin() {
        return couponOrigin;
    }

    public void setCouponOrigin(CouponOrigin couponOrigin) {
        this.couponOrigin = couponOrigin;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public SalesUnit getSalesUnit() {
        return salesUnit;
    }

    public void setSalesUnit(SalesUnit salesUnit) {
        this.salesUnit = salesUnit;
    }

    public Redeeming getRedeeming() {
        return redeeming;
    }

    public void setRedeeming(Redeeming redeeming) {
        this.redeeming = redeeming;
    }

    public List<SalesUnit> getPurposeSalesUnits() {
        return purposeSalesUnits;
    }

    public void setPurposeSalesUnits(List<SalesUnit> purposeSalesUnits) {
        this.purposeSalesUnits = purposeSalesUnits;
    }
}
