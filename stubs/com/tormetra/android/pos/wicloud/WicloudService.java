package com.tormetra.android.pos.wicloud;

import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.android.pos.wicloud.model.coupon.CouponOrigin;
import com.tormetra.android.pos.wicloud.model.loyaltycard.CustomerCard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the cloud's coupon and loyalty service, a remote server this machine can't reach.
 * It keeps in memory what the server keeps: customer cards with their coins and coupon template,
 * coupon templates, and the coupons created from them, which can be reserved and then used once.
 * Like the server, it lives outside the app, so there is one instance for the process. Cards and
 * templates come from the back office (addCustomerCard, addCouponTemplate). Refusals are thrown
 * as IllegalStateException with the service's message.
 */
public class WicloudService {

    private static final WicloudService INSTANCE = new WicloudService();

    private final Map<String, CustomerCard> cards = new HashMap<>();
    private final Map<String, Coupon> templates = new HashMap<>();
    private final Map<String, Coupon> coupons = new HashMap<>();
    private final Set<String> reserved = new HashSet<>();
    private final Set<String> used = new HashSet<>();
    private long couponSequence;

    public static WicloudService getInstance() {
        return INSTANCE;
    }

    public synchronized void addCustomerCard(CustomerCard card) {
        cards.put(card.getCardId(), card);
    }

    public synchronized void addCouponTemplate(String templateId, Coupon template) {
        templates.put(templateId, template);
    }

    /** A copy of the card as the service sends it, or null when the service does not know it. */
    public synchronized CustomerCard getCustomerCard(String cardId) {
        CustomerCard card = cards.get(cardId);
        return card == null ? null : new CustomerCard(card.getId(), card.getCardId(), card.isPractisemode(),
                card.getAvailableCoins(), card.getCouponTemplateId());
    }

    /** A new coupon of the template for the card, with its own id and code. */
    public synchronized Coupon createCoupon(String templateId, String cardId) {
        Coupon template = templates.get(templateId);
        if (template == null) {
            throw new IllegalStateException("Gutscheinvorlage " + templateId + " ist unbekannt");
        }
        if (!cards.containsKey(cardId)) {
            throw new IllegalStateException("Kundenkarte " + cardId + " ist unbekannt");
        }
        Coupon coupon = new Coupon();
        coupon.setId(String.valueOf(++couponSequence));
        coupon.setCouponCode(templateId + "-" + couponSequence);
        coupon.setLabel(template.getLabel());
        coupon.setCouponType(template.getCouponType());
        coupon.setDiscountType(template.getDiscountType());
        coupon.setCouponOrigin(CouponOrigin.COUPON_SERVICE);
        coupon.setValue(template.getValue());
        coupon.setSalesUnit(template.getSalesUnit());
        coupon.setRedeeming(template.getRedeeming());
        coupon.setPurposeSalesUnits(template.getPurposeSalesUnits());
        coupons.put(coupon.getId(), coupon);
        return coupon;
    }

    /** Reserves the coupon for a sale; reserving it again is allowed until it is used. */
    public synchronized void reserveCoupon(String couponId) {
        checkUsable(couponId);
        reserved.add(couponId);
    }

    /** Redeems a reserved coupon; a coupon can be used once. */
    public synchronized Coupon useCoupon(String couponId) {
        checkUsable(couponId);
        if (!reserved.remove(couponId)) {
            throw new IllegalStateException("Gutschein " + couponId + " ist nicht reserviert");
        }
        used.add(couponId);
        return coupons.get(couponId);
    }

    private void checkUsable(String couponId) {
        if (!coupons.containsKey(couponId)) {
            throw new IllegalStateException("Gutschein " + couponId + " ist unbekannt");
        }
        if (used.contains(couponId)) {
            throw new IllegalStateException("Gutschein " + couponId + " wurde bereits eingelöst");
        }
    }

    /**
     * Books a sale on the card: takes off the coins spent in it and adds the coins it earned.
     * Returns the card's new balance.
     */
    public synchronized int collectCoins(String cardId, int earnedCoins, int spentCoins) {
        CustomerCard card = cards.get(cardId);
        if (card == null) {
            throw new IllegalStateException("Kundenkarte " + cardId + " ist unbekannt");
        }
        int balance = card.getAvailableCoins() != null ? card.getAvailableCoins() : 0;
        if (spentCoins > balance) {
            throw new IllegalStateException("Kundenkarte " + cardId + " hat nur " + balance + " Coins");
        }
        card.setAvailableCoins(balance - spentCoins + earnedCoins);
        return card.getAvailableCoins();
    }
}
