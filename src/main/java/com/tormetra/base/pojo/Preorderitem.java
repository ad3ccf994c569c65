/*
 * A mutable id and delivered flag of a preorder line. Order lines point to it through
 * preorderitem_id, and the flag starts as false.
 */
package com.tormetra.base.pojo;

public class Preorderitem {

    private long id;
    private boolean delivered;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }
}
