package com.dranovik.esb.exception;

public class HttpException extends Exception {

    public HttpException() {
        super();
    }

    public HttpException(String msg) {
        super(msg);
    }
}
