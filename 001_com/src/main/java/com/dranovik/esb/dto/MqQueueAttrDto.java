package com.dranovik.esb.dto;

import java.io.Serializable;

/**
 * @description: mq topic 属性Dto
 *
 */
public class MqQueueAttrDto implements Serializable {

    private static final long serialVersionUID = 621405019660862800L;

    /**
     * 发送优先级
     */
    private String sendPriority;

    /**
     * 接收优先级
     */
    private String recvPriority;

    /**
     * 发送过期时间
     */
    private Long sendExpiration;

    /**
     * 接收过期时间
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

    public String getSendPriority() {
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
