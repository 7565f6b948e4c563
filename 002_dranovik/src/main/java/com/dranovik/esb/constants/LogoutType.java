/*
 * Selects what a logout ends: both sending and receiving, sending only, or receiving only; type
 * equals the constant name.
 */
package com.dranovik.esb.constants;

/**
 * @description 退出类型, 作为logout请求的methodType
 */
public enum LogoutType {

    ALL("ALL", "退出发送和接收"),
    SEND("SEND", "退出发送"),
    RECV("RECV", "退出接收"),
    ;
    LogoutType(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }
    public String type;
    public String desc;
}
