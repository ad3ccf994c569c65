/*
 * Immutable result of a failed order save: the message to show and whether the failure happened
 * while saving locally.
 */
package com.tormetra.android.pos.model;

public class SaveOrderError {

    private final String message;
    private final boolean wasSavedFailedOnLocalPersistence;

    public SaveOrderError(String message, boolean wasSavedFailedOnLocalPersistence) {
        this.message = message;
        this.wasSavedFailedOnLocalPersistence = wasSavedFailedOnLocalPersistence;
    }

    public String getMessage() {
        return message;
    }

    public boolean isWasSavedFailedOnLocalPersistence() {
        return wasSavedFailedOnLocalPersistence;
    }
}
