/*
 * Drops repeated clicks by remembering when the last handled click happened, measured on the
 * monotonic elapsed-time clock.
 */
package com.tormetra.android.view;

import android.os.SystemClock;
import android.view.View;

/** Handles a click only when no click was handled within the last interval milliseconds. */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private final long interval;
    private Long lastClickTime;

    public OnSingleClickListener(long interval) {
        this.interval = interval;
    }

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // The first click always runs because lastClickTime is still null. With interval 1000,
        // clicks at 0, 400 and 1100 ms run, drop, then run, because a dropped click does not move
        // lastClickTime.
        if (lastClickTime != null && now - lastClickTime < interval) {
            return;
        }
        lastClickTime = now;
        onSingleClick(view);
    }

    public abstract void onSingleClick(View view);
}
