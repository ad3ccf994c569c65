/*
 * A mutable record of a cashbook's id and the receipt number it starts at. The start number is
 * null until it is set, while the id reads 0.
 */
package com.tormetra.base.pojo;

public class Cashbook {

    private long id;
    private Long startreceiptnumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getStartreceiptnumber() {
        return startreceiptnumber;
    }

    public void setStartreceiptnumber(Long startreceiptnumber) {
        this.startreceiptnumber = startreceiptnumber;
    }
}
