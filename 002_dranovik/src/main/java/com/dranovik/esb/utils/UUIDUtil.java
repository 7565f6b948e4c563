/*
 * Produces random ids from Jackson's UUID generator as 32 hex digits without dashes, or as a
 * 26-character prefix or a 10-character slice. It also produces name-based UUIDs from a string.
 */
package com.dranovik.esb.utils;

import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.util.UUID;

//UUID 工具类
public class UUIDUtil {
    private static final String key = "SDKUUID";
    private static ObjectIdGenerators.UUIDGenerator uuidGenerator = new ObjectIdGenerators.UUIDGenerator();

    public static String getUUID() {
        return uuidGenerator.generateId(key).toString().replace("-", "");
    }

    public static String get26UUID() {
        return uuidGenerator.generateId(key).toString().replace("-", "").substring(0, 26);
    }

    public static String get10UUID() {
        return uuidGenerator.generateId(key).toString().replace("-", "").substring(3, 13);
    }

    //根据名称生成 UUID
    public static String getUUID(String str) {
        if (StringUtils.isEmpty(str)) {
            str = getUUID();
        }
        // The same input always yields the same UUID. Bytes come from the platform default
        // charset, and empty input is first replaced by a random id.
        return UUID.nameUUIDFromBytes(str.getBytes()).toString();
    }

}
