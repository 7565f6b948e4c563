/*
 * Queue attributes for sending and receiving, namely priorities as strings and lifetimes in
 * milliseconds. The lifetimes are boxed Longs, so null means unset, and unboxing a null would
 * throw a NullPointerException.
 */
package com.dranovik.esb.dto;

import com.dranovik.esb.utils.StringUtils;

import java.io.Serializable;

public class MqQueueAttrDto implements Serializable {

    private static final long serialVersionUID = 621405019660862800L;

    /**
     * 队列发送消息时的消息优先级, 默认为 1
     */
    private String sendPriority;

    /**
     * 队列接收消息时的消息优先级
     */
    private String recvPriority;

    /**
     * 队列发送消息时设置的消息生命周期, 精确到毫秒
     */
    private Long sendExpiration;

    /**
     * 队列接收信息时设置的消息生命周期, 精确到毫秒
     */
    private Long recvExpiration;

    public MqQueueAttrDto() {
    }

    public MqQueueAttrDto(String sendPriority, String recvPriority, Long sendExpiration, Long recvExpiration) {
        this.sendPriority = sendPriority;
        this.recvPriority = recvPriority;
        this.sendExpiration = sendExpiration;
        this.recvExpiration = recvExpiration;
    }

    /**
     * When StringUtils.isEmpty reports the value as empty, the getter writes "1" into the field
     * before returning it. A read can therefore change the object, and every later read and
     * serialization sees "1". recvPriority has no such default.
     */
    public String getSendPriority() {
        if (StringUtils.isEmpty(sendPriority)) {
            this.sendPriority = "1";
        }
        return sendPriority;
    }

    public void setSendPriority(String sendPriority) {
        this.sendPriority = sendPriority;
    }

    public String getRecvPriority() {
        return recvPriority;
    }

    public void setRecvPriority(String recvPriority) {
        this.recvPriority = recvPriority;
    }

    public Long getSendExpiration() {
        return sendExpiration;
    }

    public void setSendExpiration(Long sendExpiration) {
        this.sendExpiration = sendExpiration;
    }

    public Long getRecvExpiration() {
        return recvExpiration;
    }

    public void setRecvExpiration(Long recvExpiration) {
        this.recvExpiration = recvExpiration;
    }
}
