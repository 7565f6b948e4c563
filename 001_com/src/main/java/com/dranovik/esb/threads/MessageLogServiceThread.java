/*
 * Batches message log entries from the shared SdkDataBaseContainer queue and ships each batch as
 * one JSON array to the console topic with the message-log tag. The run never returns on its own.
 * Each round drains the whole queue into a local list and sends it through the shared SDK
 * producer. It sleeps three seconds before the next round only when the previous round sent
 * nothing or had no producer. It stops only on an interrupt during that sleep or an exception
 * escaping the loop.
 */
package com.dranovik.esb.threads;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendResult;
import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.EsbClientChannelContainer;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.common.simple.dto.MsgLogDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.AliMqClientUtils;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.webapi.InitializeResponseWebApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description：日志记录同步任务线程
 * </p>
 */
public class MessageLogServiceThread extends Thread {

    private static final String LOGGER_INNER = "MessageLogServiceThread";

    /**
     * 服务类型
     */
    private String serviceType;

    /**
     * 服务端点
     */
    private String endpoint;

    public MessageLogServiceThread(String serviceType, String endpoint) {
        this.serviceType = serviceType;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        LoggerProxy.info("{} - Boot Message Log Service Thread ...", LOGGER_INNER);
        try {
            // 从缓存中获取初始化认证信息返回类
            InitializeResponseWebApi response = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
            MqInfoDto mqInfo = response.getMqInfoDto();
            List<MsgLogDto> msgLogDtos = new ArrayList<>();
            // Starts false so the first round polls without waiting.
            boolean isSleep = false;
            while (true) {
                if (isSleep) {
                    try {
                        // 3 * 1000 milliseconds, a three-second pause.
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e) {
                        LoggerProxy.error(ReturnCode.THREAD_SLEEP_ILLEGAL_INTERRUPT, "{} -{} thread sleep illegal interrupt. data : {} ",
                                LOGGER_INNER, Thread.currentThread().getName(), e);
                        // Restores the interrupt flag before returning, so the thread ends and
                        // anything still in msgLogDtos is dropped.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // Set before draining so that an empty round leads to a sleep next time; a round
                // that had data resets it to false and polls again at once.
                isSleep = true;
                // 日志队列中有数据则不断取数
                boolean flag = true;
                while (flag) {
                    // Polling until null takes everything queued at this moment, so one message
                    // can hold many entries; entries added during the drain may join the same
                    // batch.
                    MsgLogDto msgLog = SdkDataBaseContainer.MESSAGE_LOG_QUEUE.poll();
                    if (msgLog != null) {
                        msgLogDtos.add(msgLog);
                    } else {
                        flag = false;
                    }
                }

                if (!msgLogDtos.isEmpty()) {
                    isSleep = false;
                    // 数据序列化为JSON
                    String msgLogJson = JsonUtil.objectToJson(msgLogDtos);
                    // 获取MQ生产者连接
                    Producer producer = AliMqClientUtils.getProducer(
                            EsbClientChannelContainer.ESB_SDK_PRODUCER_ALIMQ_CHANNEL, mqInfo, endpoint);
                    // The drained entries stay in msgLogDtos and the next round appends newly
                    // queued ones, so after failed rounds with 3 and then 2 new entries, the next
                    // send carries 5.
                    if (producer == null) {
                        LoggerProxy.error(ReturnCode.CONNECT_MQ_ERROR, "Failed to send message log, can not create MQ producer!!!");
                        // 保留已取出的日志，下次循环重试
                        isSleep = true;
                        continue;
                    }
                    // 发送消息
                    try {
                        Message message = new Message(MqDeclare.ESB_SDK_CONSOLE_TOPIC.name, MqDeclare.ESB_SDK_MESSAGE_LOG_TAG.name,
                                msgLogJson.getBytes(StandardCharsets.UTF_8));
                        SendResult send = producer.send(message);
                        LoggerProxy.info("{} - Sent message log successfully, data : {},send result : {}",
                                LOGGER_INNER, msgLogJson, JsonUtil.objectToJson(send));
                        // The batch is cleared only after a successful send.
                        msgLogDtos.clear();
                    } catch (Exception e) {
                        LoggerProxy.error(ReturnCode.PRODUCER_FAILED, "{} - Failed to send message log... data : {} ",
                                LOGGER_INNER, msgLogJson, e);
                        // On a send error both the queue and the batch are emptied, so those
                        // entries and any queued since the drain are discarded, not resent.
                        SdkDataBaseContainer.MESSAGE_LOG_QUEUE.clear();
                        msgLogDtos.clear();
                    }
                }
            }
        } catch (Exception e) {
            // Reached when the initialize lookup fails, for example with no cache entry for the
            // service type, which ends the thread.
            LoggerProxy.error(ReturnCode.MESSAGE_LOG_SERVICE_BOOT_FAILED, e.getMessage(), e);
        }
    }
}
