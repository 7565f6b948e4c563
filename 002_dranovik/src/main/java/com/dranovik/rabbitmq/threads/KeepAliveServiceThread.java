/*
 * Sends one heartbeat per run for a service type and direction (send or receive) over RabbitMQ.
 * run looks up the init response by service type and the login response by serviceType_type, and
 * sets the SDK status from whether the matching consumer or producer channel is open. It then
 * builds a KeepAliveDto, serializes it to JSON and publishes it as a persistent message to the
 * keep-alive send queue. When the producer channel is found closed, getProducerChannelStatus tries
 * to open a replacement under a lock on EsbClient.class and stores it back in the shared producer
 * channel map. Missing setup data or a missing channel makes the run log and return without
 * sending.
 */
package com.dranovik.rabbitmq.threads;

import com.dranovik.esb.common.simple.constant.MqConstant;
import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.constants.KeepAliveStatus;
import com.dranovik.esb.constants.SdkServiceType;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.dto.KeepAliveDto;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;
import com.dranovik.rabbitmq.client.EsbClient;
import com.dranovik.rabbitmq.container.EsbClientChannelContainer;
import com.dranovik.rabbitmq.utils.RabbitmqUtils;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single-pass thread: each run sends at most one heartbeat and then ends.
 */
public class KeepAliveServiceThread extends Thread {

    private static final String LOGGER_INNER = "KeepAliveServiceThread";
    /**
     * Key into the init container and first half of the login and channel key; also sent in the
     * DTO and as the SERVICE_TYPE header.
     */
    private String serviceType;
    /**
     * Its type string picks the check: RECV (case-insensitive) checks the consumer channel, and
     * every other value checks the producer channel.
     */
    private OperateType operateType;

    public KeepAliveServiceThread(String serviceType, OperateType operateType) {
        this.serviceType = serviceType;
        this.operateType = operateType;
    }
    
    private static Logger logger_ = LoggerFactory.getLogger(KeepAliveServiceThread.class);
    
    @Override
    public void run() {
        try {
            String mType = operateType.type;
            // Login info and both channel maps share this key; for example, serviceType ORDER with
            // type SEND gives ORDER_SEND.
            String key = serviceType + "_" + mType;
            InitializeResponseWebApi initResponse = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
            EndpointResponseWebApi endpointResponse = SdkClientBaseContainer.LOGIN_INFO_CONTAINER.get(key);
            // Both lookups must succeed; either one missing ends this run without a heartbeat.
            if (initResponse == null) {
                logger_.error("{} - Keep Alive {} Service Thread is not ready!", LOGGER_INNER, mType);
                return;
            }
            if (endpointResponse == null) {
                logger_.error("{} - Keep Alive {} Service Thread is not ready - !", LOGGER_INNER, mType);
                return;
            }
            // Points the init response's MqInfoDto at the keep-alive queue and topic exchange
            // before it is handed to RabbitmqUtils.getChannel below.
            MqInfoDto mqInfo = initResponse.getMqInfoDto();
            mqInfo.setSendQueueName(MqDeclare.ESB_KEEP_ALIVE_SEND_QUEUE.name);
            mqInfo.setRbMqExchangeType("topic");
            mqInfo.setRbMqExchange(MqDeclare.ESB_KEEP_ALIVE_EXCHANGE.name);


            String endpoint = endpointResponse.getEndpoint();
            KeepAliveDto keepAlive = new KeepAliveDto();
            // heartStatus is fixed at ONLINE for every heartbeat; channel health is reported
            // separately through sdkStatus.
            String heartStatus = KeepAliveStatus.ONLINE.type;
            String sdkStatus = null;
            // Receive side only reports the consumer channel state: a closed or missing channel
            // gives OFFLINE, with no reconnect attempt here.
            if (OperateType.RECV.type.equalsIgnoreCase(mType)) {
                Channel channel = EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL.get(key);
                if (channel != null) {
                    if (channel.isOpen()) {
                        sdkStatus = KeepAliveStatus.ONLINE.type;
                    } else {
                        sdkStatus = KeepAliveStatus.OFFLINE.type;
                        LoggerProxy.warnLocal(ReturnCode.MQ_CONNECTION_ANOMALY_CLOSED,
                                "{} Consumer Mq connection was anomaly closed, system will retry connect Mq, please check network if works.", mType);
                    }
                } else {
                    sdkStatus = KeepAliveStatus.OFFLINE.type;
                }
            } else {
                // A closed producer channel goes through getProducerChannelStatus, which may
                // reconnect and then report ONLINE; a missing one is simply OFFLINE.
                Channel channel = EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.get(key);
                if (channel != null) {
                    if (channel.isOpen()) {
                        sdkStatus = KeepAliveStatus.ONLINE.type;
                    } else {
                        sdkStatus = this.getProducerChannelStatus(key, endpointResponse, endpoint, channel);
                    }
                } else {
                    sdkStatus = KeepAliveStatus.OFFLINE.type;
                }
            }
            keepAlive.setEndPoint(endpoint);
            keepAlive.setHeartTime(new Date());
            keepAlive.setIp(endpointResponse.getIp());
            keepAlive.setMac(endpointResponse.getMac());
            keepAlive.setMethodType(mType);
            keepAlive.setServiceType(serviceType);
            keepAlive.setHeartStatus(heartStatus);
            keepAlive.setOperationType("SDK");
            keepAlive.setSdkStatus(sdkStatus);
            String keepAliveJson = JsonUtil.objectToJson(keepAlive);

            // send keep alive
            Channel channel = RabbitmqUtils.getChannel(SdkServiceType.KEEPALIVE.code, endpoint, mqInfo);
            // This channel is fetched with the KEEPALIVE service code, apart from the consumer or
            // producer channel checked above; without it no heartbeat is sent this run.
            if (channel == null) {
                logger_.error("{} {}-{} - Failed to create MQ channel ,service: {}", endpoint, ReturnCode.CONNECT_MQ_ERROR.getCode(), ReturnCode.CONNECT_MQ_ERROR.getDesc(), SdkServiceType.KEEPALIVE.code);
                return;
            }
            // The headers repeat the service type, operate type and endpoint from the JSON body.
            Map<String, Object> headers = new HashMap<>(5);
            AMQP.BasicProperties properties = null;
            try {
                headers.put("SERVICE_TYPE", serviceType);
                headers.put("OPERATE_TYPE", mType);
                headers.put("ENDPOINT", endpoint);

                // Publishing to the default exchange "" routes by queue name, so the message goes
                // straight to the keep-alive send queue rather than through the topic exchange set
                // on mqInfo.
                properties = new AMQP.BasicProperties().builder()
                        //2 hours ttl
                        .expiration(MqConstant.DEFAULT_KEEPALIVE_EXPIRATION)
                        //build durable message
                        .deliveryMode(2)
                        .headers(headers)
                        .build();
                // send message
                channel.basicPublish("", MqDeclare.ESB_KEEP_ALIVE_SEND_QUEUE.name, properties, keepAliveJson.getBytes(StandardCharsets.UTF_8));
                LoggerProxy.info("{} - Sent {} keep alive successfully, Endpoint : {},  data : {}", LOGGER_INNER, mType, endpointResponse.getEndpoint(), keepAliveJson);
            } catch (IOException e) {
                // One immediate retry with the same properties and body; a second failure is only
                // logged, so this heartbeat is dropped.
                try {
                    channel.basicPublish("", MqDeclare.ESB_KEEP_ALIVE_SEND_QUEUE.name, properties, keepAliveJson.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    LoggerProxy.warnLocal(ReturnCode.PRODUCER_FAILED,
                            "{} - Failed to send {} keep alive...  Endpoint : {} ", LOGGER_INNER, mType, endpointResponse.getEndpoint(), ex);
                }
            }
        } catch (Exception e) {
            // Any other failure, for example a null MqInfoDto or a JSON error, ends this run with
            // a warning and is not rethrown.
            LoggerProxy.warnLocal(ReturnCode.KEEP_ALIVE_SERVICE_BOOT_FAILED,
                    "{} {} ", LOGGER_INNER, e.getMessage(), e);
        }

    }

    /**
     * Called when the cached producer channel was seen closed; returns ONLINE if the channel is
     * usable again or a new open one was obtained, otherwise OFFLINE. The channel argument is
     * replaced by a fresh lookup.
     */
    private String getProducerChannelStatus(String key, EndpointResponseWebApi endpointResponse, String endpoint, Channel channel) {
        String sdkStatus;
        // Locking EsbClient.class serializes channel repair across concurrent keep-alive threads
        // and any other code that locks the same class, so after one thread repairs the channel
        // the next finds it open and makes no new one.
        synchronized (EsbClient.class) {
            MqInfoDto mqInfoDto = endpointResponse.getMqInfoDto();
            //多线程问题，产生资源竞争，第一个改变通道的线程失败了，后面的线程人为道通道已经断掉了,使用通道之前先验证一次通道状态
            channel = EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.get(key);
            if (channel != null && channel.isOpen()) {
                return KeepAliveStatus.ONLINE.type;
            }
            // Uses the login response's MqInfoDto and the channel key itself as the service code,
            // unlike the heartbeat channel, which uses the init response's settings.
            Channel newChannel = RabbitmqUtils.getChannel(key, endpoint, mqInfoDto);
            LoggerProxy.warnLocal(ReturnCode.MQ_CONNECTION_ANOMALY_CLOSED,
                    "{} Producer Mq connection/channel was anomaly closed, system will retry connect Mq, please check network if works.", key);
            if (newChannel != null && newChannel.isOpen()) {
                //重新连接后但没有重启producer,需要重新放入通道
                EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.put(key, newChannel);
                sdkStatus = KeepAliveStatus.ONLINE.type;
            } else {
                sdkStatus = KeepAliveStatus.OFFLINE.type;
                LoggerProxy.warnLocal(ReturnCode.MQ_CONNECTION_ANOMALY_CLOSED,
                        "{} Producer Mq connection/channel was anomaly closed, retrying the connection still fails, please check network if works.", key);
            }
            return sdkStatus;
        }
    }
}
