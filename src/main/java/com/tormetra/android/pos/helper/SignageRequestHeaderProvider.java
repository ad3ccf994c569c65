package com.tormetra.android.pos.helper;

/**
 * Supplies the request headers with which the customer display (SignageBasket) is fed. The display
 * stand-in sends no requests, so nothing is asked of it.
 */
public class SignageRequestHeaderProvider {
}
