/*
 * Converts objects to and from JSON with one shared Jackson ObjectMapper. That mapper is given a
 * Java time module holding custom LocalDateTime serializer and deserializer classes.
 */
package com.dranovik.esb.utils;

import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.logging.LoggerProxy;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Json工具类
 */
public class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String objectToJson(Object obj) {
        String json = "";
        // Null input yields an empty string, which is also the value returned when serialization
        // fails.
        if (obj == null) {
            return json;
        }
        try {
            // Each call builds a fresh time module and registers it on the shared mapper before
            // writing, so LocalDateTime fields go through the custom serializer.
            JavaTimeModule timeModule = new JavaTimeModule();
            timeModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer());
            timeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer());
            //注册时间模块
            MAPPER.registerModule(timeModule);
            json = MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            LoggerProxy.errorLocal(ReturnCode.DEFAULT_ERROR, "Failed to serialize {} to json", obj.getClass().getName(), e);
        }
        return json;
    }

    public static <T> T jsonToObject(String jsonStr, TypeReference<T> typeReference) throws IOException {
        // Null or empty text returns null without parsing. Malformed JSON throws IOException to
        // the caller and is not logged here.
        if(!StringUtils.isNotEmpty(jsonStr)){
            return null;
        }
        JavaTimeModule timeModule = new JavaTimeModule();
        timeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer());
        timeModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer());
        //注册时间模块
        MAPPER.registerModule(timeModule);
        // The TypeReference carries full generic type details, such as a List's element type, to
        // the mapper.
        return MAPPER.readValue(jsonStr, typeReference);
    }
}
