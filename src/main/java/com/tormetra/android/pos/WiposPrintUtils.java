/*
 * Builds the text for the online receipt QR code from the licence's receipt URL, the customer
 * number and a receipt reference.
 */
package com.tormetra.android.pos;

import com.tormetra.android.pos.repository.LicenceRepository;

public final class WiposPrintUtils {

    private WiposPrintUtils() {
    }

    /** The online receipt's address: base URL / customer number / receipt reference; null while URL or customer number is unset. */
    public static String getOnlineReceiptQRCodeString(LicenceRepository licenceRepository, String receiptref) {
        String url = licenceRepository.getOnlineReceiptUrl();
        String customerNumber = licenceRepository.getCustomerNumber();
        if (url == null || customerNumber == null) {
            return null;
        }
        // A slash is added only when the URL lacks one: base "r" or "r/", customer 123 and ref ABC
        // both give "r/123/ABC". A null ref is appended as the text null.
        return url + (url.endsWith("/") ? "" : "/") + customerNumber + "/" + receiptref;
    }
}
