/*
 * A mutable record of a coupon applied to an order, which Productorder holds as its active basket
 * voucher. It carries the coupon's id and code, its origin, type, discount type, label and value,
 * and the last error recorded for it.
 */
package com.tormetra.base.pojo;

public class Productordercoupon {

    private String couponid;
    private String couponcode;
    /**
     * A primitive int, so an unset origin reads 0.
     */
    private int couponorigin;
    /**
     * coupontype and discounttype are kept as plain text rather than enum values, so whatever text
     * is set is stored unchecked.
     */
    private String coupontype;
    private String discounttype;
    private String label;
    /**
     * A primitive double that reads 0.0 until it is set.
     */
    private double value;
    /**
     * Stays null until an error message is set.
     */
    private String lasterror;

    public String getCouponid() {
        return couponid;
    }

    public void setCouponid(String couponid) {
        this.couponid = couponid;
    }

    public String getCouponcode() {
        return couponcode;
    }

    public void setCouponcode(String couponcode) {
        this.couponcode = couponcode;
    }

    public int getCouponorigin() {
        return couponorigin;
    }

    public void setCouponorigin(int couponorigin) {
        this.couponorigin = couponorigin;
    }

    public String getCoupontype() {
        return coupontype;
    }

    public void setCoupontype(String coupontype) {
        this.coupontype = coupontype;
    }

    public String getDiscounttype() {
        return discounttype;
    }

    public void setDiscounttype(String discounttype) {
        this.discounttype = discounttype;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getLasterror() {
        return lasterror;
    }

    public void setLasterror(String lasterror) {
        this.lasterror = lasterror;
    }
}
