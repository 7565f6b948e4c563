/*
 * Lets Jackson read LocalDateTime values from text in the DateUtils.NOW_TIME_FORMAT pattern by
 * passing that formatter to the jsr310 base deserializer.
 */
package com.dranovik.esb.utils;

import java.time.format.DateTimeFormatter;

/**
 * LocalDateTime反序列化, 格式为 {@link DateUtils#NOW_TIME_FORMAT}
 */
public class LocalDateTimeDeserializer extends com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer {

    private static final long serialVersionUID = 1L;

    public LocalDateTimeDeserializer() {
        super(DateTimeFormatter.ofPattern(DateUtils.NOW_TIME_FORMAT));
    }
}
