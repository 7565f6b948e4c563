/*
 * Plain checked exception that carries only an optional message to callers.
 */
package com.jalderix.mq.rocketmq.exception;

public class MqOperateException  extends Exception{

    public MqOperateException() {
        super();
    }

    public MqOperateException(String message) {
        super(message);
    }
}
