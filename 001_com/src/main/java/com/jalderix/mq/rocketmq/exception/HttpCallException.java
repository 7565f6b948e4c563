/*
 * Checked exception thrown by HttpUtil when a request or region lookup fails.
 */
package com.jalderix.mq.rocketmq.exception;

public class HttpCallException  extends Exception{

    public HttpCallException() {
        super();
    }

    public HttpCallException(String message) {
        super(message);
    }
}
