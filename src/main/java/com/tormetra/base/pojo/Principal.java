/*
 * A mutable principal id with an optional booth link, which Paymentserviceprovider refers to by
 * principal_id.
 */
package com.tormetra.base.pojo;

public class Principal {

    private long id;
    private Long booth_id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getBooth_id() {
        return booth_id;
    }

    public void setBooth_id(Long booth_id) {
        this.booth_id = booth_id;
    }
}
