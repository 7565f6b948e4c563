/*
 * Carries one heartbeat report: the endpoint, service, method and operation types, heartbeat and
 * SDK status, host IP and MAC address, and the heartbeat time. Every field is a String except
 * heartTime, and none is checked or defaulted.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 心跳信息, 也作为客户端状态返回
 */
public class KeepAliveDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String endPoint;

    private String serviceType;

    private String methodType;

    private String operationType;

    /**
     * heartStatus and sdkStatus are plain strings, so KeepAliveStatus type values such as ONLINE
     * and OFFLINE can be stored in them.
     */
    private String heartStatus;

    private String sdkStatus;

    private String ip;

    private String mac;

    private Date heartTime;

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

    public String getMethodType() {
        return methodType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getHeartStatus() {
        return heartStatus;
    }

    public void setHeartStatus(String heartStatus) {
        this.heartStatus = heartStatus;
    }

    public String getSdkStatus() {
        return sdkStatus;
    }

    public void setSdkStatus(String sdkStatus) {
        this.sdkStatus = sdkStatus;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Date getHeartTime() {
        return heartTime;
    }

    public void setHeartTime(Date heartTime) {
        this.heartTime = heartTime;
    }
}
