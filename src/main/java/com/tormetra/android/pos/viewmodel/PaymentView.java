/*
 * Holds one payment list row whose description is fixed at construction, while the amount can be
 * changed later through setAmount.
 */
package com.tormetra.android.pos.viewmodel;

/** One row of the payment list: a payment type's description and the amount given in it. */
public class PaymentView {

    private final String description;
    /**
     * Not final, unlike description, so a row can be updated in place.
     */
    private double amount;

    public PaymentView(String description, double amount) {
        this.description = description;
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
