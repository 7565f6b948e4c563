/*
 * Acts as a process-wide registry: every field is a public static map, each created as a
 * ConcurrentHashMap, that other classes fill and read directly to share RabbitMQ channels,
 * connections, producer info and endpoint-status bookkeeping across threads. No method guards the
 * maps, so any ordering, such as registering a channel before a listener looks it up, is up to the
 * callers. AbstractMessageListener, for example, reads the consumer channel map with the key
 * serviceType + "_" + OperateType.RECV.type, so the code that registers that channel must build
 * the key the same way. ConcurrentHashMap rejects null keys and values, so a put with either
 * throws NullPointerException.
 */
package com.dranovik.rabbitmq.container;

import com.dranovik.esb.dto.KeepAliveDto;
import com.dranovik.esb.dto.ProducerInfoDto;
import com.dranovik.rabbitmq.utils.RabbitConnection;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * 存放直连MQ, 以及向ESB注册MQ 的容器
 *
 */
public class EsbClientChannelContainer {

    /**
     * RabbitMQ Consumer Channels
     */
    public static ConcurrentHashMap<String, Channel> MESSAGE_CONSUMER_RBMQ_CHANNEL = new ConcurrentHashMap<String, Channel>();

    /**
     * RabbitMQ Producer Channels
     */
    public static ConcurrentHashMap<String, Channel> MESSAGE_PRODUCER_RBMQ_CHANNEL = new ConcurrentHashMap<String, Channel>();

    /**
     * key : serviceType , value: RabbitMQ consumer listener Channels
     */
    public static ConcurrentHashMap<String, Channel> LISTENER_CHANNEL_TABLE = new ConcurrentHashMap<String, Channel>();

    /**
     * MQ处于初始化状态时,存放消息堆积的 RabbitMQ Channels
     */
    public static ConcurrentHashMap<String, Channel> SNED_OTHERS_RBMQ_CHANNEL = new ConcurrentHashMap<String, Channel>();

    /**
     * 直连ESB,消费消息的二级服务,在容错的时候存放消费消息的 RabbitMQ Channels
     */
    public static ConcurrentHashMap<String, Channel> MESSAGE_RECV_RBMQ_CHANNEL = new ConcurrentHashMap<String, Channel>();

    /**
     * 直连ESB,发布消息的二级服务,在容错的时候存放发布消息的 RabbitMQ Channels
     */
    public static ConcurrentHashMap<String, Channel> MESSAGE_SEND_RBMQ_CHANNEL = new ConcurrentHashMap<String, Channel>();

    /**
     * 存放接收路由规则重载消息的 RabbitMQ Channels
     */
    public static ConcurrentHashMap<String, Channel> RELOAD_ROUTE_RULES_RECV_RBMQ_CHANNEL = new ConcurrentHashMap<String, Channel>();

    /**
     * key : mqName  ,value : ProducerInfoDto
     */
    public static Map<String, ProducerInfoDto> TYPE_MQ_PRODUCER_INFO_MAPPING=new ConcurrentHashMap<String,ProducerInfoDto>();

    /**
     * 存放需要向对方端点广播的端点connection对象
     */
    public static ConcurrentHashMap<String,Connection> ENDPOINT_RABBITMQ_CONNECTION = new ConcurrentHashMap<String, Connection>();

    /**
     * Holds RabbitConnection wrappers beside the raw Connection objects in
     * ENDPOINT_RABBITMQ_CONNECTION; the two maps are separate, so filling one does not fill the
     * other.
     */
    public static ConcurrentHashMap<String ,RabbitConnection> ENDPOINT_RABBIT_CONNECTION =new ConcurrentHashMap<>();

    /**
     * 存放已消费消息的connsumerTag table
     */
    public static ConcurrentHashMap<String, String> CONSUMER_LISTENER_TABLE = new ConcurrentHashMap<String, String>();

    /**
     * 记录checkEndpointStatus最后一次成功向esb发送请求的时间戳
     */
    public static ConcurrentHashMap<String, Long> CHECK_ENDPOINT_STATUS_LAST_TIMESTAMP = new ConcurrentHashMap<String, Long>();

    /**
     * str:serviceType ,list :endpoints
     */
    public static ConcurrentHashMap<String, List<KeepAliveDto>> CHECK_ENDPOINT_STATUS_LAST_INFO = new ConcurrentHashMap<String, List<KeepAliveDto>>();

}
