/*
 * Runs an endless background loop that drains SdkDataBaseContainer.ERROR_LOG_QUEUE in batches and
 * publishes each batch as one persistent JSON message to the ESB error-log queue. A batch closes
 * after COUNTS entries or once a second has passed, and an empty queue makes the loop wait. The
 * thread needs the initialize info for its serviceType in SdkClientBaseContainer beforehand. Any
 * exception that escapes the loop clears the error-log queue and ends the thread for good.
 */
package com.dranovik.rabbitmq.threads;

import com.dranovik.esb.common.simple.constant.MqConstant;
import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.common.simple.dto.ErrorLogDto;
import com.dranovik.esb.constants.SdkServiceType;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.CollectionsUtil;
import com.dranovik.esb.utils.JsonUtil;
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
 * 发布MQ服务错误日志
 */
public class ErrorLogServiceThread extends Thread {
    private final static String LOGGER_INNER = "ErrorLogServiceThread";
    /**
     * Batch size: a batch closes once this many entries have been collected.
     */
    public final static int COUNTS = 10;
    private String serviceType;
    private String endpoint;

    public ErrorLogServiceThread(String serviceType, String endpoint){
        this.serviceType = serviceType;
        this.endpoint = endpoint;
    }

    private static Logger logger_ = LoggerFactory.getLogger(ErrorLogServiceThread.class);

    @Override
    public void run() {
        LoggerProxy.info("{} - Boot Error Log Service Thread ...", LOGGER_INNER);
        try {
            // Throws NullPointerException if no initialize info is registered for serviceType,
            // which ends the thread through the outer catch.
            InitializeResponseWebApi initializeResponseWebApi = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
            MqInfoDto mqInfo = initializeResponseWebApi.getMqInfoDto();
            List<ErrorLogDto> errorLogDtos = new ArrayList<>(COUNTS * 2);
            // deliveryMode 2 marks each message persistent; the expiration string is a per-message
            // TTL in milliseconds.
            AMQP.BasicProperties properties = new AMQP.BasicProperties().builder()
                    .expiration(MqConstant.DEFAULT_ERROR_LOG_EXPIRATION)
                    .deliveryMode(2)
                    .build();
            while(true) {
                // count starts at 1 and is raised after each add, so the 10th entry makes it 11
                // and closes the batch; the time check closes it sooner once more than 1000 ms
                // have passed since startTime.
                int count = 1;
                boolean isSleep = true;
                long startTime = System.currentTimeMillis();
                while(true) {
                    ErrorLogDto errorLogDto = SdkDataBaseContainer.ERROR_LOG_QUEUE.poll();
                    if (null == errorLogDto) {
                        // An empty queue sleeps one second and then leaves with isSleep still
                        // true, so the outer loop sleeps another second before polling again.
                        Thread.sleep(1 * 1000);
                        break;
                    }
                    String errorCode = errorLogDto.getErrorCode();
                    //跳过发送请求时间间隔过短的错误日志
                    if (ReturnCode.SEND_REQE_INTERVAL_SHORT.getCode().equalsIgnoreCase(errorCode)) {
                        // These entries are dropped and do not count toward the batch.
                        continue;
                    }
                    errorLogDtos.add(errorLogDto);
                    if (++count > COUNTS || (count > 1 && (System.currentTimeMillis() - startTime > 1000L))) {
                        isSleep = false;
                        break;
                    }
                }
                if (CollectionsUtil.isNotEmpty(errorLogDtos)) {
                    uploadErrorMsgLogs(mqInfo, errorLogDtos, properties);
                }
                if (isSleep){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LoggerProxy.warnLocal(ReturnCode.THREAD_SLEEP_ILLEGAL_INTERRUPT,"{} -{} thread sleep illegal interrupt. data : {} ", LOGGER_INNER, Thread.currentThread().getName(), e);
                        // With the flag set again, the next Thread.sleep throws
                        // InterruptedException at once, which reaches the outer catch and stops
                        // the thread.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (Exception e) {
            // Clearing keeps the queue from growing once no thread drains it.
            SdkDataBaseContainer.ERROR_LOG_QUEUE.clear();
            LoggerProxy.errorLocal(ReturnCode.ERROR_LOG_SERVICE_BOOT_FAILED,e.getMessage(),e);
        }
    }

    /**
     * 上送错误消息日志记录到MQ
     * @param mqInfo
     * @param errorLogDtos
     * @param properties
     */
    private void uploadErrorMsgLogs(MqInfoDto mqInfo, List<ErrorLogDto> errorLogDtos, AMQP.BasicProperties properties) {
        if (errorLogDtos.isEmpty()) {
            return;
        }
        // The whole batch goes out as a single JSON message.
        String errorLogJson = JsonUtil.objectToJson(errorLogDtos);
        try {
            // One retry after 2 s; if the channel is still missing or closed, the method returns
            // without clearing the list, so the batch stays in errorLogDtos and goes out with the
            // next batch.
            Channel channel = RabbitmqUtils.getChannel(SdkServiceType.ERROR_LOG.code,endpoint,mqInfo);
            if (null == channel || !channel.isOpen()){
                try {
                    Thread.sleep(2000);
                    channel = RabbitmqUtils.getChannel(SdkServiceType.ERROR_LOG.code, endpoint,mqInfo);
                    if (null == channel || !channel.isOpen()) {
                        logger_.error("{} {}-{} - Failed to re-create MQ channel ,service: {}", endpoint, ReturnCode.CONNECT_MQ_ERROR.getCode(), ReturnCode.CONNECT_MQ_ERROR.getDesc(),SdkServiceType.ERROR_LOG.code);
                        return;
                    }
                } catch (Exception ignored) {
                    logger_.error("{} {}-{} - Failed to re-create MQ channel ,service: {}", endpoint, ReturnCode.CONNECT_MQ_ERROR.getCode(), ReturnCode.CONNECT_MQ_ERROR.getDesc(),SdkServiceType.ERROR_LOG.code);
                    return;
                }
            }
            try{
                // The default exchange ("") routes by queue name, so the message lands directly in
                // the error-log send queue.
                channel.basicPublish("", MqDeclare.ESB_ERROR_LOG_SEND_QUEUE.name, properties, errorLogJson.getBytes(StandardCharsets.UTF_8));
            }catch (Exception e){
                // A failed publish is tried once more after 2 s; a second failure reaches the
                // outer catch, which clears the list and drops the batch.
                Thread.sleep(2000);
                channel.basicPublish("", MqDeclare.ESB_ERROR_LOG_SEND_QUEUE.name, properties, errorLogJson.getBytes(StandardCharsets.UTF_8));
            }
            LoggerProxy.info("{} - Sent error log successfully, data : {}", LOGGER_INNER, errorLogJson);
            errorLogDtos.clear();
        } catch (Exception e) {
            errorLogDtos.clear();
            LoggerProxy.warnLocal(ReturnCode.PRODUCER_FAILED,"{} - Failed to send message log ", LOGGER_INNER, e);
        }
    }
}
