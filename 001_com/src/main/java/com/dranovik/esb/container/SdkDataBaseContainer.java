package com.dranovik.esb.container;

import com.dranovik.esb.constants.SystemInteractionType;
import com.dranovik.esb.dto.ErrorLogDto;
import com.dranovik.esb.dto.MsgLogDto;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 *
 * 存放data基础信息的容器
 *
 */
public class SdkDataBaseContainer {

    /**
     * <b>messageLog消息日志缓存容器</b>
     */
    public static LinkedBlockingQueue<MsgLogDto> MESSAGE_LOG_QUEUE = new LinkedBlockingQueue<>();

    /**
     * <b>errorLog消息日志缓存容器</b>
     */
    public static LinkedBlockingQueue<ErrorLogDto> ERROR_LOG_QUEUE = new LinkedBlockingQueue<>();

    /**
     * <b>errorLog消息记录容器</b>
     */
    public static ConcurrentHashMap<String, SystemInteractionType> ERROR_LOG_RECORD =
            new ConcurrentHashMap<>();

    /**
     * keepAlive消息接收记录map容器
     */
    public static ConcurrentHashMap<String, SystemInteractionType> KEEP_ALIVE_RECV_RECORD =
            new ConcurrentHashMap<>();

    /**
     * keepAlive消息发送记录map容器
     */
    public static ConcurrentHashMap<String, SystemInteractionType> KEEP_ALIVE_SEND_RECORD =
            new ConcurrentHashMap<>();

    /**
     * messageLog消息日志记录容器
     */
    public static ConcurrentHashMap<String, SystemInteractionType> MESSAGE_LOG_RECORD =
            new ConcurrentHashMap<>();

    /**
     * ReloadRouteRules消息 接收记录map容器
     */
    public static ConcurrentHashMap<String, SystemInteractionType> RELOAD_ROUTE_RULES_RECV_RECORD =
            new ConcurrentHashMap<>();

    /**
     * ReloadRouteRules消息 发送记录map容器
     */
    public static ConcurrentHashMap<String, SystemInteractionType> RELOAD_ROUTE_RULES_SEND_RECORD =
            new ConcurrentHashMap<>();

    /**
     * ReloadShardingKey系列消息 请求记录map容器
     */
    public static ConcurrentHashMap<String, SystemInteractionType> RELOAD_SHARDING_KEY_REQUEST_RECORD =
            new ConcurrentHashMap<>();

    /**
     * ReloadShardingKey系列消息 响应记录map容器
     */
    public static ConcurrentHashMap<String, SystemInteractionType> RELOAD_SHARDING_KEY_RESPONSE_RECORD =
            new ConcurrentHashMap<>();
}
