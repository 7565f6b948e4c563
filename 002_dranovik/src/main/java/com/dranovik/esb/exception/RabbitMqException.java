/*
 * Checked exception with no fields of its own, thrown either without a message or with one.
 */
package com.dranovik.esb.exception;

public class RabbitMqException extends Exception {
	private static final long serialVersionUID = 1L;
    public RabbitMqException() {
            super();
    }

    public RabbitMqException(String msg ) {
            super(msg);
    }
}
