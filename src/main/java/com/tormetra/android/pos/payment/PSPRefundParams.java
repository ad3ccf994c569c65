/*
 * Handed to IPaymentServiceProvider.refundPayment, with the result returned through
 * PSPRefundResponseCallback. getPayment gives the card payment to refund.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.ProductorderPaymenttype;

/**
 * A refund of a card payment. Context, principal, provider, the setting for a failed refund, the
 * receipt reference and the rollback flag are what a provider's own refund screen works with; the
 * terminal refunds the payment.
 */
public class PSPRefundParams {

    private final ProductorderPaymenttype payment;

    public PSPRefundParams(Context context, Long principalId, Paymentserviceprovider paymentserviceprovider,
                           ProductorderPaymenttype payment, long actionOnRefundFailed, String receiptref, boolean rollback) {
        // The same object as passed to the constructor, not a copy.
        this.payment = payment;
    }

    public ProductorderPaymenttype getPayment() {
        return payment;
    }
}
