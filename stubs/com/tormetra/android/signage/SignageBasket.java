package com.tormetra.android.signage;

import android.content.Context;

import com.tormetra.android.pos.helper.SignageRequestHeaderProvider;

/**
 * Stand-in for the customer display (signage) beside the cash desk, which the signage module feeds
 * over the network. It keeps what the display would show: clearBasket empties the display,
 * updateBasket shows the state prepared since (here the QR code).
 */
public class SignageBasket {

    private volatile String qrCode;
    private volatile String shownQRCode;

    public SignageBasket(Context context, SignageRequestHeaderProvider headerProvider) {
    }

    public void setQRCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void clearBasket() {
        qrCode = null;
        shownQRCode = null;
    }

    public void updateBasket() {
        shownQRCode = qrCode;
    }

    public String getShownQRCode() {
        return shownQRCode;
    }
}
