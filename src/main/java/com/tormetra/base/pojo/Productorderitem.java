/*
 * A mutable record of one order line: what was sold, quantities and prices, discounts and
 * rounding, links to an offer, a preorder and a voucher, two packing units, and cancellation
 * marks. Productorder reads the cancellation flags to count live lines and the voucher fields to
 * find voucher lines. Reference ids are nullable Long values, while quantity and price are
 * primitive doubles that read 0.0 when unset.
 */
package com.tormetra.base.pojo;

public class Productorderitem {

    private Long id;
    /**
     * A nullable link back to the owning order's id, which is itself a Long in Productorder.
     */
    private Long productorder_id;
    /**
     * packingunit_id and businesscasetype_id are nullable here, whereas Packingunit keeps its
     * businesscasetype_id as a primitive long.
     */
    private Long packingunit_id;
    private Long businesscasetype_id;
    private String productname;
    private String productdescription;
    /**
     * A primitive double, so a line built without a quantity reads 0.0.
     */
    private double quantity;
    /**
     * Null when no tare is given.
     */
    private Double tare;
    /**
     * unitprice is nullable while price is primitive, so code that unboxes unitprice must check it
     * first.
     */
    private Double unitprice;
    private double price;
    /**
     * discountvalue, discountPercentage and discountText are separate nullable fields, and this
     * class does not keep them in step with price or with each other.
     */
    private Double discountvalue;
    private Double discountPercentage;
    private String discountText;
    /**
     * Null when no rounding has been recorded for the line.
     */
    private Double roundingvalue;
    /**
     * A nullable link to Offer.id.
     */
    private Long offer_id;
    private Long rewardpoints;
    /**
     * frompreorder starts as false and preorderitem_id starts as null; each is set on its own.
     */
    private boolean frompreorder;
    private Long preorderitem_id;
    private Long selfpicker_id;
    /**
     * voucherid, vouchercode and voucherOrigin describe a voucher line.
     * Productorder.hasItemsWithVoucherids counts a line only when both voucherid and voucherOrigin
     * are non-null.
     */
    private String voucherid;
    private String vouchercode;
    /**
     * Boxed, so a line without a voucher can leave it null.
     */
    private Integer voucherOrigin;
    /**
     * A plain flag that starts as false and is set independently of voucherid.
     */
    private boolean belongsToVoucher;
    private boolean noncashdiscount;
    /**
     * Null when no piece count is recorded.
     */
    private Double piececountforweighing;
    /**
     * Two separate Packingunit references. Either may be null, and they need not point to the same
     * unit.
     */
    private Packingunit inventoryPackingunit;
    private Packingunit calculationPackingunit;
    /**
     * A line marked by either is_canceled or is_cancelingitem drops out of
     * Productorder.getNotCanceledItemCount. canceleditem_id is a separate nullable Long kept
     * beside them.
     */
    private boolean is_canceled;
    private boolean is_cancelingitem;
    private Long canceleditem_id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProductorder_id() {
        return productorder_id;
    }

    public void setProductorder_id(Long productorder_id) {
        this.productorder_id = productorder_id;
    }

    public Long getPackingunit_id() {
        return packingunit_id;
    }

    public void setPackingunit_id(Long packingunit_id) {
        this.packingunit_id = packingunit_id;
    }

    public Long getBusinesscasetype_id() {
        return businesscasetype_id;
    }

    public void setBusinesscasetype_id(Long businesscasetype_id) {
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

    public Double getTare() {
        return tare;
    }

    public void setTare(Double tare) {
        this.tare = tare;
    }

    public Double getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(Double unitprice) {
        this.unitprice = unitprice;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Double getDiscountvalue() {
        return discountvalue;
    }

    public void setDiscountvalue(Double discountvalue) {
        this.discountvalue = discountvalue;
    }

    public Double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(Double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public String getDiscountText() {
        return discountText;
    }

    public void setDiscountText(String discountText) {
        this.discountText = discountText;
    }

    public Double getRoundingvalue() {
        return roundingvalue;
    }

    public void setRoundingvalue(Double roundingvalue) {
        this.roundingvalue = roundingvalue;
    }

    public Long getOffer_id() {
        return offer_id;
    }

    public void setOffer_id(Long offer_id) {
        this.offer_id = offer_id;
    }

    public Long getRewardpoints() {
        return rewardpoints;
    }

    public void setRewardpoints(Long rewardpoints) {
        this.rewardpoints = rewardpoints;
    }

    public boolean isFrompreorder() {
        return frompreorder;
    }

    public void setFrompreorder(boolean frompreorder) {
        this.frompreorder = frompreorder;
    }

    public Long getPreorderitem_id() {
        return preorderitem_id;
    }

    public void setPreorderitem_id(Long preorderitem_id) {
        this.preorderitem_id = preorderitem_id;
    }

    public Long getSelfpicker_id() {
        return selfpicker_id;
    }

    public void setSelfpicker_id(Long selfpicker_id) {
        this.selfpicker_id = selfpicker_id;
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

    public Integer getVoucherOrigin() {
        return voucherOrigin;
    }

    public void setVoucherOrigin(Integer voucherOrigin) {
        this.voucherOrigin = voucherOrigin;
    }

    public boolean isBelongsToVoucher() {
        return belongsToVoucher;
    }

    public void setBelongsToVoucher(boolean belongsToVoucher) {
        this.belongsToVoucher = belongsToVoucher;
    }

    public boolean isNoncashdiscount() {
        return noncashdiscount;
    }

    public void setNoncashdiscount(boolean noncashdiscount) {
        this.noncashdiscount = noncashdiscount;
    }

    public Double getPiececountforweighing() {
        return piececountforweighing;
    }

    public void setPiececountforweighing(Double piececountforweighing) {
        this.piececountforweighing = piececountforweighing;
    }

    public Packingunit getInventoryPackingunit() {
        return inventoryPackingunit;
    }

    public void setInventoryPackingunit(Packingunit inventoryPackingunit) {
        this.inventoryPackingunit = inventoryPackingunit;
    }

    public Packingunit getCalculationPackingunit() {
        return calculationPackingunit;
    }

    public void setCalculationPackingunit(Packingunit calculationPackingunit) {
        this.calculationPackingunit = calculationPackingunit;
    }

    public boolean is_canceled() {
        return is_canceled;
    }

    public void set_canceled(boolean is_canceled) {
        this.is_canceled = is_canceled;
    }

    public boolean isIs_cancelingitem() {
        return is_cancelingitem;
    }

    public void setIs_cancelingitem(boolean is_cancelingitem) {
        this.is_cancelingitem = is_cancelingitem;
    }

    public Long getCanceleditem_id() {
        return canceleditem_id;
    }

    public void setCanceleditem_id(Long canceleditem_id) {
        this.canceleditem_id = canceleditem_id;
    }
}
