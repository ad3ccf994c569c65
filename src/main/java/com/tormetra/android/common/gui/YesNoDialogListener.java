/*
 * Callback for Dialog.yesNo: onYes runs for the positive button and onNo for the negative one.
 */
package com.tormetra.android.common.gui;

public interface YesNoDialogListener {

    void onYes();

    void onNo();
}
