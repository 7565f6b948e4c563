/*
 * Checked exception with no fields of its own, thrown either without a message or with one.
 */
package com.dranovik.esb.exception;

public class MqValidationException extends Exception {
	private static final long serialVersionUID = 1L;
    public MqValidationException() {
            super();
    }

    public MqValidationException(String msg ) {
            super(msg);
    }
}
