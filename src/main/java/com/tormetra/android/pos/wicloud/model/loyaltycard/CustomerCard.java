/*
 * Card data fixed once in the constructor, except the coin balance, which a setter can change in
 * place. The id, card id, practise flag and coupon template id never change for a given object, so
 * a different card means a new instance.
 */
package com.tormetra.android.pos.wicloud.model.loyaltycard;

/**
 * A customer (or employee) card of the loyalty service. The id is the service's record id and is
 * null for a card the service does not know. A card with a coupon template gets a coupon of that
 * template whenever it is applied to a basket.
 */
public class CustomerCard {

    private final Long id;
    private final String cardId;
    private final boolean practisemode;
    /**
     * Nullable. This is the only field that changes after construction, so every holder of the
     * same card object sees a new balance at once.
     */
    private Integer availableCoins;
    private final String couponTemplateId;

    public CustomerCard(Long id, String cardId, boolean practisemode, Integer availableCoins, String couponTemplateId) {
        this.id = id;
        this.cardId = cardId;
        this.practisemode = practisemode;
        this.availableCoins = availableCoins;
        this.couponTemplateId = couponTemplateId;
    }

    public Long getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isPractisemode() {
        return practisemode;
    }

    public Integer getAvailableCoins() {
        return availableCoins;
    }

    public void setAvailableCoins(Integer availableCoins) {
        this.availableCoins = availableCoins;
    }

    public String getCouponTemplateId() {
        return couponTemplateId;
    }
}
