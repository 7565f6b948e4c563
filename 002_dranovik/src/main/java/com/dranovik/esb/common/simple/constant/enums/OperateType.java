package com.dranovik.esb.common.simple.constant.enums;

/**
 * Operation kinds, each with a type code equal to its name and a Chinese description.
 */
public enum OperateType {

    SEND("SEND", "发送方法"),
    RECV("RECV", "接收方法"),
    /**
     * Per its description, ALL covers both SEND and RECV.
     */
    ALL("ALL", "泛指发送和接收方法"),
    LOGIN("LOGIN", "登录"),
    LOGOUT("LOGOUT", "退出"),
    FORCE("FORCE", "强制退出"),
    ;
    OperateType(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }
    public String type;
    public String desc;

    OperateType() {}
}
