package com.dranovik.esb.container;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 存放 thread 的基础信息
 */
public class ThreadsBaseContainer {

    /**
     * 心跳线程池
     */
    public static ScheduledThreadPoolExecutor HEART_BEAT_SERVICE_POOL =
            new ScheduledThreadPoolExecutor(3,new ThreadFactoryBuilder().
            setNameFormat("HeartBeatService-pool-%d").build());


    /**
     * 消息日志处理线程池
     */
    public static ThreadPoolExecutor MESSAGE_TRACE_SERVICE_POOL =
            new ThreadPoolExecutor(3,10,600000L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1),
            new ThreadFactoryBuilder().setNameFormat("messageTraceService-pool-%d").build());

    /**
     * 异常日志处理线程池
     */
    public static ThreadPoolExecutor ERROR_LOG_SERVICE_POOL =
            new ThreadPoolExecutor(3,10,600000L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1),
            new ThreadFactoryBuilder().setNameFormat("errorLogService-pool-%d").build());

    /**
     * 重新更新加载 routerule 发送线程池
     */
    public static ScheduledThreadPoolExecutor RELOAD_ROUTE_RULES_SEND_SERVICE_POOL =
            new ScheduledThreadPoolExecutor(3,new ThreadFactoryBuilder().
            setNameFormat("Reload-route-rules-send-Service-pool-%d").build());

    /**
     * 重新更新加载 routerule 接收线程池
     */
    public static ThreadPoolExecutor RELOAD_ROUTE_RULES_RECV_SERVICE_POOL =
            new ThreadPoolExecutor(3,10,600000L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1),
            new ThreadFactoryBuilder().setNameFormat("Reload-route-rules-recv-Service-pool-%d").build());

    /**
     * reload-sharding-key 请求消息线程池（按sql加载）
     */
    public static ScheduledThreadPoolExecutor RELOAD_SHARDING_KEY_REQUEST_SERVICE_POOL =
            new ScheduledThreadPoolExecutor(3,new ThreadFactoryBuilder().
            setNameFormat("Reload-sharding-key-bySql-request-Service-pool-%d").build());

    /**
     * reload-response 接收消息线程池
     */
    public static ThreadPoolExecutor RELOAD_RESPONSE_MSG_RECV_SERVICE_POOL =
            new ThreadPoolExecutor(3,10,600000L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1),
            new ThreadFactoryBuilder().setNameFormat("Reload-response-msg-recv-Service-pool-%d").build());
}
