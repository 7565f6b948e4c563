/*
 * Five plain marker constants with no fields, codes or labels.
 */
package com.dranovik.esb.constants;

/**
 * @description 已启动的与ESB交互的后台服务
 */
public enum SystemInteractionType {

    ERROR_LOG,
    MESSAGE_LOG,
    RELOAD_ROUTE_RULES,
    SHARDING_KEY,
    SDK_NOTICE,
}
