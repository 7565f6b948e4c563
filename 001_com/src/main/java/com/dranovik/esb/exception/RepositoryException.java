/*
 * Checked exception for local persistence failures, with or without a message.
 */
package com.dranovik.esb.exception;

/**
 * 本地持久化异常
 */
public class RepositoryException extends Exception {

    public RepositoryException() {
        super();
    }

    public RepositoryException(String msg) {
        super(msg);
    }
}
