/*
 * Runs once to either request or receive route rule reloads over RabbitMQ, chosen by operateType.
 * Both modes build a receive queue name from the init response's endpoint, the reload receive
 * queue name and a UUIDUtil suffix from the host IP and MAC. That name is stored on the init
 * MqInfoDto. In SEND mode, a ReloadRoueRulesDto carrying the endpoint and that queue name is
 * published to the reload route rules exchange. Otherwise the queue is declared, bound to the SDK
 * client response exchange and consumed. Each delivery stores the rules in SdkClientBaseContainer
 * under this thread's endpoint, then reruns the type-to-producer mapping in EsbClientInitialize.
 */
package com.dranovik.rabbitmq.threads;

import com.dranovik.esb.common.simple.constant.MqConstant;
import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.constants.SdkServiceType;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.dto.ReloadRoueRulesDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.utils.SdkClientConfigUtil;
import com.dranovik.esb.utils.UUIDUtil;
import com.dranovik.esb.webapi.InitializeResponseWebApi;
import com.dranovik.rabbitmq.service.EsbClientInitialize;
import com.dranovik.rabbitmq.utils.RabbitmqUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DeliverCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadRouteRulesServiceThread extends Thread {
    private static final String LOGGER_INNER = "ReloadRouteRulesServiceThread";
    private static Logger logger_ = LoggerFactory.getLogger(ReloadRouteRulesServiceThread.class);
    /**
     * SEND (case-insensitive) makes this run a requester; any other type starts the listener.
     */
    private OperateType operateType;
    private String serviceType;
    /**
     * Used for channel lookups and as the key the listener stores received rules under; it comes
     * from the caller, while the queue names use the init response's endpoint.
     */
    private String endpoint;

    public ReloadRouteRulesServiceThread(String serviceType, OperateType operateType, String endpoint) {
        this.operateType = operateType;
        this.serviceType = serviceType;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        try {
            // No init response for serviceType makes the next line throw, which the outer handler
            // catches.
            InitializeResponseWebApi initializeResponseWebApi = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
            MqInfoDto mqInfo = initializeResponseWebApi.getMqInfoDto();
            // For example, endpoint EP gives EP_ followed by the reload receive queue name, _ and
            // a suffix produced by UUIDUtil from the host's IP and MAC string.
            String recvQueue = initializeResponseWebApi.getEndpoint() + "_" + MqDeclare.ESB_RELOAD_ROUTE_RULES_RECV_QUEUE.name +"_"+ UUIDUtil.getUUID(SdkClientConfigUtil.getIpAndMacAddress());
            // Set on the init response's MqInfoDto, the object passed to getChannel in both modes.
            mqInfo.setRecvQueueName(recvQueue);
            // private rep queue for receiving response
            MqInfoDto mqInfoDto = new MqInfoDto();
            // mqInfoDto only supplies the exchange and receive queue names used below; channels
            // are still opened with mqInfo.
            mqInfoDto.setSendQueueName( MqDeclare.ESB_RELOAD_ROUTE_RULES_SEND_QUEUE.name);
            mqInfoDto.setRecvQueueName(recvQueue);
            mqInfoDto.setRbMqExchangeType("topic");
            mqInfoDto.setRbMqExchange(MqDeclare.ESB_RELOAD_ROUTE_RULES_EXCHANGE.name);
            if (OperateType.SEND.type.equalsIgnoreCase(operateType.type)) {
                LoggerProxy.info("{} - Boot reload route rules request Service Thread ...", LOGGER_INNER);
                ReloadRoueRulesDto reloadRoueRulesDto = new ReloadRoueRulesDto();
                reloadRoueRulesDto.setEndpoint(initializeResponseWebApi.getEndpoint());
                // The request carries the receive queue name, so the reply target is the same
                // queue the listener branch binds.
                reloadRoueRulesDto.setQueueName(mqInfoDto.getRecvQueueName());
                String msg = JsonUtil.objectToJson(reloadRoueRulesDto);
                // A null channel ends the run without a request.
                Channel channel = RabbitmqUtils.getChannel(SdkServiceType.ROUTE_RULES_RELOAD_S.code, endpoint, mqInfo);
                if (channel == null) {
                    logger_.error("{} {}-{} - Failed to create MQ channel ,service: {}", endpoint, ReturnCode.CONNECT_MQ_ERROR.getCode(), ReturnCode.CONNECT_MQ_ERROR.getDesc(), SdkServiceType.ROUTE_RULES_RELOAD_S.code);
                    return;
                }
                AMQP.BasicProperties properties = null;
                try {
                    // The message goes through the reload route rules exchange with the literal
                    // routing key "*", so delivery depends on how queues are bound to that topic
                    // exchange.
                    properties = new AMQP.BasicProperties().builder()
                            //2 hours ttl
                            .expiration(MqConstant.DEFAULT_RELOAD_ROUTLES_EXPIRATION)
                            //build durable message
                            .deliveryMode(2)
                            .build();
                    // send message
                    channel.basicPublish(mqInfoDto.getRbMqExchange(), "*", properties, msg.getBytes(StandardCharsets.UTF_8));
                    LoggerProxy.info("{} - Sent reload route rules request successfully, data : {}", LOGGER_INNER, msg);
                } catch (IOException e) {
                    // Retries once after 2 s; a second failure is only logged and no request goes
                    // out this run.
                    try {
                        Thread.sleep(2000L);
                        channel.basicPublish(mqInfoDto.getRbMqExchange(), "*", properties, msg.getBytes(StandardCharsets.UTF_8));
                    } catch (Exception ex) {
                        LoggerProxy.warnLocal(ReturnCode.PRODUCER_FAILED,
                                "{} - Failed to send reload route rules request ", LOGGER_INNER, ex);
                    }
                }
            } else {
                LoggerProxy.info("{} - Boot reload route rules listener Service Thread ...", LOGGER_INNER);
                Channel channel = RabbitmqUtils.getChannel(SdkServiceType.ROUTE_RULES_RELOAD_R.code, endpoint, mqInfo);
                // One reopen attempt after 2 s; if the channel is still unusable, the listener is
                // not started.
                if (channel == null || !channel.isOpen()) {
                    Thread.sleep(2000L);
                    channel = RabbitmqUtils.getChannel(SdkServiceType.ROUTE_RULES_RELOAD_R.code, endpoint, mqInfo);
                    if (channel == null || !channel.isOpen()) {
                        logger_.error("{} {}-{} - Failed to re-create MQ channel ,service: {}", endpoint, ReturnCode.CONNECT_MQ_ERROR.getCode(), ReturnCode.CONNECT_MQ_ERROR.getDesc(), SdkServiceType.ROUTE_RULES_RELOAD_R.code);
                        return;
                    }
                }
                try {
                    // Durable, non-exclusive and auto-delete, so the broker removes the queue once
                    // its last consumer cancels; declaration errors are ignored here.
                    channel.queueDeclare(recvQueue, true, false, true, null);
                } catch (Exception e) {

                }
                try {
                    // The routing key is endpoint_queueName without the host suffix, so every
                    // host's queue for the same endpoint receives the same replies.
                    channel.queueBind(recvQueue, MqDeclare.SDK_CLIENT_RESPONSE_EXCHANGE.name, initializeResponseWebApi.getEndpoint() + "_" + MqDeclare.ESB_RELOAD_ROUTE_RULES_RECV_QUEUE.name);
                } catch (Exception e) {
                    // declare the exchange on a fresh channel and bind again
                    channel = RabbitmqUtils.getChannel(SdkServiceType.ROUTE_RULES_RELOAD_R.code, endpoint, mqInfo);
                    // A failed bind, for example to a missing exchange, closes the AMQP channel,
                    // hence the new channel; the exchange is declared as a durable topic before
                    // binding again, and a second failure goes to the outer catch.
                    channel.exchangeDeclare(MqDeclare.SDK_CLIENT_RESPONSE_EXCHANGE.name, "topic", true);
                    channel.queueBind(recvQueue, MqDeclare.SDK_CLIENT_RESPONSE_EXCHANGE.name, initializeResponseWebApi.getEndpoint() + "_" + MqDeclare.ESB_RELOAD_ROUTE_RULES_RECV_QUEUE.name);
                }
                try {
                    // Runs on the RabbitMQ client's consumer thread for each delivery; messages
                    // are auto-acknowledged, so one that fails here is not redelivered.
                    DeliverCallback deliverCallback = (consumerTag, delivery) -> {
                        String message = new String(delivery.getBody(), StandardCharsets.UTF_8);
                        try {
                            ReloadRoueRulesDto reloadRoueRulesDto = JsonUtil.jsonToObject(message, new TypeReference<ReloadRoueRulesDto>() {
                            });
                            // A null result is ignored, and the rules already stored for this
                            // endpoint stay in the container.
                            if (reloadRoueRulesDto != null) {
                                LoggerProxy.info("{} - Recv reload route rules successfully,consumerTag: {}, data message id : {} ，queueName : {}  ", LOGGER_INNER, consumerTag, "", reloadRoueRulesDto.getQueueName());
                                //Simultaneous monitoring and multiple producers, only store the newly obtained queueName
                                SdkClientBaseContainer.SDK_CLIENT_ROUTE_RULES_CONTAINER.put(endpoint, reloadRoueRulesDto);
                            }
                        } catch (Exception e) {
                            LoggerProxy.warnLocal(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED,
                                    "{} - Failed to parse ReloadRoueRules msg!!! consumerTag : {}", LOGGER_INNER, consumerTag, e);
                        }
                        // Runs after every delivery, even when parsing failed or gave null.
                        try {
                            ReturnCode returnCode = EsbClientInitialize.getInstance.initTypeAndProducerMapping();
                            LoggerProxy.info("request TypeAndProducer ,{} - {}  ", returnCode.getCode(), returnCode.getDesc());
                        } catch (Exception e) {
                            LoggerProxy.errorLocal(ReturnCode.DEFAULT_ERROR, "initTypeAndProducerMapping error {} ", "");
                        }
                    };
                    // autoAck is true, and the cancel callback does nothing.
                    channel.basicConsume(recvQueue, true, deliverCallback, consumerTag -> {
                    });
                    LoggerProxy.info("{} - Boot Recv reload route rules listener successfully", LOGGER_INNER);
                } catch (IOException e) {
                    // If the failure closed the channel, a new one is fetched so the queue can
                    // still be deleted.
                    if (!channel.isOpen()) {
                        // reconnect when the channel has been closed
                        channel = RabbitmqUtils.getChannel(SdkServiceType.ROUTE_RULES_RELOAD_R.code, endpoint, mqInfo);
                    }
                    try {
                        LoggerProxy.error(ReturnCode.RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED,
                                "{} - Failed to boot reload route rules listener,will delete auto queue: {}", LOGGER_INNER, recvQueue);
                        // Deletion errors are swallowed; the boot failure is still logged below.
                        channel.queueDelete(recvQueue);
                    } catch (Exception e1) {
                    }
                    LoggerProxy.warnLocal(ReturnCode.RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED,
                            "{} - Failed to boot reload route rules listener...", LOGGER_INNER, e);
                }
            }

        } catch (Exception e) {
            // Any failure here, such as a missing init response or an exception from the second
            // bind, ends the run with a warning.
            LoggerProxy.warnLocal(ReturnCode.RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED,
                    e.getMessage(), e);
        }
    }
}
