/*
 * Sends one heartbeat for a single service type and operate type to the console topic over MQ,
 * then returns, so each beat needs its own thread instance. The run reads the endpoint record and
 * the initialize record from the shared SdkClientBaseContainer caches. It sets the SDK status by
 * checking whether the matching consumer or producer channel in EsbClientChannelContainer is
 * started, packs everything into a KeepAliveDto serialized to JSON, and sends it through the
 * shared SDK producer. Every failure is logged, not thrown.
 */
package com.dranovik.esb.threads;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendResult;
import com.dranovik.esb.constants.KeepAliveStatus;
import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.EsbClientChannelContainer;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.dto.KeepAliveDto;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.AliMqClientUtils;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * <p>
 * Description：心跳同步任务线程
 * </p>
 */
public class KeepAliveServiceThread extends Thread {

    private static final String LOGGER_INNER = "KeepAliveServiceThread";

    /**
     * 服务类型
     */
    private String serviceType;

    /**
     * 操作类型
     */
    private OperateType operateType;

    /**
     * 服务端点
     */
    private String endpoint;

    /**
     * All three values are stored as given; operateType must be non-null, since run reads its type
     * first and a null there ends the run through the outer catch.
     */
    public KeepAliveServiceThread(String serviceType, OperateType operateType, String endpoint) {
        this.serviceType = serviceType;
        this.operateType = operateType;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        // The cache key joins the service type and the operate type string with an underscore, so
        // service A and type T give "A_T". The endpoint cache and both channel maps are read with
        // this key, while the initialize cache uses the service type alone. A missing cache entry
        // surfaces later as a NullPointerException in the outer catch.
        try {
            // 获取操作类型
            String operateTypeName = operateType.type;
            // 构建Key
            String key = serviceType + "_" + operateTypeName;
            LoggerProxy.info("{} - Boot Keep Alive {} Service Thread ...", LOGGER_INNER, operateTypeName);
            // 获取端点信息缓存
            EndpointResponseWebApi endpointResponse = SdkClientBaseContainer.LOGIN_INFO_CONTAINER.get(key);
            // 获取初始化认证信息缓存
            InitializeResponseWebApi initializeResponseWebApi = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
            // 获取MQ连接信息
            MqInfoDto mqInfo = initializeResponseWebApi.getMqInfoDto();
            // 心跳数据载体对象
            KeepAliveDto keepAlive = new KeepAliveDto();
            // 心跳状态
            String heartStatus = KeepAliveStatus.ONLINE.type;
            // SDK运行状态
            String sdkStatus;
            // 接收操作
            if (OperateType.RECV.type.equalsIgnoreCase(operateTypeName)) {
                // 判断连接状态
                if (EsbClientChannelContainer.MESSAGE_CONSUMER_ALIMQ_CHANNEL.get(key) != null
                        && EsbClientChannelContainer.MESSAGE_CONSUMER_ALIMQ_CHANNEL.get(key).isStarted()) {
                    // The consumer channel counts as online only when it exists and reports
                    // started.
                    sdkStatus = KeepAliveStatus.ONLINE.type;
                } else {
                    // A channel that exists but is stopped is warned about; an absent channel
                    // gives OFFLINE with no log line.
                    if (EsbClientChannelContainer.MESSAGE_CONSUMER_ALIMQ_CHANNEL.get(key) != null) {
                        LoggerProxy.warn(ReturnCode.MQ_CONNECTION_ANOMALY_CLOSED,
                                "{} Consumer Mq connection was anomaly closed, system will retry connect Mq, please check network if works.",
                                operateTypeName);
                    }
                    sdkStatus = KeepAliveStatus.OFFLINE.type;
                }
                // 发送操作
            } else {
                // 判断连接状态
                if (EsbClientChannelContainer.MESSAGE_PRODUCER_ALIMQ_CHANNEL.get(key) != null
                        && EsbClientChannelContainer.MESSAGE_PRODUCER_ALIMQ_CHANNEL.get(key).isStarted()) {
                    // Every operate type other than RECV, compared ignoring case, is judged by the
                    // producer channel for the same key.
                    sdkStatus = KeepAliveStatus.ONLINE.type;
                } else {
                    if (EsbClientChannelContainer.MESSAGE_PRODUCER_ALIMQ_CHANNEL.get(key) != null) {
                        // Unlike the consumer branch, a stopped producer is logged at error level.
                        LoggerProxy.error(ReturnCode.MQ_CONNECTION_ANOMALY_CLOSED,
                                "{} Producer Mq connection was anomaly closed, system will retry connect Mq, please check network if works.",
                                operateTypeName);
                    }
                    sdkStatus = KeepAliveStatus.OFFLINE.type;
                }
            }
            // 设置数据
            keepAlive.setEndPoint(endpointResponse.getEndpoint());
            // The heart status is ONLINE on every path; only sdkStatus varies with the channel
            // check above.
            keepAlive.setHeartTime(new Date());
            keepAlive.setIp(endpointResponse.getIp());
            keepAlive.setMac(endpointResponse.getMac());
            keepAlive.setMethodType(operateTypeName);
            keepAlive.setServiceType(serviceType);
            keepAlive.setHeartStatus(heartStatus);
            // The operation type is the fixed string "SDK" for every heartbeat.
            keepAlive.setOperationType("SDK");
            keepAlive.setSdkStatus(sdkStatus);
            // 数据序列化JSON
            String keepAliveJson = JsonUtil.objectToJson(keepAlive);
            // 获取MQ生产者连接
            Producer producer = AliMqClientUtils.getProducer(
                    EsbClientChannelContainer.ESB_SDK_PRODUCER_ALIMQ_CHANNEL, mqInfo, endpoint);
            // A null producer means none could be got from the shared SDK channel for this MQ info
            // and endpoint; the heartbeat is dropped, not retried.
            if (producer == null) {
                LoggerProxy.error(ReturnCode.CONNECT_MQ_ERROR, "Failed to send keepalive message, can not create MQ producer!!!");
                return;
            }
            // 发送消息
            try {
                // The body is the JSON as UTF-8 bytes, under the console topic with the keep-alive
                // tag.
                Message message = new Message(MqDeclare.ESB_SDK_CONSOLE_TOPIC.name, MqDeclare.ESB_SDK_KEEP_ALIVE_TAG.name,
                        keepAliveJson.getBytes(StandardCharsets.UTF_8));
                SendResult send = producer.send(message);
                LoggerProxy.info("{} - Sent  {} keep alive successfully, Endpoint : {},  data : {},send result {} ",
                        LOGGER_INNER, operateTypeName, endpointResponse.getEndpoint(), keepAliveJson, JsonUtil.objectToJson(send));
            } catch (Exception e) {
                // A send failure is caught here so the log line can carry the endpoint and
                // payload; the thread then ends.
                LoggerProxy.error(ReturnCode.PRODUCER_FAILED, "{} - Failed to send {} keep alive...  Endpoint : {}, data : {} ",
                        LOGGER_INNER, operateTypeName, endpointResponse.getEndpoint(), keepAliveJson, e);
            }
        } catch (Exception e) {
            // Any other failure, such as a missing cache entry, ends the run with this single log
            // line.
            LoggerProxy.error(ReturnCode.KEEP_ALIVE_SERVICE_BOOT_FAILED, "{} {} ",
                    LOGGER_INNER, e.getMessage(), e);
        } 
    }
}
