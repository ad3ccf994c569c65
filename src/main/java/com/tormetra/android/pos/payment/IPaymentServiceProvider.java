/*
 * Declares the card terminal calls the basket makes. These cover login state, refunds answered
 * through PSPRefundResponseCallback, and recovery of unfinished transactions answered through
 * PSPResultCallback.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

/**
 * A payment service provider's card terminal, as the basket uses it for EC card payments.
 */
public interface IPaymentServiceProvider {

    /**
     * Status codes a refund reports. A refund status text starts with one of them.
     */
    enum PSPRefundResponseCodes {
        SUCCESS, ERROR, FAILED
    }

    /**
     * Result of checkRecovery and recovery: success, and a text for the user (null when there is nothing to say).
     */
    interface PSPResultCallback {
        void onResult(boolean success, String message);
    }

    String getServiceProviderTag();

    boolean isLoggedin();

    boolean needsCardForRefund();

    /**
     * The outcome arrives through the callback's onSuccess or onError rather than as a return
     * value.
     */
    void refundPayment(PSPRefundParams params, PSPRefundResponseCallback callback);

    boolean supportsRecovery();

    /**
     * Reports (true, null) when no transaction of this provider is left unfinished, else (false, a text naming it).
     */
    void checkRecovery(Context context, PSPResultCallback callback);

    /**
     * Finishes the unfinished transaction of the params and reports the outcome.
     */
    void recovery(Context context, PSPRecoveryParams params, PSPResultCallback callback);
}
