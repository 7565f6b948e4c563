/*
 * Holds the SDK version label and build time as public string constants.
 */
package com.dranovik.rabbitmq.commom;

public class SdkVersion {
    public static final String CURRENT_SDK_VERSION = "v1.0.28";
    public static final String BUILT_TIME = "2022-09-15";
}
