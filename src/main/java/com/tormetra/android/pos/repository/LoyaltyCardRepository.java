/*
 * Bridges a sale's loyalty record and the cloud service's customer cards. coinCalculation gives
 * card-less sales a record holding the coins they would earn, getCustomerCard looks a card up, and
 * collectCoins books earned and spent coins after the sale, overwriting the record's coins with
 * the card's new balance. errorMessage, shared with CouponRepository, turns the failed futures
 * into text.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.wicloud.WicloudService;
import com.tormetra.android.pos.wicloud.model.loyaltycard.CustomerCard;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderloyalty;

import java9.util.concurrent.CompletableFuture;
import java9.util.concurrent.CompletionException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Customer cards of the loyalty service and their coins. A sale earns 1 coin per full euro of its
 * total (12.99 gives 12, a total of 0 or below none). The in-memory service answers at once, on
 * the caller's thread.
 */
@Singleton
public class LoyaltyCardRepository {

    private static final String LOGTAG = LoyaltyCardRepository.class.getName();

    private final WicloudService wicloudService = WicloudService.getInstance();

    @Inject
    public LoyaltyCardRepository() {
    }

    /**
     * Books the sale on the card of its loyalty record: the coins spent in the sale (the card's
     * balance minus the record's coins, which useCoins lowered) are taken off and the earned coins
     * added. The record then holds the card's new balance.
     */
    public CompletableFuture<Productorder> collectCoins(Productorder productorder) {
        final Productorderloyalty productorderloyalty = productorder.getProductorderloyalty();
        // Earned coins are computed before the future is built, from the total as it is now.
        final int earnedCoins = calculateCoins(productorder);
        return CompletableFuture.supplyAsync(() -> {
            CustomerCard card = wicloudService.getCustomerCard(productorderloyalty.getCardid());
            int balance = card != null && card.getAvailableCoins() != null ? card.getAvailableCoins() : 0;
            Integer recordCoins = productorderloyalty.getCoins();
            // Example: balance 50 and record coins 30 give 20 spent coins; a record above the
            // balance counts as 0 spent, and a record without coins as none spent.
            int spentCoins = recordCoins != null ? Math.max(0, balance - recordCoins) : 0;
            // With a total of 12.99 and those numbers the service gets 12 earned and 20 spent, and
            // the balance it returns becomes the record's coins.
            int newBalance = wicloudService.collectCoins(productorderloyalty.getCardid(), earnedCoins, spentCoins);
            WiLog.i(LOGTAG, "collectCoins: card " + productorderloyalty.getCardid() + " +" + earnedCoins + " -" + spentCoins);
            productorderloyalty.setCoins(newBalance);
            return productorder;
        }, Runnable::run);
    }

    public String getErrorMessage(Throwable throwable) {
        return errorMessage(throwable);
    }

    /** The cloud's message behind a failed future. */
    static String errorMessage(Throwable throwable) {
        Throwable cause = throwable;
        // Nested CompletionExceptions are peeled until the first cause that is not one, or one
        // without a cause of its own.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // A cause without message yields its simple class name, e.g. NullPointerException, so the
        // text is never null.
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }

    /** Gives a sale without a card a loyalty record without card that holds the coins it would have earned. */
    public CompletableFuture<Productorder> coinCalculation(Productorder productorder) {
        Productorderloyalty productorderloyalty = new Productorderloyalty();
        productorderloyalty.setCoins(calculateCoins(productorder));
        productorder.setProductorderloyalty(productorderloyalty);
        // The record carries no card id, and the future is returned already complete.
        return CompletableFuture.completedFuture(productorder);
    }

    /**
     * The card as the service knows it. An unknown card fails, unless allowUnknown is set: then it
     * comes back without id, coins and coupon template.
     */
    public CompletableFuture<CustomerCard> getCustomerCard(String cardId, boolean allowUnknown) {
        return CompletableFuture.supplyAsync(() -> {
            CustomerCard card = wicloudService.getCustomerCard(cardId);
            if (card == null && !allowUnknown) {
                // This exception completes the future exceptionally, and errorMessage returns its
                // text.
                throw new IllegalStateException("Kundenkarte " + cardId + " ist unbekannt");
            }
            return card != null ? card : new CustomerCard(null, cardId, false, null, null);
        }, Runnable::run);
    }

    private int calculateCoins(Productorder productorder) {
        Double total = productorder.getTotal();
        return total != null && total > 0 ? (int) Math.floor(total) : 0;
    }
}
