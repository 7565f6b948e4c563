/*
 * Returns a channel by key for an endpoint, keeping one RabbitConnection per endpoint in the
 * container's shared map and creating it on first use.
 */
package com.dranovik.rabbitmq.utils;

import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.logging.LogConsumer;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.rabbitmq.container.EsbClientChannelContainer;
import com.rabbitmq.client.Channel;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitmqUtils {

    private RabbitmqUtils() {

    }

    private static Logger logger = LoggerFactory.getLogger(RabbitmqUtils.class);

    /**
     * 获取 mq通道
     * <p>
     * 保障通道的唯一性
     */
    public static synchronized Channel getChannel(String key, String endpoint, MqInfoDto mqInfo) {
        try {
            // Holding the class lock for the whole lookup-or-create means two threads cannot build
            // two connections for the same endpoint.
            ConcurrentHashMap<String, RabbitConnection> endpointRabbitConnection = EsbClientChannelContainer.ENDPOINT_RABBIT_CONNECTION;
            RabbitConnection rabbitConnection = endpointRabbitConnection.get(endpoint);
            if (rabbitConnection != null) {
                return rabbitConnection.getChannel(key, endpoint, mqInfo);
            } else {
                LogConsumer.info("creating consumer mq connection channel... ,endpoint: {} , key: {}", endpoint, key);
                // Registered before the channel is requested, so later calls reuse this connection
                // even if this first channel request fails; the mqInfo passed on later calls only
                // feeds queue declarations.
                RabbitConnection newConnection = new RabbitConnection(mqInfo);
                endpointRabbitConnection.put(endpoint, newConnection);
                return newConnection.getChannel(key, endpoint, mqInfo);
            }
        } catch (Exception e) {
            // Any exception, such as a wrapped channel-creation failure or a non-numeric port, is
            // logged and turned into null, so callers must check for null.
            logger.error("failed to create mq channel,Key {} ,endpoint {} ,mqInfo: {}", key, endpoint, JsonUtil.objectToJson(mqInfo), e);
            return null;
        }
    }
}
