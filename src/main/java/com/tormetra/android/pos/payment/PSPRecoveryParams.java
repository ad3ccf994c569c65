/*
 * Handed to IPaymentServiceProvider.recovery to name the transaction to finish, together with the
 * order payment it belongs to.
 */
package com.tormetra.android.pos.payment;

import com.tormetra.base.pojo.ProductorderPaymenttype;
import com.tormetra.base.pojo.Paymentservicetransaction;

/**
 * An unfinished transaction to recover, with the current order's payment when it belongs to it (else null).
 */
public class PSPRecoveryParams {

    /**
     * getPayment can return null, so recovery code has to check it before touching the payment.
     */
    private final ProductorderPaymenttype payment;
    private final Paymentservicetransaction paymentservicetransaction;

    public PSPRecoveryParams(ProductorderPaymenttype payment, Paymentservicetransaction paymentservicetransaction) {
        this.payment = payment;
        this.paymentservicetransaction = paymentservicetransaction;
    }

    public ProductorderPaymenttype getPayment() {
        return payment;
    }

    public Paymentservicetransaction getPaymentservicetransaction() {
        return paymentservicetransaction;
    }
}
