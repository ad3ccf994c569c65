/*
 * Holds one labelled item that points at a packing unit in two ways, by a nullable id and by a
 * loaded Packingunit object. Each has its own plain setter, so nothing here keeps the id and the
 * object in step.
 */
package com.tormetra.base.pojo;

public class Productviewgroupitem {

    private long id;
    private String label;
    private Long packingunit_id;
    private Packingunit packingunit;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getPackingunit_id() {
        return packingunit_id;
    }

    public void setPackingunit_id(Long packingunit_id) {
        this.packingunit_id = packingunit_id;
    }

    public Packingunit getPackingunit() {
        return packingunit;
    }

    public void setPackingunit(Packingunit packingunit) {
        this.packingunit = packingunit;
    }
}
