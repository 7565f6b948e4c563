/*
 * Background worker that drains the shared error-log queue into a batch, serializes the batch to
 * JSON and publishes it as one message to the console topic under the error-log tag. Each round
 * first empties the whole queue, so an MQ producer is only requested when there is something to
 * send. A failure to get a producer or to send discards both the batch and everything still
 * queued, so logs are dropped rather than retried. The loop never ends by itself; only an
 * interrupt during the pause or an exception outside the send block stops the thread.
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
import com.dranovik.esb.common.simple.dto.ErrorLogDto;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.AliMqClientUtils;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.webapi.InitializeResponseWebApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread :: 自动队列线程，将收集到的错误日志发送到日志专用Mq队列
 * 发送失败时清空待上传日志
 */
public class ErrorLogServiceThread extends Thread {

    private static final String LOGGER_INNER = "ErrorLogServiceThread";

    /**
     * Key into the initialization container whose response supplies the MQ connection info.
     */
    private String serviceType;
    /**
     * Passed unchanged to the producer lookup together with that MQ info.
     */
    private String endpoint;

    public ErrorLogServiceThread(String serviceType, String endpoint) {
        this.serviceType = serviceType;
        this.endpoint = endpoint;
    }


    @Override
    public void run() {

        LoggerProxy.info("{} - Boot Error Log Service Thread ...", LOGGER_INNER);

        try {
            InitializeResponseWebApi initializeResponseWebApi = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(this.serviceType);
            MqInfoDto mqInfo = initializeResponseWebApi.getMqInfoDto();
            List<ErrorLogDto> errorLogDtos = new ArrayList<>();

            // Controls the one-second pause at the top of each round: it stays false after a round
            // that sent or failed to send a batch, so a busy queue is drained again at once, and
            // is true after an empty round or a missing producer.
            boolean isSleep = false;
            while (true) {
                if (isSleep) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        LoggerProxy.error(ReturnCode.THREAD_SLEEP_ILLEGAL_INTERRUPT, "{} -{} thread sleep illegal interrupt. data : {} ", LOGGER_INNER, Thread.currentThread().getName(), e);
                        // 恢复
                        Thread.currentThread().interrupt();
                        // Restoring the interrupt flag and returning ends the worker for good;
                        // nothing here restarts the loop.
                        return;
                    }

                }

                isSleep = true;

                /**获取日志队列里所有数据
                 * 直接从日志队列中拿出所有数据，
                 * 防止日志队列中没有数据时还重复进行Mq连接
                 */
                boolean flag = true;
                while (flag) {
                    // poll returns null once the queue is empty, which ends the drain; entries
                    // added after that wait for the next round.
                    ErrorLogDto errorLogDto = SdkDataBaseContainer.ERROR_LOG_QUEUE.poll();
                    if (errorLogDto != null) {
                        errorLogDtos.add(errorLogDto);
                    } else {
                        //1.队列数据已取完，退出循环
                        flag = false;
                    }
                }

                //**************************判空*****************************//
                if (errorLogDtos.isEmpty()) {
                    continue;//存入的调用日志信息为空时，重新循环下次取
                }
                isSleep = false;

                //封装错误日志对象
                String errorLogJson = JsonUtil.objectToJson(errorLogDtos);
                //初始化错误日志生产者，创建失败时清空日志，下次循环重试
                Producer producer = AliMqClientUtils.getProducer(EsbClientChannelContainer.ESB_SDK_PRODUCER_ALIMQ_CHANNEL, mqInfo, endpoint);

                // Clearing the shared queue as well drops entries that arrived after the drain, so
                // a missing producer costs every pending log, not just this batch.
                if (producer == null) {
                    LoggerProxy.error(ReturnCode.CONNECT_MQ_ERROR, "Failed to create error log MQ producer!!!");
                    //清空公共日志队列
                    SdkDataBaseContainer.ERROR_LOG_QUEUE.clear();
                    //清空待上传日志列表
                    errorLogDtos.clear();
                    isSleep = true;
                    continue;
                }

                try {
                    Message message = new Message(MqDeclare.ESB_SDK_CONSOLE_TOPIC.name, MqDeclare.ESB_SDK_ERROR_LOG_TAG.name, errorLogJson.getBytes(StandardCharsets.UTF_8));

                    //发送Mq消息
                    SendResult send = producer.send(message);

                    LoggerProxy.info("{} - Sent error log successfully, data : {},send result : {} ", LOGGER_INNER, errorLogJson, JsonUtil.objectToJson(send));

                    //**************************
                    //发送后清空待上传日志列表
                    //**************************
                    errorLogDtos.clear();

                } catch (Exception e) {
                    // The batch is lost here too; isSleep stays false, so the next round polls
                    // again without pausing.
                    LoggerProxy.error(ReturnCode.PRODUCER_FAILED, "{} - Failed to send error log... data : {} ", LOGGER_INNER, errorLogJson, e);

                    //清空公共日志队列
                    SdkDataBaseContainer.ERROR_LOG_QUEUE.clear();
                    //清空待上传日志列表
                    errorLogDtos.clear();

                }
            }

        } catch (Exception e) {
            // Reached for exceptions outside the per-send handling, such as a failure while
            // reading the initialization info, and ends the thread after logging.
            LoggerProxy.error(ReturnCode.ERROR_LOG_SERVICE_BOOT_FAILED, e.getMessage(), e);
        }
    }
}
