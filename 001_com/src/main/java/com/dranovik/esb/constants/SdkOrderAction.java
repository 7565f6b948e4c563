/*
 * Lists the two results an ordered-message handler can return; each constant's code is the same
 * text as its name.
 */
package com.dranovik.esb.constants;

/**
 * @description 消费者处理顺序消息的结果: SUCCESS 消费成功, SUSPEND 稍后重试
 */
public enum SdkOrderAction {

    SUCCESS("SUCCESS"),
    SUSPEND("SUSPEND"),
    ;
    private final String code;

    SdkOrderAction(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
