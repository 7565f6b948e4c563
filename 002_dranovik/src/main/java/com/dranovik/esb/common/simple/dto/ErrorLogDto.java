/*
 * Carries one error record: the endpoint, an error code and description, the stack trace as text,
 * an error type and when it happened. It is a mutable Serializable bean whose fields start null
 * and are never validated.
 */
package com.dranovik.esb.common.simple.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 错误日志, 由错误日志服务批量上送ESB
 */
public class ErrorLogDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String endPoint;

    /**
     * errorCode and errorDesc are plain strings, so a ReturnCode's getCode and getDesc values can
     * be stored here directly.
     */
    private String errorCode;

    private String errorDesc;

    private String errorStackTrace;

    private String errorType;

    /**
     * operateTime is a java.util.Date, which is mutable; the setter keeps the caller's instance,
     * so changing that Date afterwards changes this record too.
     */
    private Date operateTime;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public void setErrorStackTrace(String errorStackTrace) {
        this.errorStackTrace = errorStackTrace;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }
}
