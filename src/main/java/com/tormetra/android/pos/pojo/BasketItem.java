/*
 * Holds the values of a basket line before it becomes an order item. VoucherBasketHelper fills it
 * both for voucher lines (quantity 1, unit price 0, negative discount) and for product lines split
 * off a partly covered order item. It has only getters and setters; nothing is checked or derived.
 */
package com.tormetra.android.pos.pojo;

import com.tormetra.base.pojo.Packingunit;

/** A line to be added to the basket. */
public class BasketItem {

    private boolean frompreorder;
    private Packingunit packingunit;
    /**
     * Voucher lines set it to the voucher packing unit. A split product line takes the order
     * item's inventory packing unit, or else its packing unit.
     */
    private Packingunit inventoryPackingunit;
    /**
     * Primitive, so it is 0 when never set.
     */
    private long businesscasetype_id;
    private String productname;
    private String productdescription;
    private double quantity;
    private Double fullprice;
    /**
     * Nullable; when it is null, VoucherBasketHelper.createVoucherPos prices the line from the
     * packing unit instead.
     */
    private Double unitprice;
    /**
     * Copied from the order item when a line is split off.
     */
    private Long offer_id;
    /**
     * For voucher lines this is the negative amount taken off, e.g. -6.98 for two items at 3.49.
     */
    private double discount;
    private Long rewardpoints;
    private String voucherid;
    private String vouchercode;
    /**
     * Holds an ordinal of the coupon's origin enum, so its value follows that enum's declaration
     * order.
     */
    private int voucherorigin;
    private Long preorderitem_id;
    /**
     * Set on a product line whose price a voucher line cancels out.
     */
    private boolean belongsToVoucher;

    public boolean isFrompreorder() {
        return frompreorder;
    }

    public void setFrompreorder(boolean frompreorder) {
        this.frompreorder = frompreorder;
    }

    public Packingunit getPackingunit() {
        return packingunit;
    }

    public void setPackingunit(Packingunit packingunit) {
        this.packingunit = packingunit;
    }

    public Packingunit getInventoryPackingunit() {
        return inventoryPackingunit;
    }

    public void setInventoryPackingunit(Packingunit inventoryPackingunit) {
        this.inventoryPackingunit = inventoryPackingunit;
    }

    public long getBusinesscasetype_id() {
        return businesscasetype_id;
    }

    public void setBusinesscasetype_id(long businesscasetype_id) {
        this.businesscasetype_id = businesscasetype_id;
    }

    public String getProductname() {
        return productname;
    }

    public void setProductname(String productname) {
        this.productname = productname;
    }

    public String getProductdescription() {
        return productdescription;
    }

    public void setProductdescription(String productdescription) {
        this.productdescription = productdescription;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public Double getFullprice() {
        return fullprice;
    }

    public void setFullprice(Double fullprice) {
        this.fullprice = fullprice;
    }

    public Double getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(Double unitprice) {
        this.unitprice = unitprice;
    }

    public Long getOffer_id() {
        return offer_id;
    }

    public void setOffer_id(Long offer_id) {
        this.offer_id = offer_id;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public Long getRewardpoints() {
        return rewardpoints;
    }

    public void setRewardpoints(Long rewardpoints) {
        this.rewardpoints = rewardpoints;
    }

    public String getVoucherid() {
        return voucherid;
    }

    public void setVoucherid(String voucherid) {
        this.voucherid = voucherid;
    }

    public String getVouchercode() {
        return vouchercode;
    }

    public void setVouchercode(String vouchercode) {
        this.vouchercode = vouchercode;
    }

    public int getVoucherorigin() {
        return voucherorigin;
    }

    public void setVoucherorigin(int voucherorigin) {
        this.voucherorigin = voucherorigin;
    }

    public Long getPreorderitem_id() {
        return preorderitem_id;
    }

    public void setPreorderitem_id(Long preorderitem_id) {
        this.preorderitem_id = preorderitem_id;
    }

    public boolean isBelongsToVoucher() {
        return belongsToVoucher;
    }

    public void setBelongsToVoucher(boolean belongsToVoucher) {
        this.belongsToVoucher = belongsToVoucher;
    }
}
