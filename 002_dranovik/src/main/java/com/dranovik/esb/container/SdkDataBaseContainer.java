/*
 * Shared static buffers and bookkeeping for the SDK's logging and reconnect handling. The two
 * LinkedBlockingQueues are created without a capacity, so they are bounded only by
 * Integer.MAX_VALUE. Producers can offer log DTOs from any thread, while a consumer thread takes
 * them in FIFO order. The remaining maps key by string either a SystemInteractionType or a
 * RunnableScheduledFuture. Holding the future is what lets a heartbeat task scheduled elsewhere be
 * cancelled or checked later.
 */
package com.dranovik.esb.container;

import com.dranovik.esb.common.simple.dto.ErrorLogDto;
import com.dranovik.esb.common.simple.dto.MsgLogDto;
import com.dranovik.esb.constants.SystemInteractionType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableScheduledFuture;

/**
 * All fields are public, static and not final. Every user therefore shares the same instances, and
 * a reassignment affects all callers.
 */
public class SdkDataBaseContainer {

    /**
     * 短期消息日志队列
     */
    public static LinkedBlockingQueue<MsgLogDto> MESSAGE_LOG_QUEUE = new LinkedBlockingQueue<>();

    /**
     * 错误消息日志队列
     */
    public static LinkedBlockingQueue<ErrorLogDto> ERROR_LOG_QUEUE = new LinkedBlockingQueue<>();

    /**
     * 错误日志的重连record
     */
    public static ConcurrentHashMap<String, SystemInteractionType> ERROR_LOG_RECORD = new ConcurrentHashMap<>();

    /**
     * 接收心跳的重连record
     */
    public static ConcurrentHashMap<String, RunnableScheduledFuture<?>> KEEP_ALIVE_RECV_RECORD = new ConcurrentHashMap<>();

    /**
     * 发送心跳的重连record
     */
    public static ConcurrentHashMap<String, RunnableScheduledFuture<?>> KEEP_ALIVE_SEND_RECORD = new ConcurrentHashMap<>();

    /**
     * MQ发送消息时的重连record
     */
    public static ConcurrentHashMap<String, SystemInteractionType> MESSAGE_LOG_RECORD = new ConcurrentHashMap<>();

    /**
     * 更新路由规则接收重连record
     */
    public static ConcurrentHashMap<String, SystemInteractionType> RELOAD_ROUTE_RULES_RECV_RECORD = new ConcurrentHashMap<>();

    /**
     * 更新路由规则发送重连record
     */
    public static ConcurrentHashMap<String, SystemInteractionType> RELOAD_ROUTE_RULES_SEND_RECORD = new ConcurrentHashMap<>();

    /**
     * 更新分片键 请求信息重连record
     */
    public static ConcurrentHashMap<String, SystemInteractionType> RELOAD_SHARDING_KEY_REQUEST_RECORD = new ConcurrentHashMap<>();

    /**
     * 更新分片键 响应信息重连record
     */
    public static ConcurrentHashMap<String, SystemInteractionType> RELOAD_SHARDING_KEY_RESPONSE_RECORD = new ConcurrentHashMap<>();

    /**
     * SDK 与接口机交互信息record
     */
    public static ConcurrentHashMap<String, SystemInteractionType> SDK_NOTICE_RECODE = new ConcurrentHashMap<>();

}
