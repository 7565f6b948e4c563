/*
 * RabbitMQ settings: exchange types, prefetch, routing pattern, virtual host, durability and
 * acknowledgement mode. Also holds queue expiration times and MQ type names. The expirations are
 * milliseconds, and most are strings built by int arithmetic plus concatenation, for example
 * 72*60*60*1000 gives "259200000".
 */
package com.dranovik.esb.common.simple.constant;

/**
 * @description MQ相关常量
 */
public class MqConstant {

    /**
     * Exchange type names as RabbitMQ spells them.
     */
    public static final String RABBIT_MQ_FANOUT = "fanout";

    public static final String RABBIT_MQ_DIRECT = "direct";

    public static final String RABBIT_MQ_TOPIC = "topic";

    /**
     * 每次只处理一条消息
     */
    public static final Integer RABBIT_MQ_CONSUMER_QOS = 1;

    /**
     * In a topic exchange, "#" matches zero or more words, so the binding receives every routing
     * key.
     */
    public static final String RABBIT_MQ_ROUTING_KEY = "#";

    /**
     * "/" is RabbitMQ's default virtual host.
     */
    public static final String RABBIT_MQ_VIRTUAL_HOST = "/";

    public static final boolean RABBIT_MQ_DURABLE = true;

    /**
     * 默认不自动确认消息 防止异常情况下丢失消息
     */
    public static final boolean RABBIT_MQ_AUTO_ACK = false;
    /**
     * 默认队列超时24小时
     */
    public static final long DEFAULT_EXPIRATION = 24 * 60 * 60 * 1000L;

    /**
     * 默认队列超时心跳超时120分钟
     */
    public static final String DEFAULT_KEEPALIVE_EXPIRATION = 120 * 60 * 1000 + "";

    /**
     * 默认队列超时 重新加载路由信息队列超时120分钟
     */
    public static final String DEFAULT_RELOAD_ROUTLES_EXPIRATION = 120 * 60 * 1000 + "";
    /**
     * 消息记录日志超时队列超时
     */
    public static final String DEFAULT_MESSAGE_LOG_EXPIRATION = 72 * 60 * 60 * 1000 + "";

    /**
     * 错误日志超时队列超时
     */
    public static final String DEFAULT_ERROR_LOG_EXPIRATION = 12 * 60 * 60 * 1000 + "";

    /**
     * MQ product type names, compared as plain strings.
     */
    public static final String MQ_TYPE_ROCKETMQ = "ROCKETMQ";

    public static final String MQ_TYPE_IBMMQ = "IBMMQ";
    public static final String MQ_TYPE_RABBITMQ = "RABBITMQ";
    public static final String MQ_TYPE_ACTIVEMQ = "ACTIVEMQ";
}
