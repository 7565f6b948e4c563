/*
 * Process-wide registry of SDK client state held in public static maps keyed by string.
 * ConcurrentHashMap lets threads read and write entries without extra locking, though a
 * check-then-put sequence across two calls is still not atomic. The fields are public and not
 * final, so any code can replace a whole map. A reader then keeps whatever reference it read
 * earlier.
 */
package com.dranovik.esb.container;

import com.dranovik.esb.dto.ReloadRoueRulesDto;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * SDK_AIRLINES_PROPERTIES starts as null, unlike the other maps, so it must be assigned before
 * anything reads it, or a NullPointerException follows.
 */
public class SdkClientBaseContainer {

    /**
     * 初始化数据信息容器
     */
    public static ConcurrentMap<String, InitializeResponseWebApi> INITIALIZE_INFO_CONTAINER = new ConcurrentHashMap<>();

    /**
     * endpoint登录信息容器
     */
    public static ConcurrentMap<String, EndpointResponseWebApi> LOGIN_INFO_CONTAINER = new ConcurrentHashMap<>();

    /**
     * SDK 基数据信息
     */
    public static ConcurrentMap<String, String> SDK_CLIENT_PROPERTIES = new ConcurrentHashMap<>();


    /**
     * SDK client 系统信息
     */
    public static ConcurrentMap<String, String> SDK_CLIENT_SYSTEM_CONTAINER = new ConcurrentHashMap<>();


    /**
     * 路由规则信息容器
     */
    public static ConcurrentMap<String, ReloadRoueRulesDto> SDK_CLIENT_ROUTE_RULES_CONTAINER = new ConcurrentHashMap<>();

    /**
     * 消息重试次数
     */
    public static ConcurrentMap<String, Integer> MESSAGE_RETRY_TIMES = new ConcurrentHashMap<>();

    /**
     * 消息最大容量
     */
    public static ConcurrentMap<String, Long> MAX_MESSAGE_SIZE = new ConcurrentHashMap<>();

    /**
     * 业务系统信息
     */
    public static ConcurrentMap<String, String> SDK_AIRLINES_PROPERTIES = null;

}
