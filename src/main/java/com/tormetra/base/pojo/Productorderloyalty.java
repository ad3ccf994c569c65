/*
 * A mutable record of an order's loyalty booking: the card id, the coin count, a numeric state
 * with its last error, and cash desk and receipt number fields. The state is stored as a plain int
 * and maps to the nested State enum through State.getId.
 */
package com.tormetra.base.pojo;

public class Productorderloyalty {

    private Long id;
    private Long productorder_id;
    private String cardid;
    /**
     * A nullable coin count.
     */
    private Integer coins;
    /**
     * Starts at 0, which matches no State id. A new record therefore has no valid state until one
     * is set from State.getId().
     */
    private int state;
    private String lasterror;
    /**
     * cashdesk_id and receiptnumber are primitive longs that read 0 until set, unlike the nullable
     * id and productorder_id.
     */
    private long cashdesk_id;
    private long receiptnumber;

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

    public String getCardid() {
        return cardid;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public Integer getCoins() {
        return coins;
    }

    public void setCoins(Integer coins) {
        this.coins = coins;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getLasterror() {
        return lasterror;
    }

    public void setLasterror(String lasterror) {
        this.lasterror = lasterror;
    }

    public long getCashdesk_id() {
        return cashdesk_id;
    }

    public void setCashdesk_id(long cashdesk_id) {
        this.cashdesk_id = cashdesk_id;
    }

    public long getReceiptnumber() {
        return receiptnumber;
    }

    public void setReceiptnumber(long receiptnumber) {
        this.receiptnumber = receiptnumber;
    }

    /**
     * Maps each state to the fixed int stored in the state field. The ids start at 1 while
     * ordinals start at 0, so COLLECT_DONE has ordinal 0 but id 1; always compare using getId().
     */
    public enum State {
        COLLECT_DONE(1), COLLECT_NEEDED(2), MISSED(3);

        private final int id;

        State(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
