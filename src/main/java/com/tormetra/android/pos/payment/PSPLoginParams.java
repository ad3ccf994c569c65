/*
 * Carries the principal id of a provider login request; getPrincipalId returns it as passed, null
 * included.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

/**
 * A request to log in to the provider of a principal, posted to the screen; checkout follows the
 * login when checkoutAfterLogin is set.
 */
public class PSPLoginParams {

    private final Long principalId;

    public PSPLoginParams(Context context, Long principalId, boolean checkoutAfterLogin) {
        this.principalId = principalId;
    }

    public Long getPrincipalId() {
        return principalId;
    }
}
