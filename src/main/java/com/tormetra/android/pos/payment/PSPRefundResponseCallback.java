/*
 * Receives a refund's outcome from IPaymentServiceProvider.refundPayment.
 */
package com.tormetra.android.pos.payment;

public interface PSPRefundResponseCallback {

    void onSuccess(PSPRefundResponse pspRefundResponse);

    void onError(PSPRefundResponse pspRefundResponse);
}
