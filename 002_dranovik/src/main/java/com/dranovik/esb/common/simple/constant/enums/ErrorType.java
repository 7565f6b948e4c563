/*
 * Alert levels; each carries a type code equal to its name and a Chinese description, held in
 * public fields.
 */
package com.dranovik.esb.common.simple.constant.enums;

/**
 * @description 代表告警级别(WARN:告警信息,INFO:正常信息, ERROR:错误信息)
 */
public enum ErrorType {

    WARN("WARN", "告警信息"),
    INFO("INFO", "正常信息"),
    ERROR("ERROR", "错误信息");

    private ErrorType() {
    }

    ErrorType(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String type;
    public String desc;

}
