/*
 * Makes onClick final, so every subclass handles its clicks through onHandleClick only.
 */
package com.tormetra.android.view;

import android.view.View;

public abstract class BaseClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        onHandleClick(view);
    }

    public abstract void onHandleClick(View view);
}
