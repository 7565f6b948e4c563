/*
 * Creates the SDK's shared executors once, when the class is first used, and names their threads
 * with Guava's ThreadFactoryBuilder. That builder fills %d with a counter starting at 0, which
 * gives names such as HeartBeatService-pool-0. The scheduled pools have a fixed core size of 3 for
 * heartbeats and 2 for both the route-rules send pool and the sharding-key request pool. Their
 * delay queue is unbounded, so scheduling is not refused for lack of room.
 */
package com.dranovik.esb.container;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each plain ThreadPoolExecutor here has 3 core threads, at most 10 threads and a queue of
 * capacity 1. Threads above the core count are kept idle for 600000 ms, which is ten minutes. With
 * 3 busy threads, a fourth task fills the queue slot and a fifth starts a new thread. Once 10
 * threads are busy and the slot is taken, the default AbortPolicy throws
 * RejectedExecutionException to the caller.
 */
public class ThreadsBaseContainer {

    /**
     * 心跳检测 线程池
     */
    public static ScheduledThreadPoolExecutor HEART_BEAT_SERVICE_POOL = new ScheduledThreadPoolExecutor(3, new ThreadFactoryBuilder()
            .setNameFormat("HeartBeatService-pool-%d").build());

    /**
     * 消息中心轨迹服务 线程池
     */
    public static ThreadPoolExecutor MESSAGE_TRACE_SERVICE_POOL = new ThreadPoolExecutor(3, 10, 10 * 60 * 1000, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1), new ThreadFactoryBuilder()
            .setNameFormat("messageTraceService-pool-%d").build());

    /**
     * 错误日志服务 线程池
     */
    public static ThreadPoolExecutor ERROR_LOG_SERVICE_POOL = new ThreadPoolExecutor(3, 10, 10 * 60 * 1000, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1), new ThreadFactoryBuilder()
            .setNameFormat("errorLogService-pool-%d").build());


    /**
     * 更新路由规则对应的发送服务 线程池
     */
    public static ScheduledThreadPoolExecutor RELOAD_ROUTE_RULES_SEND_SERVICE_POOL = new ScheduledThreadPoolExecutor(2, new ThreadFactoryBuilder()
            .setNameFormat("Reload-route-rules-send-Service-pool-%d").build());

    /**
     * 更新路由规则对应的接收服务 线程池
     */
    public static ThreadPoolExecutor RELOAD_ROUTE_RULES_RECV_SERVICE_POOL = new ThreadPoolExecutor(3, 10, 10 * 60 * 1000, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1), new ThreadFactoryBuilder()
            .setNameFormat("Reload-route-rules-recv-Service-pool-%d").build());

    /**
     * 更新分片键请求对应的 发送服务 线程池
     */
    public static ScheduledThreadPoolExecutor RELOAD_SHARDING_KEY_REQUEST_SERVICE_POOL = new ScheduledThreadPoolExecutor(2, new ThreadFactoryBuilder()
            .setNameFormat("Reload-sharding-key-bySql-request-Service-pool-%d").build());

    /**
     * 更新分片键响应对应的 接收服务 线程池
     */
    public static ThreadPoolExecutor RELOAD_RESPONSE_MSG_RECV_SERVICE_POOL = new ThreadPoolExecutor(3, 10, 10 * 60 * 1000, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1), new ThreadFactoryBuilder()
            .setNameFormat("Reload-response-msg-recv-Service-pool-%d").build());


    /**
     * SDK 通知服务 线程池
     */
    public static ThreadPoolExecutor SDK_NOTICE_SERVICE_POOL = new ThreadPoolExecutor(3, 10, 10 * 60 * 1000, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1), new ThreadFactoryBuilder()
            .setNameFormat("sdk-notice-pool-%d").build());

}
