/*
 * Edits an order's payment list in place. It adds or replaces payments by type, drops payments of
 * other types and checks whether a failed save needs a card refund. Every method works on the list
 * returned by getProductorderpayments and changes it directly.
 */
package com.tormetra.android.pos.helper;

import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.ProductorderPaymenttype;

import javax.inject.Inject;

/** Books the payments of an order. */
public class PaymentHelper {

    /**
     * Payment type id of the EC card, matching the paymenttype row seeded with id 10.
     */
    private static final long PAYMENTTYPE_EC = 10L;

    @Inject
    public PaymentHelper() {
    }

    /**
     * With set, the order's payments of that type become one payment of the amount (created when
     * missing); otherwise a new payment of that type is added. A null amount counts as 0.
     */
    public void handlePayment(Productorder productorder, long paymenttypeId, Double amount, boolean set) {
        // Without set, found stays null, so the removeIf below removes nothing and a new payment
        // is always added.
        ProductorderPaymenttype found = !set ? null : productorder.getProductorderpayments().stream()
                .filter(p -> p.getPaymenttype_id() == paymenttypeId).findFirst().orElse(null);
        // Direct pay buttons add one payment per press; setting the type replaces them all.
        productorder.getProductorderpayments().removeIf(p -> found != null && p != found && p.getPaymenttype_id() == paymenttypeId);
        ProductorderPaymenttype payment = found;
        // Reached when set is false or no payment of the type exists yet; the new payment goes to
        // the end of the list.
        if (payment == null) {
            payment = new ProductorderPaymenttype();
            payment.setPaymenttype_id(paymenttypeId);
            productorder.getProductorderpayments().add(payment);
        }
        // Cash 5 and cash 3, set to 10, leave the first cash payment with given 10 and remove the
        // other.
        payment.setGiven(amount != null ? amount : 0d);
    }

    /**
     * A failed save must refund the card: the first payment (the one that is refunded) is an EC card
     * payment that the terminal booked (it has a transaction code) and that has no refund yet.
     */
    public boolean needRefundOnSaveError(Productorder productorder) {
        if (productorder.getProductorderpayments().isEmpty()) {
            return false;
        }
        // Only the first payment is checked, so an EC payment later in the list never causes a
        // refund.
        ProductorderPaymenttype payment = productorder.getProductorderpayments().get(0);
        return payment.getPaymenttype_id() == PAYMENTTYPE_EC && payment.getPaymenttransactioncode() != null
                && payment.getRefundstatus() == null;
    }

    public boolean hasOtherPayments(Productorder productorder, long paymenttypeId) {
        // True when any payment has a different type. An empty list gives false.
        return productorder.getProductorderpayments().stream().anyMatch(p -> p.getPaymenttype_id() != paymenttypeId);
    }

    public void removeOtherPayments(Productorder productorder, long paymenttypeId) {
        // Cash and EC payments, with the EC id, leave only the EC ones.
        productorder.getProductorderpayments().removeIf(p -> p.getPaymenttype_id() != paymenttypeId);
    }
}
