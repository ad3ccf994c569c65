/*
 * A mutable packing unit record holding its name, its price, and its links to a product, a
 * business case type and a base unit. Each order line holds two of these, an inventory unit and a
 * calculation unit, and the two need not be the same.
 */
package com.tormetra.base.pojo;

public class Packingunit {

    private long id;
    private String name;
    /**
     * Nullable, unlike businesscasetype_id, which is a primitive and reads 0 when it was never
     * set.
     */
    private Long product_id;
    private long businesscasetype_id;
    /**
     * Null when no price is set, so callers must check it before unboxing.
     */
    private Double price;
    private Long baseunit_id;
    /**
     * Nullable like baseunit_id; nothing in this class requires the two to be set together.
     */
    private Double baseunitamount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getProduct_id() {
        return product_id;
    }

    public void setProduct_id(Long product_id) {
        this.product_id = product_id;
    }

    public long getBusinesscasetype_id() {
        return businesscasetype_id;
    }

    public void setBusinesscasetype_id(long businesscasetype_id) {
        this.businesscasetype_id = businesscasetype_id;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Long getBaseunit_id() {
        return baseunit_id;
    }

    public void setBaseunit_id(Long baseunit_id) {
        this.baseunit_id = baseunit_id;
    }

    public Double getBaseunitamount() {
        return baseunitamount;
    }

    public void setBaseunitamount(Double baseunitamount) {
        this.baseunitamount = baseunitamount;
    }
}
