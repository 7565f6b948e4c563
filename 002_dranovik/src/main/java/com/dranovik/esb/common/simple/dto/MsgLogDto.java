/*
 * Carries one message log record: the sending endpoint, service and operation types, the message
 * body, the original message ID, the receiving endpoints, and start and end times. It is a mutable
 * Serializable bean whose fields start null and are stored as given.
 */
package com.dranovik.esb.common.simple.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 消息日志, 由消息日志服务批量上送ESB
 */
public class MsgLogDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String endPoint;

    private String serviceType;

    private String operateType;

    private String msgContent;

    private String originalMsgId;

    /**
     * Holds one entry per receiving endpoint; the setter keeps the given list reference rather
     * than copying it, so the caller's later edits show through.
     */
    private List<String> recvEndpoints;

    /**
     * operateTime and operateEndTime bound the operation; subtracting their getTime values gives
     * elapsed milliseconds, for example 12:00:00.000 to 12:00:00.250 gives 250.
     */
    private Date operateTime;

    private Date operateEndTime;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getOriginalMsgId() {
        return originalMsgId;
    }

    public void setOriginalMsgId(String originalMsgId) {
        this.originalMsgId = originalMsgId;
    }

    public List<String> getRecvEndpoints() {
        return recvEndpoints;
    }

    public void setRecvEndpoints(List<String> recvEndpoints) {
        this.recvEndpoints = recvEndpoints;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public Date getOperateEndTime() {
        return operateEndTime;
    }

    public void setOperateEndTime(Date operateEndTime) {
        this.operateEndTime = operateEndTime;
    }
}
