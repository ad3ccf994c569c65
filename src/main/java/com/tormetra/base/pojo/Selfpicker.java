/*
 * Carries one container row: its group, box number, tare, an active flag and an optional delivery
 * timestamp. The tests treat a row that is active and has no timestamp as still open. Saving a
 * sale clears the flag and stores the order's delivery date.
 */
package com.tormetra.base.pojo;

public class Selfpicker {

    private long id;
    private Long group_id;
    private String boxnumber;
    private double tare;
    private boolean active;
    /**
     * Boxed so the column can stay null; the tests expect it to be filled once a sale is saved.
     */
    private Long deliverytimestamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Long group_id) {
        this.group_id = group_id;
    }

    public String getBoxnumber() {
        return boxnumber;
    }

    public void setBoxnumber(String boxnumber) {
        this.boxnumber = boxnumber;
    }

    public double getTare() {
        return tare;
    }

    public void setTare(double tare) {
        this.tare = tare;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Long getDeliverytimestamp() {
        return deliverytimestamp;
    }

    public void setDeliverytimestamp(Long deliverytimestamp) {
        this.deliverytimestamp = deliverytimestamp;
    }
}
