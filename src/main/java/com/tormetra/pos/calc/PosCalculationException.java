/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.tormetra.pos.calc;

public class PosCalculationException extends Exception {

    public PosCalculationException(String message) {
        super(message);
    }
}
