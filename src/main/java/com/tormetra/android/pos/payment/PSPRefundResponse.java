/*
 * Holds a refund's status text, passed to PSPRefundResponseCallback.onSuccess or onError.
 */
package com.tormetra.android.pos.payment;

public class PSPRefundResponse {

    // Starts with a PSPRefundResponseCodes name, followed by the provider's text.
    private final String refundStatus;

    public PSPRefundResponse(String refundStatus) {
        this.refundStatus = refundStatus;
    }

    public String getRefundStatus() {
        return refundStatus;
    }
}
