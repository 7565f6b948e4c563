/*
 * Sends a single route-rules sync request for one service type to the console topic, then ends.
 * The initialize record is read from SdkClientBaseContainer first, so a missing entry is logged as
 * a boot failure even when the operate type is not SEND. Only SEND operate types go on to build a
 * ReloadRoueRulesDto, serialize it to JSON and publish it through the shared SDK producer. Nothing
 * is returned and failures are only logged.
 */
package com.dranovik.esb.threads;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendResult;
import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.EsbClientChannelContainer;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.dto.ReloadRoueRulesDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.AliMqClientUtils;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.webapi.InitializeResponseWebApi;

import java.nio.charset.StandardCharsets;

/**
 * <p>
 * Description：路由规则同步任务线程
 * </p>
 */
public class SynRouteRulesServiceThread extends Thread {

    private static final String LOGGER_INNER = "SynRouteRulesServiceThread";

    /**
     * 操作类型
     */
    private OperateType operateType;

    /**
     * 服务类型
     */
    private String serviceType;

    /**
     * 服务端点
     */
    private String endpoint;

    /**
     * Fields are stored as given; operateType is dereferenced in run, so it must be non-null.
     */
    public SynRouteRulesServiceThread(String serviceType, OperateType operateType, String endpoint) {
        this.operateType = operateType;
        this.serviceType = serviceType;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        try {
            // 从缓存中获取初始化认证信息返回类
            InitializeResponseWebApi initializeResponseWebApi = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
            MqInfoDto mqInfo = initializeResponseWebApi.getMqInfoDto();
            // Compared ignoring case; every non-SEND type returns here without logging.
            if (!OperateType.SEND.type.equalsIgnoreCase(operateType.type)) {
               return;
            }
            LoggerProxy.info("{} - Boot syn route rules request Service Thread ...{} - {}", LOGGER_INNER, endpoint,serviceType);
            // 路由规则同步请求标识载体生成
            ReloadRoueRulesDto reloadRoueRulesDto = new ReloadRoueRulesDto();
            // The DTO endpoint comes from the initialize record, while the endpoint field is used
            // only for the log line and the producer lookup.
            reloadRoueRulesDto.setEndpoint(initializeResponseWebApi.getEndpoint());
            // The queue name is the upper-cased endpoint, an underscore and the response
            // route-rules tag name, so endpoint "crm" gives "CRM_" followed by that tag; a null
            // endpoint throws here into the outer catch.
            String queueName = initializeResponseWebApi.getEndpoint().toUpperCase() + "_" + MqDeclare.ESB_SDK_RES_SYN_ROUTE_RULES_TAG.name;
            reloadRoueRulesDto.setQueueName(queueName);
            // 数据序列化为JSON
            String msg = JsonUtil.objectToJson(reloadRoueRulesDto);
            // 获取MQ生产者连接
            Producer producer = AliMqClientUtils.getProducer(
                    EsbClientChannelContainer.ESB_SDK_PRODUCER_ALIMQ_CHANNEL, mqInfo, endpoint);
            // With no producer the request is dropped; nothing retries it in this thread.
            if (producer == null) {
                LoggerProxy.error(ReturnCode.CONNECT_MQ_ERROR, "Failed to send syn route rules request, can not create MQ producer!!!");
                return;
            }
            // 发送消息
            try {
                // Published with the request tag, not the response tag carried inside queueName.
                Message message = new Message(MqDeclare.ESB_SDK_CONSOLE_TOPIC.name, MqDeclare.ESB_SDK_SYN_ROUTE_RULES_TAG.name,
                        msg.getBytes(StandardCharsets.UTF_8));
                SendResult send = producer.send(message);
                LoggerProxy.info("{} - Sent syn route rules request successfully, data : {}.sendResult : {} ", LOGGER_INNER, msg,JsonUtil.objectToJson(send));
            } catch (Exception e) {
                LoggerProxy.error(ReturnCode.PRODUCER_FAILED, "{} - Failed to send syn route rules request... data : {} ",
                        LOGGER_INNER, msg, e);
            }
        } catch (Exception e) {
            // Catches failures outside the send itself, such as a missing initialize entry or a
            // null endpoint.
            LoggerProxy.error(ReturnCode.RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED, e.getMessage(), e);
        } 
    }
}
