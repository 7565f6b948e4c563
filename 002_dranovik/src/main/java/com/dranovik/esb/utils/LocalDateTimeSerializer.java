/*
 * Makes Jackson write LocalDateTime values in the DateUtils.NOW_TIME_FORMAT pattern by handing
 * that formatter to the jsr310 base serializer.
 */
package com.dranovik.esb.utils;

import java.time.format.DateTimeFormatter;

/**
 * LocalDateTime序列化, 格式为 {@link DateUtils#NOW_TIME_FORMAT}
 */
public class LocalDateTimeSerializer extends com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer {

    private static final long serialVersionUID = 1L;

    public LocalDateTimeSerializer() {
        super(DateTimeFormatter.ofPattern(DateUtils.NOW_TIME_FORMAT));
    }
}
