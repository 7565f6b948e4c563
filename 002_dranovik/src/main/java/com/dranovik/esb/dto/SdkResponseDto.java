/*
 * Holds a response code and description as strings; the code can be matched against a ReturnCode
 * by comparing it with getCode using equals.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

/**
 * ESB服务端响应码及描述
 */
public class SdkResponseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;

    private String desc;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
