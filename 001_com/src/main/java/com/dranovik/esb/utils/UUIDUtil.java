package com.dranovik.esb.utils;

import com.fasterxml.jackson.annotation.ObjectIdGenerators;

/**
 * com.dranovik.esb.utils
 */
public class UUIDUtil {
  private static final String key = "SDKUUID";

  private static ObjectIdGenerators.UUIDGenerator uuidGenerator = new ObjectIdGenerators.UUIDGenerator();

  public static String getUUID() {
    return uuidGenerator.generateId(key).toString().replace("-", "");
  }
}
