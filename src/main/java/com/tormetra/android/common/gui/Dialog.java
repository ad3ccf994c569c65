/*
 * Shows modal alert dialogs on the given context. One kind is a plain message with a single OK
 * button. The other asks a question, and its two buttons report back through a
 * YesNoDialogListener. Both build the dialog and show it at once, so they must be called on the UI
 * thread that owns the context.
 */
package com.tormetra.android.common.gui;

import android.app.AlertDialog;
import android.content.Context;

public final class Dialog {

    private Dialog() {
    }

    public static void info(Context context, String title, String message) {
        // The OK button has no listener, and AlertDialog closes the dialog on any button press, so
        // pressing it only dismisses the message.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /** The dialog cannot be dismissed without an answer, so exactly one of onYes/onNo runs. */
    public static void yesNo(Context context, String title, String message, String yes, String no,
                             YesNoDialogListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, (dialog, which) -> listener.onYes())
                .setNegativeButton(no, (dialog, which) -> listener.onNo())
                .setCancelable(false)
                .show();
    }
}
