/*
 * Gives access to the basket order, which lives in the CashpointOrderHolder singleton rather than
 * in this class, so every user of the holder sees the same order. getProductorder creates an empty
 * order lazily, and flushOrder replaces it. The loyalty methods read and change that order's
 * loyalty record.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderloyalty;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The basket: the order in CashpointOrderHolder, with its loyalty record. */
@Singleton
public class BasketRepository {

    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public BasketRepository(WicashPreferencesRepository preferencesRepository) {
        this.preferencesRepository = preferencesRepository;
    }

    /** The current order; an empty one is created when there is none. */
    public Productorder getProductorder() {
        CashpointOrderHolder holder = CashpointOrderHolder.getInstance();
        // Locks the holder so that two threads finding no order do not each create one and lose
        // the other's changes.
        synchronized (holder) {
            if (holder.getProductorder() == null) {
                holder.setProductorder(newProductorder(null));
            }
            return holder.getProductorder();
        }
    }

    /** Replaces the current order with a new empty one of that person. */
    public void flushOrder(Long creatorPersonId) {
        CashpointOrderHolder.getInstance().setProductorder(newProductorder(creatorPersonId));
    }

    public Productorderloyalty getActiveProductorderloyalty() {
        // Goes through getProductorder, so it never runs on a missing order; the record itself may
        // still be null.
        return getProductorder().getProductorderloyalty();
    }

    /** A null card id removes the loyalty record; otherwise the current order's record gets card and coins. */
    public void applyToActiveProductorderloyalty(String cardId, Integer coins) {
        Productorder productorder = getProductorder();
        if (cardId == null) {
            productorder.setProductorderloyalty(null);
            return;
        }
        Productorderloyalty productorderloyalty = productorder.getProductorderloyalty();
        // Created on first use, so repeated calls update one record.
        if (productorderloyalty == null) {
            productorderloyalty = new Productorderloyalty();
            productorder.setProductorderloyalty(productorderloyalty);
        }
        productorderloyalty.setCardid(cardId);
        productorderloyalty.setCoins(coins);
    }

    private Productorder newProductorder(Long creatorPersonId) {
        Productorder productorder = new Productorder();
        productorder.setCreator_person_id(creatorPersonId);
        // Read when the order is created, so a later change of the cash desk number affects only
        // new orders.
        productorder.setCashdesk_id(preferencesRepository.getCashdesknumber());
        // Starts at 0 rather than null.
        productorder.setTotal(0d);
        return productorder;
    }
}
