/*
 * Result of one send attempt: a success flag, a state code, a description, and the message id and
 * trace id when known.
 */
package com.dranovik.esb.dto;

import com.dranovik.esb.common.simple.constant.enums.ReturnCode;

import java.io.Serializable;

public class ProducerSendResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean sendSuccess;

    private String sendState;

    private String sendDesc;

    private String mgId;

    private String traceId;

    public ProducerSendResult() {
    }

    /**
     * Takes the code and description from the ReturnCode and leaves mgId and traceId null. A null
     * returnCode throws a NullPointerException at getCode.
     */
    public ProducerSendResult(boolean sendSuccess, ReturnCode returnCode) {
        this.sendSuccess = sendSuccess;
        this.sendState = returnCode.getCode();
        this.sendDesc = returnCode.getDesc();
    }

    /**
     * Stores every field as given, with no check that sendSuccess matches sendState.
     */
    public ProducerSendResult(boolean sendSuccess, String sendState, String sendDesc, String mgId, String traceId) {
        this.sendSuccess = sendSuccess;
        this.sendState = sendState;
        this.sendDesc = sendDesc;
        this.mgId = mgId;
        this.traceId = traceId;
    }

    public boolean isSendSuccess() {
        return sendSuccess;
    }

    public void setSendSuccess(boolean sendSuccess) {
        this.sendSuccess = sendSuccess;
    }


    public String getSendDesc() {
        return sendDesc;
    }

    public void setSendDesc(String sendDesc) {
        this.sendDesc = sendDesc;
    }

    public String getSendState() {
        return sendState;
    }

    public void setSendState(String sendState) {
        this.sendState = sendState;
    }

    public String getMgId() {
        return mgId;
    }

    public void setMgId(String mgId) {
        this.mgId = mgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Each string value is wrapped in single quotes, and a null value prints as 'null'.
     */
    @Override
    public String toString() {
        return "ProducerSendResult{" +
                "sendSuccess=" + sendSuccess +
                ", sendState='" + sendState + '\'' +
                ", sendDesc='" + sendDesc + '\'' +
                ", mgId='" + mgId + '\'' +
                ", traceId='" + traceId + '\'' +
                '}';
    }
}
