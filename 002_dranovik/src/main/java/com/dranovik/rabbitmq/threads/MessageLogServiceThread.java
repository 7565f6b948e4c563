/*
 * Loops as a background uploader of message logs until it is interrupted or an exception escapes.
 * run drains SdkDataBaseContainer.MESSAGE_LOG_QUEUE into a batch. A batch ends after 50 non-empty
 * entries, when the queue is empty, or as soon as an entry whose STYP element contains DFDL or
 * PFDL arrives. uploadMsgLogs then publishes the whole batch as one persistent JSON array to the
 * message log send queue. The thread sleeps 50 ms only after it has drained the queue, so a busy
 * queue is read back to back.
 */
package com.dranovik.rabbitmq.threads;

import com.dranovik.esb.common.simple.constant.MqConstant;
import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.common.simple.dto.MsgLogDto;
import com.dranovik.esb.constants.SdkServiceType;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.CollectionsUtil;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.utils.StringUtils;
import com.dranovik.esb.webapi.InitializeResponseWebApi;
import com.dranovik.rabbitmq.utils.RabbitmqUtils;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageLogThread
 *
 */
public class MessageLogServiceThread extends Thread {
    private static final String LOGGER_INNER = "MessageLogServiceThread";
    private String serviceType;
    /**
     * Passed to RabbitmqUtils.getChannel for every upload.
     */
    private String endpoint;
    //list huge data
    public static final int COUNTS = 50;

    public MessageLogServiceThread(String serviceType, String endpoint) {
        this.serviceType = serviceType;
        this.endpoint = endpoint;
    }

    private static Logger logger_ = LoggerFactory.getLogger(MessageLogServiceThread.class);

    @Override
    public void run() {
        LoggerProxy.info("{} - Boot Message Log Service Thread ...", LOGGER_INNER);
        try {
            InitializeResponseWebApi response = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
            // A missing init response makes this throw; the catch below then ends the thread
            // before any log is read.
            MqInfoDto mqInfo = response.getMqInfoDto();
            // One list is reused for every batch; uploadMsgLogs clears it after each attempt that
            // reaches a channel.
            List<MsgLogDto> msgLogDtos = new ArrayList<>();

            // Built once and shared by every publish; it sets no headers.
            AMQP.BasicProperties properties = new AMQP.BasicProperties().builder()
                    //72 hours ttl
                    .expiration(MqConstant.DEFAULT_MESSAGE_LOG_EXPIRATION)
                    //build durable message
                    .deliveryMode(2)
                    .build();
            String message;
            while (true) {
                // count starts at 1 and grows only for non-empty entries, so count > COUNTS ends
                // the batch after 50 of them: the 50th add makes count 51.
                int count = 1;
                //1st sleep，2nd not, Improve pull performance
                boolean isSleep = true;
                do {
                    MsgLogDto msgLog = SdkDataBaseContainer.MESSAGE_LOG_QUEUE.poll();
                    // An empty queue ends the batch and leaves isSleep true.
                    if (msgLog == null) {
                        break;
                    }
                    message = msgLog.getMsgContent();
                    // Entries with empty content are taken off the queue but never uploaded, and
                    // they do not count toward the batch size.
                    if (!StringUtils.isEmpty(message)) {
                        msgLogDtos.add(msgLog);
                        // A DFDL or PFDL entry is uploaded at once, together with whatever came
                        // before it, without waiting for a full batch.
                        if (isDfdlOrPfdl(message)) {
                            isSleep = false;
                            break;
                        }
                        count++;
                    }
                    if (count > COUNTS) {
                        isSleep = false;
                        break;
                    }
                } while (true);
                if (CollectionsUtil.isNotEmpty(msgLogDtos)) {
                    this.uploadMsgLogs(mqInfo, msgLogDtos, properties);
                }
                if (isSleep) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        LoggerProxy.errorLocal(ReturnCode.THREAD_SLEEP_ILLEGAL_INTERRUPT,
                                "{} -{} thread sleep illegal interrupt. data : {} ", LOGGER_INNER, Thread.currentThread().getName(), e);
                        // Restores the interrupt flag before the thread ends, so code checking it
                        // still sees the interrupt.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

            }
        } catch (Exception e) {
            // Any exception outside uploadMsgLogs ends the loop for good; entries still on the
            // queue stay there.
            LoggerProxy.errorLocal(ReturnCode.MESSAGE_LOG_SERVICE_BOOT_FAILED,
                    e.getMessage(), e);
        }
    }

    /**
     * If no open channel is found after one retry 2 s later, it returns without clearing, so the
     * batch is kept and sent again together with the next one.
     */
    private void uploadMsgLogs(MqInfoDto mqInfo, List<MsgLogDto> msgLogDtos, AMQP.BasicProperties properties) {
        if (!msgLogDtos.isEmpty()) {
            String msgLogJson = JsonUtil.objectToJson(msgLogDtos);
            try {
                Channel channel = RabbitmqUtils.getChannel(SdkServiceType.MESSAGE_LOG.code, endpoint, mqInfo);
                if (channel == null || !channel.isOpen()) {
                    Thread.sleep(2000L);
                    channel = RabbitmqUtils.getChannel(SdkServiceType.MESSAGE_LOG.code, endpoint, mqInfo);
                    if (channel == null || !channel.isOpen()) {
                        logger_.error("{} {}-{} - Failed to create MQ channel ,service: {}", endpoint, ReturnCode.CONNECT_MQ_ERROR.getCode(), ReturnCode.CONNECT_MQ_ERROR.getDesc(), SdkServiceType.MESSAGE_LOG.code);
                        return;
                    }
                }
                try {
                    channel.basicPublish("", MqDeclare.ESB_MESSAGE_LOG_SEND_QUEUE.name, properties, msgLogJson.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // The pause blocks this thread, so queue reading stops for 2 s; a second
                    // failure goes to the outer catch.
                    Thread.sleep(2000L);
                    // retry once after a short pause
                    channel.basicPublish("", MqDeclare.ESB_MESSAGE_LOG_SEND_QUEUE.name, properties, msgLogJson.getBytes(StandardCharsets.UTF_8));
                }

                LoggerProxy.info("{} - Sent Message {} logs successfully Upload size ...", LOGGER_INNER, msgLogDtos.size());
                msgLogDtos.clear();
            } catch (Exception e) {
                // The list is cleared on success and on any publish failure, so a batch that
                // failed twice is dropped.
                msgLogDtos.clear();
                LoggerProxy.warnLocal(ReturnCode.PRODUCER_FAILED,
                        "{} - Failed to send message log ", LOGGER_INNER, e);
            }
        }
    }

    /**
     * Only a non-empty value between <STYP> and </STYP> that contains DFDL or PFDL gives true; any
     * exception is logged and gives false.
     */
    private boolean isDfdlOrPfdl(String message) {
        try {
            String styp = StringUtils.substringBetween(message, "<STYP>", "</STYP>");
            if (StringUtils.isNotEmpty(styp) && (styp.contains("DFDL") || styp.contains("PFDL"))) {
                return true;
            }
        } catch (Exception e) {
            LoggerProxy.warnLocal(ReturnCode.XML_ILLEGAL, "{} - Failed to parse styp fom message", LOGGER_INNER, e);
            return false;
        }
        return false;
    }
}
