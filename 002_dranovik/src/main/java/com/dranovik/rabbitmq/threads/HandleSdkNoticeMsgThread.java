/*
 * Subscribes once to the SDK notice queue and keeps SdkClientBaseContainer.MAX_MESSAGE_SIZE
 * updated from the sizes pushed there. run opens a channel, retrying once after 2 s, binds the
 * queue to the notice exchange, registers an auto-ack consumer and then returns. Later deliveries
 * run the callback on the RabbitMQ client's consumer threads, not on this thread. Initialize info
 * for serviceType must already be in SdkClientBaseContainer.
 */
package com.dranovik.rabbitmq.threads;

import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.constants.SdkServiceType;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.StringUtils;
import com.dranovik.esb.webapi.InitializeResponseWebApi;
import com.dranovik.rabbitmq.utils.RabbitmqUtils;
import com.dranovik.rabbitmq.utils.Validators;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DeliverCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDK包所需相关常量推送消息消费线程
 */
public class HandleSdkNoticeMsgThread extends Thread {
    private final static String LOGGER_INNER = "HandleSdkNoticeMsgThread";
    private String serviceType;
    private String endpoint;

    public HandleSdkNoticeMsgThread(String serviceType, String endpoint){
        this.serviceType = serviceType;
        this.endpoint = endpoint;
    }

    private static Logger logger_ = LoggerFactory.getLogger(HandleSdkNoticeMsgThread.class);

    @Override
    public void run() {
        try {
            InitializeResponseWebApi initializeResponseWebApi = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
            MqInfoDto mqInfo = initializeResponseWebApi.getMqInfoDto();
            LoggerProxy.info("{} - Boot Recv max message size notice listener Service Thread ...",LOGGER_INNER);
            Channel channel = RabbitmqUtils.getChannel(SdkServiceType.SDK_NOTICE.code, endpoint, mqInfo);
            if (null == channel || !channel.isOpen()){
                Thread.sleep(2000);
                channel = RabbitmqUtils.getChannel(SdkServiceType.SDK_NOTICE.code, endpoint,mqInfo);
                if (null == channel || !channel.isOpen()) {
                    logger_.error("{} {}-{} - Failed to create MQ channel ,service: {}", endpoint, ReturnCode.CONNECT_MQ_ERROR.getCode(), ReturnCode.CONNECT_MQ_ERROR.getDesc(),SdkServiceType.SDK_NOTICE.code);
                    return;
                }
            }
            try {
                // Each notice body is read as a decimal size; the stored value never drops below
                // Validators.defaultMaxMessageSize.
                DeliverCallback deliverCallback = (consumerTag, delivery) -> {
                    String message = new String(delivery.getBody(), StandardCharsets.UTF_8);
                    try {
                        LoggerProxy.info("{} - Recv max message size notice successfully,Max message size : {}, tag: {},endpoint: {}",LOGGER_INNER, message, MqDeclare.SDK_NOTICE_MESSAGE_MAXSIZE_TAG.name,endpoint);
                        long msgLength = Validators.defaultMaxMessageSize;
                        // A body larger than the default is stored as it is, and an empty body or
                        // one at or below the default stores the default. A non-numeric body
                        // throws NumberFormatException, which is logged and leaves the map
                        // unchanged.
                        if (StringUtils.isNotEmpty(message) && (Long.parseLong(message) > Validators.defaultMaxMessageSize)) {
                            msgLength = Long.parseLong(message);
                        }
                        // The tag name is the map key, so each notice overwrites the previous
                        // value.
                        SdkClientBaseContainer.MAX_MESSAGE_SIZE.put(MqDeclare.SDK_NOTICE_MESSAGE_MAXSIZE_TAG.name, msgLength);
                    } catch (Exception e) {
                        LoggerProxy.errorLocal(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED,"{} - Failed to parse message max size notice msg!!! consumerTag : {} ,msg: {}",LOGGER_INNER,MqDeclare.SDK_NOTICE_MESSAGE_MAXSIZE_TAG.name,message,e);
                    }
                };
                try {
                    // A failed bind makes the broker close the channel, so the channel is fetched
                    // again, the exchange is declared as durable fanout and the bind is retried; a
                    // fanout exchange ignores the binding key.
                    channel.queueBind(MqDeclare.SDK_NOTICE_RECV_QUEUE.name, MqDeclare.SDK_NOTICE_EXCHANGE.name, MqDeclare.SDK_NOTICE_MESSAGE_MAXSIZE_TAG.name);
                } catch (Exception ignored) {
                    channel = RabbitmqUtils.getChannel(SdkServiceType.SDK_NOTICE.code, endpoint,mqInfo);
                    channel.exchangeDeclare(MqDeclare.SDK_NOTICE_EXCHANGE.name, "fanout", true);
                    channel.queueBind(MqDeclare.SDK_NOTICE_RECV_QUEUE.name, MqDeclare.SDK_NOTICE_EXCHANGE.name, MqDeclare.SDK_NOTICE_MESSAGE_MAXSIZE_TAG.name);
                }
                // autoAck is true, so a notice whose parsing fails is still removed from the
                // queue; the cancel callback does nothing.
                channel.basicConsume(MqDeclare.SDK_NOTICE_RECV_QUEUE.name, true, deliverCallback, consumerTag -> {});
                LoggerProxy.info("{} - Boot Recv max message size notice listener successfully", LOGGER_INNER);
            } catch (IOException e) {
                // Only an IOException from bind, declare or consume is caught here; other
                // exceptions reach the outer catch, and both paths just log a warning.
                LoggerProxy.warnLocal(ReturnCode.MAX_MESSAGE_SIZE_SERVICE_BOOT_FAILED,"{} - Failed to boot max message size notice listener...",LOGGER_INNER,e);
            }
        } catch (Exception e) {
            LoggerProxy.warnLocal(ReturnCode.MAX_MESSAGE_SIZE_SERVICE_BOOT_FAILED, e.getMessage(),e);
        }
    }
}
