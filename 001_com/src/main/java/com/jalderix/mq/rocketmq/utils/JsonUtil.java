/*
 * Converts between JSON text and objects through one shared Jackson ObjectMapper; both methods
 * pass Jackson's IOException on to the caller.
 */
package com.jalderix.mq.rocketmq.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * 控制台API数据的JSON工具类
 */
public class JsonUtil {

    /**
     * An ObjectMapper is thread-safe once configured, so this one static instance serves every
     * call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T jsonToObject(String json, TypeReference<T> typeReference) throws IOException {
        return MAPPER.readValue(json, typeReference);
    }

    public static String toJSONString(Object obj) throws IOException {
        return MAPPER.writeValueAsString(obj);
    }
}
