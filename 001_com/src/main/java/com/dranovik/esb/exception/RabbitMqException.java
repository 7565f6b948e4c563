package com.dranovik.esb.exception;

/**
 * 队列异常
 */
public class RabbitMqException extends Exception {

    public RabbitMqException() {
        super();
    }

    public RabbitMqException(String msg) {
        super(msg);
    }
}
