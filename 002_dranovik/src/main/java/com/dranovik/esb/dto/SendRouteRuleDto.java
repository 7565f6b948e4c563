/*
 * Send routing rule for one endpoint and type and subtype pair. limitFrequency is a boxed Integer
 * that may be null, and isRequest is text, not a boolean.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

public class SendRouteRuleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * EndPoint信息
     */
    private String endPoint;

    /**
     * 类型
     */
    private String type;

    /**
     * 子类型
     */
    private String styp;

    /**
     * 是否请求
     */
    private String isRequest;

    /**
     * 限制频率
     */
    private Integer limitFrequency;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStyp() {
        return styp;
    }

    public void setStyp(String styp) {
        this.styp = styp;
    }

    public Integer getLimitFrequency() {
        return limitFrequency;
    }

    public void setLimitFrequency(Integer limitFrequency) {
        this.limitFrequency = limitFrequency;
    }

    public String getIsRequest() {
        return isRequest;
    }

    public void setIsRequest(String isRequest) {
        this.isRequest = isRequest;
    }
}
