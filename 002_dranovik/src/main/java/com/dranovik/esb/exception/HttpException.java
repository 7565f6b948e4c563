/*
 * Checked exception with no fields of its own, thrown either without a message or with one.
 */
package com.dranovik.esb.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
    public HttpException() {
            super();
    }

    public HttpException(String msg ) {
            super(msg);
    }
}
