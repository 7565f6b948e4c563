/*
 * Pairs a message tag with a request marker. isRequest is a String, not a boolean, so callers
 * compare its text.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

public class MessageRequestTypeDto implements Serializable {

    private static final long serialVersionUID = 7050896223911470635L;

    /**
     * 消息标签, 标识类型, Type+stype
     */
    private String msgPriTag;

    /**
     * 消息请求的类型
     */
    private String isRequest;

    public String getMsgPriTag() {
        return msgPriTag;
    }

    public void setMsgPriTag(String msgPriTag) {
        this.msgPriTag = msgPriTag;
    }

    public String getIsRequest() {
        return isRequest;
    }

    public void setIsRequest(String isRequest) {
        this.isRequest = isRequest;
    }
}
