/*
 * Exposes a single enum instance as the client API for exchanging XML messages over RabbitMQ:
 * sending, starting consumer listeners, and delegating logout, shutdown, MQ-info and status calls
 * to EsbClientInitialize. Every producer overload ends in the four-argument producer(msg,
 * serviceType, properties, isReplaceMgId); the TYPE/STYP overloads first wrap the body in a
 * generated XML envelope via getMessage. A send loads configuration once, resolves the service
 * type from the message's primary tag, logs in, runs the format, size, head, integrity, logic and
 * frequency validators, and then obtains a channel. It publishes with queue-specific priority and
 * expiration and finally queues a log record. Consumers are started under a class-wide lock and
 * registered in a shared table so one service type gets one listener. Channels are cached in
 * EsbClientChannelContainer under keys of the form serviceType_operateType.
 */
package com.dranovik.rabbitmq.client;

import com.dranovik.esb.common.simple.constant.MqConstant;
import com.dranovik.esb.common.simple.constant.enums.ErrorType;
import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.common.simple.dto.MsgLogDto;
import com.dranovik.esb.constants.LogoutType;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.dto.ConsumerBootResult;
import com.dranovik.esb.dto.KeepAliveDto;
import com.dranovik.esb.dto.MessageHead;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.dto.MqQueueAttrDto;
import com.dranovik.esb.dto.ProducerInfoDto;
import com.dranovik.esb.dto.ProducerSendResult;
import com.dranovik.esb.dto.ReloadRoueRulesDto;
import com.dranovik.esb.dto.SdkResponseDto;
import com.dranovik.esb.exception.MqValidationException;
import com.dranovik.esb.logging.LogConsumer;
import com.dranovik.esb.logging.LogProducer;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.CollectionsUtil;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.utils.ReturnCodeTable;
import com.dranovik.esb.utils.SdkClientConfigUtil;
import com.dranovik.esb.utils.StringUtils;
import com.dranovik.esb.utils.UUIDUtil;
import com.dranovik.esb.utils.ValidateMessageUtils;
import com.dranovik.esb.utils.XmlUtils;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.rabbitmq.container.EsbClientChannelContainer;
import com.dranovik.rabbitmq.listener.AbstractMessageListener;
import com.dranovik.rabbitmq.service.EsbClientInitialize;
import com.dranovik.rabbitmq.utils.RabbitmqUtils;
import com.dranovik.rabbitmq.utils.Validators;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 接口名称： SDK交换平台客户端api
 */
public enum EsbClient {

    /**
     * The only enum constant, so the JVM creates exactly one client per class loader, and it is
     * created lazily and thread-safely on first use.
     */
    getInstance;

    /**
     * 30 × 1000 gives a warning threshold of 30000 milliseconds.
     */
    private static final long CONNECTION_TIMEOUT_WARN = 30 * 1000L;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the 17-character
     * pattern yields DDTM values such as yyyyMMddHHmmssSSS with digits filled in.
     */
    private final ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmssSSS"));

    /**
     * Stays true until a configuration load succeeds, so a failed load is retried on the next
     * call; volatile makes the cleared flag visible to other sending or consuming threads.
     */
    private volatile boolean ifNeedLoadConfig = true;
    /**
     * XML declaration placed at the start of every envelope built by getMessage.
     */
    private static final String msgHead = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    /**
     * Value written into the SEQN element of each generated envelope.
     */
    private static long seqn = 1;

    /**
     * 发送消息（XML正文）
     * 解析xml消息正文，获取TYPE，再进行系数限制检查和发送，
     * 注意事项，如果需要对消息头中的MGID进行替换，请勿同时对xml正文的mgid节点进行改值！
     *
     * @param msg           消息正文
     * @param isReplaceMgId true：替换消息中的MgId为全局唯一；false：不替换消息中的MgId，以原消息中的号码为准
     * @return 消息发送结果
     */
    @Deprecated
    public ProducerSendResult producer(String msg, boolean isReplaceMgId) {
        // Delegates with a null serviceType and null properties; the target method ignores
        // serviceType anyway.
        return producer(msg, null, null, isReplaceMgId);
    }

    /**
     * 发送消息（XML正文）
     * 解析xml消息正文，获取TYPE，再进行系数限制检查和发送，
     * 注意事项，如果需要对消息头中的MGID进行替换，请勿同时对xml正文的mgid节点进行改值！
     *
     * @param msg           消息正文
     * @param properties    配置信息
     * @param isReplaceMgId true：替换消息中的MgId为全局唯一；false：不替换消息中的MgId，以原消息中的号码为准
     * @return 消息发送结果
     */
    public ProducerSendResult producer(String msg, Properties properties, boolean isReplaceMgId) {
        // Same as the overload above but passes the caller's properties through to configuration
        // loading and login.
        return producer(msg, null, properties, isReplaceMgId);
    }

    /**
     * 发送消息（XML正文）
     * 解析xml消息正文，获取TYPE，再进行系数限制检查和发送，
     * 注意事项，如果需要对消息头中的MGID进行替换，请勿同时对xml正文的mgid节点进行改值！
     *
     * @param msg 消息正文
     * @return 消息发送结果
     */
    @Deprecated
    public ProducerSendResult producer(String msg) {
        // Replaces the MGID by default, so the sent message carries a fresh id.
        return producer(msg, null, null, true);
    }

    /**
     * 发送消息（XML正文）
     * 解析xml消息正文，获取TYPE，再进行系数限制检查和发送，
     * 注意事项，如果需要对消息头中的MGID进行替换，请勿同时对xml正文的mgid节点进行改值！
     *
     * @param msg        消息正文
     * @param properties 配置信息
     * @return 消息发送结果
     */
    public ProducerSendResult producer(String msg, Properties properties) {
        // Uses properties and replaces the MGID, matching the previous overload apart from
        // configuration.
        return producer(msg, null, properties, true);
    }

    /**
     * 发送消息
     * 解析xml消息正文，进行系数限制检查和发送
     * 注意事项，如果需要对消息头中的MGID进行替换，请勿同时对xml正文的mgid节点进行改值！
     *
     * @param msg         消息正文
     * @param serviceType 接收端标识
     * @param properties  配置信息
     * @return 消息发送结果
     */
    @Deprecated
    public ProducerSendResult producer(String msg,
                                       String serviceType,
                                       Properties properties) {
        // Any serviceType given here is discarded by the target, which derives the service type
        // from the XML itself.
        return producer(msg, serviceType, properties, true);
    }

    /**
     * 发送消息
     *
     * @param msg        消息正文
     * @param msgPriCode TYPE节点的值
     * @param msgSecCode STYP节点的值
     * @return 消息发送结果
     */
    @Deprecated
    public ProducerSendResult producer(String msg, String msgPriCode, String msgSecCode) {
        // Builds an envelope without a receiver and with FLAG set to Y before sending.
        return producer(msg, null, msgPriCode, msgSecCode, null, false);
    }

    /**
     * 发送消息
     *
     * @param msg       消息
     * @param properties 配置信息
     * @param msgPriCode  TYPE节点的值
     * @param msgSecCode  STYP节点的值
     * @return 消息发送结果
     */
    public ProducerSendResult producer(String msg, Properties properties, String msgPriCode, String msgSecCode) {
        // No receiver; the body is not reconstructed, so FLAG becomes Y.
        return producer(msg, properties, msgPriCode, msgSecCode, null, false);
    }

    /**
     * Lets the caller choose FLAG: true gives N and false gives Y, with no receiver.
     */
    public ProducerSendResult producer(String msg, Properties properties, String msgPriCode, String msgSecCode, boolean isReconstructMsgBody) {
        return producer(msg, properties, msgPriCode, msgSecCode, null, isReconstructMsgBody);
    }

    /**
     * 发送消息
     *
     * @param msg       消息正文
     * @param msgPriCode  TYPE节点的值
     * @param msgSecCode  STYP节点的值
     * @param receiver  接收方
     * @return 消息发送结果
     */
    @Deprecated
    public ProducerSendResult producer(String msg, String msgPriCode, String msgSecCode, String receiver) {
        // Passes null properties, so configuration comes from whatever loadSdkClientConfiguration
        // does with null.
        return producer(msg, null, msgPriCode, msgSecCode, receiver, false);
    }

    /**
     * 加载配置
     *
     * @param properties 配置信息
     * @return 布尔值，false:加载失败；true:加载成功
     */
    private boolean loadConfig(Properties properties) {
        //加载配置
        if (ifNeedLoadConfig) {
            // Only the first successful load matters; later calls skip it even if they pass
            // different properties.
            if (!SdkClientConfigUtil.getInstance.loadSdkClientConfiguration(properties)) {
                // Failure leaves ifNeedLoadConfig true, so callers return
                // LOAD_CONSUMER_CONFIG_FAILED and a later call tries again.
                LogProducer.errorLocal("load sdk consumer config failed , please recreate publish or contact sdk provider ... ");
                return false;
            } else {
                ifNeedLoadConfig = false;
            }
        }
        return true;
    }

    /**
     * 发送消息
     * @param msg       消息正文
     * @param msgPriCode  TYPE节点的值
     * @param msgSecCode  STYP节点的值
     * @param receiver  接收方
     * @return 消息发送结果
     */
    public ProducerSendResult producer(String msg, Properties properties, String msgPriCode, String msgSecCode, String receiver) {
        // Routes through the full overload with isReconstructMsgBody false, so FLAG is Y.
        return producer(msg, properties, msgPriCode, msgSecCode, receiver, false);
    }

    /**
     * 发送消息
     *
     * @param msg       消息
     * @param properties 配置信息
     * @param msgPriCode  TYPE节点的值
     * @param msgSecCode  STYP节点的值
     * @param receiver  接收方
     * @param isReconstructMsgBody 是否需要重构消息正文
     * @return 消息发送结果
     */
    public ProducerSendResult producer(String msg, Properties properties, String msgPriCode, String msgSecCode, String receiver, boolean isReconstructMsgBody) {
        // Entry point for callers that supply the body and the TYPE/STYP codes separately instead
        // of a complete XML message.
        LogProducer.info("send message,error {}", msg);
        // Body, TYPE and STYP are all required; any blank one fails before configuration is
        // loaded, with PRODUCER_PARAMS_EMPTY.
        if (StringUtils.isEmpty(msg) || StringUtils.isEmpty(msgPriCode) || StringUtils.isEmpty(msgSecCode)) {
            LogProducer.errorLocal("failed to send,msgPriCode/msgSecCode can not be empty , please contact sdk provider.");
            return new ProducerSendResult(false, ReturnCode.PRODUCER_PARAMS_EMPTY);
        }
        if (!loadConfig(properties)) {
            return new ProducerSendResult(false, ReturnCode.LOAD_CONSUMER_CONFIG_FAILED);
        }
        // A missing receiver becomes an empty RCVR element; otherwise it is normalised, for
        // example " abc " becomes "ABC".
        if (StringUtils.isEmpty(receiver)){
            receiver = "";
        } else {
            receiver = receiver.trim().toUpperCase();
        }
        String isParse;
        // The flag is inverted here: reconstructing the body sends FLAG N, leaving it alone sends
        // FLAG Y.
        if (isReconstructMsgBody) {
            isParse = "N";
        } else {
            isParse = "Y";
        }
        String msgTemplate = getMessage(msg, msgPriCode, msgSecCode, receiver, isParse);
        // isReplaceMgId is false because getMessage has just generated a fresh MGID, which must
        // stay as written.
        return producer(msgTemplate, properties,false);
    }

    /**
     * Builds the full MSG envelope: a META block of routing fields and an ESB element holding msg
     * exactly as given, with no escaping. Markup in msg therefore becomes part of the XML tree.
     */
    private String getMessage(String msg, String msgPriCode, String msgSecCode, String receiver, String isParse) {
        // The timestamp is taken from this thread's formatter, so concurrent senders do not share
        // parser state.
        String ddtm = format.get().format(new Date());
        StringBuilder sb = new StringBuilder(msgHead);
        //添加META节点
        sb.append("<MSG>\n");
        // SNDR and SORC both carry the configured endpoint, and TYPE/STYP are trimmed and
        // upper-cased, so " order " becomes "ORDER". MGID gets a new id on every call.
        sb.append("    <META>\n")
                .append("        <SNDR>").append(SdkClientConfigUtil.getEndpoint()).append("</SNDR>\n")
                .append("        <RCVR>").append(receiver).append("</RCVR>\n")
                .append("        <SEQN>").append(seqn).append("</SEQN>\n")
                .append("        <FLAG>").append(isParse).append("</FLAG>\n")
                .append("        <DDTM>").append(ddtm).append("</DDTM>\n")
                .append("        <TYPE>").append(msgPriCode.trim().toUpperCase()).append("</TYPE>\n")
                .append("        <STYP>").append(msgSecCode.trim().toUpperCase()).append("</STYP>\n")
                .append("        <MGID>").append(UUIDUtil.get26UUID()).append("</MGID>\n")
                .append("        <SORC>").append(SdkClientConfigUtil.getEndpoint()).append("</SORC>\n")
                .append("    </META>\n");
        //添加ESB节点
        sb.append("   <ESB>").append(msg).append("</ESB>\n");
        sb.append("</MSG>");
        return sb.toString();
    }

    /**
     * 发送消息
     *
     * @param msg         消息正文
     * @param serviceType 接收端标识,不使用传入值，始终根据msg中的<TYPE>类型节点获取类型
     * @param properties  配置信息
     * @return 消息发送结果
     */
    @Deprecated
    public ProducerSendResult producer(String msg, String serviceType, Properties properties, boolean isReplaceMgId) {
        // Core send path; every step that fails returns a result at once, so later steps can
        // assume the earlier checks passed.
        LogProducer.info("ready to start send msg. message(original) {} ", msg);
        Date startSendDate = new Date();

        //1、加载配置
        if (!loadConfig(properties)) {
            return new ProducerSendResult(false, ReturnCode.LOAD_CONSUMER_CONFIG_FAILED);
        }

        ProducerSendResult producerSendResult = new ProducerSendResult();

        //3、组装非校验参数
        String endpoint = SdkClientConfigUtil.getEndpoint();

        //4、若未存在路由配置，则初始化路由
        serviceType = null;
        // serviceType has just been set to null, so this block always runs and the route mapping
        // for the message's primary tag decides the service type.
        if (StringUtils.isEmpty(serviceType)) {
            // An empty or absent primary tag means the XML could not be read, and the send stops
            // with XML_ILLEGAL.
            String priTag = XmlUtils.getMsgPriTag(msg);
            if (StringUtils.isEmpty(priTag)) {
                LogProducer.errorLocal(ReturnCode.XML_ILLEGAL, "{} - {},  msg: {} ", endpoint, ReturnCode.XML_ILLEGAL.getDesc(), msg);
                producerSendResult.setSendSuccess(false);
                producerSendResult.setSendState(ReturnCode.XML_ILLEGAL.getCode());
                return producerSendResult;
            }
            // 根据TYPE进行路由检查节点
            Map<String, ProducerInfoDto> typeMqProducerInfoMapping = EsbClientChannelContainer.TYPE_MQ_PRODUCER_INFO_MAPPING;
            // An empty cache triggers a route initialisation; any code other than ACCESS_SUCCESS
            // (compared case-insensitively) is returned to the caller as the send state.
            if (CollectionsUtil.isEmpty(typeMqProducerInfoMapping)) {
                // 执行重新初始化路由
                ReturnCode returnCode = EsbClientInitialize.getInstance.initTypeAndProducerMapping();
                if (!ReturnCode.ACCESS_SUCCESS.getCode().equalsIgnoreCase(returnCode.getCode())) {
                    producerSendResult.setSendSuccess(false);
                    producerSendResult.setSendState(returnCode.getCode());
                    return producerSendResult;
                }
            }
            // 由于上面执行路由初始化操作，所以这里直接在缓存中查找路由若不存在则失败
            ProducerInfoDto producerInfoDto = typeMqProducerInfoMapping.get(priTag);
            // Both an unknown tag and a mapping without a service type are reported with the
            // LOGIN_FAILED code and the full diagnostic text.
            if (producerInfoDto == null || (!StringUtils.isNotEmpty(producerInfoDto.getServiceType()))) {
                StringBuilder errorMsg = new StringBuilder(100);
                errorMsg.append(endpoint).append(" init msg type(").append(priTag).append(") serviceType mapping data error ,");
                errorMsg.append("  please check is exist this route rules!");
                errorMsg.append("please recreate publish or contact sdk provider ...");
                errorMsg.append("data  - ").append(JsonUtil.objectToJson(producerInfoDto));
                LogProducer.errorLocal(errorMsg.toString());
                producerSendResult.setSendSuccess(false);
                producerSendResult.setSendState(ReturnCode.LOGIN_FAILED.getCode());
                producerSendResult.setSendDesc(errorMsg.toString());
                return producerSendResult;
            }

            serviceType = producerInfoDto.getServiceType();
        }

        //5、初始化SdkClient
        EndpointResponseWebApi response = EsbClientInitialize.getInstance.initializeSdkClient(serviceType, OperateType.SEND, properties);
        // Logs in, or reuses a session, for this service type in SEND mode; a null response, DTO
        // or token all count as login failure.
        if ((response == null) || (response.getSdkResponseDto() == null) || (response.getToken() == null)) {
            //组装错误代码
            ReturnCode returnCode = ReturnCode.LOGIN_FAILED;
            // When the server sent a code, it is translated through the return-code table;
            // otherwise LOGIN_FAILED stands.
            if (response != null && response.getSdkResponseDto() != null) {
                returnCode = assembleErrorReturnCode(response.getSdkResponseDto().getCode());
            }

            String errorMsg = null;
            //设置错误信息标识
            if ((response != null) && StringUtils.isNotEmpty(response.getErrorMsg())) {
                errorMsg = response.getErrorMsg();
            } else {
                errorMsg = "sdk client login failed! ";
            }
            LogProducer.errorLocal(returnCode, "initialize {} service type {} sdk client failed , please recreate publish or contact sdk provider ... " + errorMsg, endpoint, serviceType);
            // A null first argument makes getProducerSendResult create a new result, with the
            // description built as "desc_errorMsg".
            producerSendResult = getProducerSendResult(null, false, returnCode, errorMsg);
            return producerSendResult;
        }


        SdkResponseDto sdkResponseDto = response.getSdkResponseDto();


        // A response with a token can still carry a non-success code; only LOGIN_SUCCESS (ignoring
        // case) lets the send continue.
        if (!ReturnCode.LOGIN_SUCCESS.getCode().equalsIgnoreCase(sdkResponseDto.getCode())) {
            producerSendResult.setSendSuccess(false);
            producerSendResult.setSendState(sdkResponseDto.getCode());
            producerSendResult.setSendDesc(sdkResponseDto.getDesc() + "-" + response.getErrorMsg());
            LoggerProxy.errorLocal(ReturnCode.LOGIN_FAILED, "initialize {} service type {} sdk client failed ,Error: {} , please recreate publish or contact sdk provider ... ", endpoint, serviceType, sdkResponseDto.getDesc());
            return producerSendResult;
        }

        // 检查消息格式
        producerSendResult = ValidateMessageUtils.validateMessageFormat(msg);
        if (producerSendResult != null) {
            return producerSendResult;
        }

        try {
            // 检查消息大小
            Validators.checkMessage(msg);
        } catch (MqValidationException e) {
            // 消息大小不合规，以告警级别记录并返回
            return assembleProducerSendResult(msg, ErrorType.WARN.type, false, endpoint, ReturnCode.MESSAGE_CONTENT_SIZE_ERROR, e);
        }

        //6.消息结构验证
        MessageHead messageHead = XmlUtils.getMessageHead(msg);
        // The parsed head supplies MGID, TYPE and STYP for everything below, so a missing head
        // stops the send.
        if (messageHead == null) {
            LogProducer.errorLocal(ReturnCode.MESSAGE_HEAD_NO_INTEGRITY, "{} - {},  msg: {} ", endpoint, ReturnCode.MESSAGE_HEAD_NO_INTEGRITY.getDesc(), msg);
            producerSendResult = new ProducerSendResult(false, ReturnCode.MESSAGE_HEAD_NO_INTEGRITY);
            return producerSendResult;
        }

        producerSendResult = ValidateMessageUtils.validateMessageIntegrity(msg, messageHead);
        if (producerSendResult != null) {
            return producerSendResult;
        }
        // Bridge mode needs the property ESB_SDK_CLIENT_IS_BRIDGE holding a String equal to Y in
        // any case; it is passed to the logic check and turns off the frequency check.
        boolean isBridge = false;
        if (properties != null && properties.get("ESB_SDK_CLIENT_IS_BRIDGE") != null) {
            if ("Y".equalsIgnoreCase((String) properties.get("ESB_SDK_CLIENT_IS_BRIDGE"))) {
                isBridge = true;
            }
        }

        //7.消息合法性验证
        producerSendResult = ValidateMessageUtils.validateProduceMessageLogic(serviceType, msg, messageHead, isBridge);
        if (producerSendResult != null) {
            return producerSendResult;
        }


        // Channel cache key; the consumer builds the same form with RECV, so one service type has
        // separate send and receive channels.
        String key = serviceType + "_" + OperateType.SEND.type;
        //判断是否需要重新设置TraceId
        String traceId = UUIDUtil.getUUID();
        String mgId = messageHead.getMgid();
        if (isReplaceMgId) {
            // String.replace swaps every occurrence of the old MGID text in the whole message,
            // which is why the body must not hold a changed copy of it. mgId keeps the old value,
            // so it is still used as the AMQP message id and the returned MgId.
            msg = msg.replace(mgId, traceId);
        }

        //7.获取Mq信息，包括队列名称，交换机名称等
        MqInfoDto mqInfo = response.getMqInfoDto();
        if (mqInfo == null) {
            producerSendResult = new ProducerSendResult(false, ReturnCode.FETCH_MQ_INFO_FAILED);
            LogProducer.errorLocal(ReturnCode.FETCH_MQ_INFO_FAILED, "{} - {} - {},  msg: {} ", endpoint, serviceType, ReturnCode.FETCH_MQ_INFO_FAILED.getDesc(), msg);

            return producerSendResult;
        }

        // Requires route rules for this endpoint in the container; queue attributes and receiving
        // endpoints are then selected by the message's STYP.
        ReloadRoueRulesDto reloadRoueRulesDto = SdkClientBaseContainer.SDK_CLIENT_ROUTE_RULES_CONTAINER.get(endpoint);
        MqQueueAttrDto mqQueueAttrDto = reloadRoueRulesDto.getMqQueueAttrs().get(messageHead.getStyp());
        List<String> recvEndpoints = reloadRoueRulesDto.getRouteRules().get(messageHead.getStyp());


        // An STYP without queue attributes is a configuration error and the message is not sent.
        if (mqQueueAttrDto == null) {
            producerSendResult = new ProducerSendResult(false, ReturnCode.STYP_MESSAGE_CONFIG_ERROR);
            LogProducer.errorLocal(ReturnCode.STYP_MESSAGE_CONFIG_ERROR, "{} - {} - {},  msg: {} ", endpoint, serviceType, ReturnCode.STYP_MESSAGE_CONFIG_ERROR.getDesc(), msg);

            return producerSendResult;
        }

        Long recvExpiration = mqQueueAttrDto.getRecvExpiration();
        // A receive expiration of exactly 0 marks the route as disabled; null or any other value
        // lets the send go on.
        if (recvExpiration != null && recvExpiration == 0) {
            LogProducer.errorLocal(ReturnCode.PRODUCER_NO_AUTH_FORBIDDEN, "endpoint: {} ,service type: {},styp: {} - the route information has been disabled, please contact the administrator to enable!"
                    , endpoint, serviceType, messageHead.getStyp());
            producerSendResult = new ProducerSendResult(false, ReturnCode.PRODUCER_NO_AUTH_FORBIDDEN);
            return producerSendResult;
        }

        // The queue's receive-priority value is handed to the frequency check as the request
        // indicator.
        String isRequest = mqQueueAttrDto.getRecvPriority();
        if (!isBridge) {
            //8.消息发送频率检查
            Long requestControl = mqInfo.getRequestControl();
            // Uses the request-control limit from the MQ info returned at login.
            producerSendResult = ValidateMessageUtils.validateProduceFrequency(msg, isRequest, requestControl);
            if (producerSendResult != null) {
                return producerSendResult;
            }
        }

        //9.通过RabbitmqUtils获取Channel
        Channel channel = RabbitmqUtils.getChannel(key, endpoint, mqInfo);
        if (channel == null || !channel.isOpen()) {
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
            }

            channel = RabbitmqUtils.getChannel(key, endpoint, mqInfo);
            if (channel == null || !channel.isOpen()) {
                LogProducer.errorLocal(ReturnCode.CONNECT_MQ_ERROR, "endpoint  {} service type {} re-connect mq failed , please check network or please recreate publish or contact sdk provider ... ", endpoint, serviceType);
                producerSendResult = new ProducerSendResult(false, ReturnCode.CONNECT_MQ_ERROR);

                return producerSendResult;
            }
        }

        // The cached producer channel is replaced only when absent or closed, so an open cached
        // channel stays in place.
        if (EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.get(key) == null || !EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.get(key).isOpen()) {
            EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.put(key, channel);
        }

        //10.设置消息优先级、过期时间，以及消息属性
        String sendPriority = mqQueueAttrDto.getSendPriority();
        String sendExpiration = null;
        Long sendExpirationLong = mqQueueAttrDto.getSendExpiration();
        // A send expiration of 0 is treated like no value and falls back to the default below.
        if (sendExpirationLong != null && sendExpirationLong != 0) {
            sendExpiration = sendExpirationLong + "";
        }

        LogProducer.info("{} - starting produce message...", endpoint);

        String meta = String.format("serverType(%s) - TYPE(%s) - STYP(%s)", serviceType, messageHead.getType(), messageHead.getStyp());

        //11.发送消息
        try {
            // Without a configured priority the message is published with priority 1.
            if (StringUtils.isEmpty(sendPriority)) {
                sendPriority = "1";
            }

            // 过期时间以毫秒计，默认3天
            if (StringUtils.isEmpty(sendExpiration)) {
                sendExpiration = "259200000";
            } else {
                // The configured expiration is in seconds and AMQP expects milliseconds as a
                // string, so 60 becomes "60000"; the default 259200000 is 3 × 86400000 ms.
                sendExpiration = sendExpiration + "000";
            }
            // deliveryMode 2 marks the message persistent; a non-numeric priority makes
            // Integer.valueOf throw, which the outer catch reports as PRODUCER_FAILED.
            AMQP.BasicProperties amqpProperties = new AMQP.BasicProperties().builder()
                    .expiration(sendExpiration).priority(Integer.valueOf(sendPriority))
                    .messageId(mgId).deliveryMode(2).build();
            // A failed publish is retried once after 2 seconds on the same channel; a second
            // failure returns PRODUCER_FAILED_TIMEOUT.
            try {
                channel.basicPublish(mqInfo.getRbMqExchange(), mqInfo.getSendQueueName(), amqpProperties, msg.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                try {
                    Thread.sleep(2 * 1000);
                    channel.basicPublish(mqInfo.getRbMqExchange(), mqInfo.getSendQueueName(), amqpProperties, msg.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e1) {
                    producerSendResult = new ProducerSendResult(false, ReturnCode.PRODUCER_FAILED_TIMEOUT);

                    LogProducer.errorLocal(ReturnCode.PRODUCER_FAILED_TIMEOUT, "{} produce message {} failed ", endpoint, msg, e1);
                    return producerSendResult;
                }
            }

            LogProducer.info("{} produce message {} successfully, queue {}, exchange {} ,sendExpiration {},sendPriority {} \uFF0C " +
                    " message(actually) {}  ", endpoint, meta, mqInfo.getSendQueueName(), mqInfo.getRbMqExchange(), sendExpiration, sendPriority, msg);

            // The success result carries the MGID sent as the AMQP message id and the trace id
            // generated above.
            producerSendResult = new ProducerSendResult(true, ReturnCode.PRODUCER_SUCCESS);
            producerSendResult.setMgId(mgId);
            producerSendResult.setTraceId(traceId);
            // The log record is queued only after a successful publish, and this call may block
            // while the log queue is backed up.
            saveProduceMsgToQueue(serviceType, startSendDate, endpoint, msg, recvEndpoints, mgId);


        } catch (Exception e) {
            // Catches anything thrown after validation, including the priority parse and log
            // queuing, and reports PRODUCER_FAILED.
            LogProducer.errorLocal(ReturnCode.PRODUCER_FAILED, "{} produce message {} failed ", endpoint, msg, e);
            producerSendResult = new ProducerSendResult(false, ReturnCode.PRODUCER_FAILED);
        }

        return producerSendResult;
    }

    /**
     * 根据错误码获取返回码，未找到时为登录失败
     *
     * @param errorCode 错误码
     * @return 返回码
     */
    private ReturnCode assembleErrorReturnCode(String errorCode) {
        // Uses the cached table, loading it on demand when empty; codes not in the table map to
        // LOGIN_FAILED.
        Map<String, ReturnCode> returnCodeTable = ReturnCodeTable.Return_Code_Table;
        if (CollectionsUtil.isEmpty(returnCodeTable)) {
            returnCodeTable = ReturnCodeTable.getReturnCodeTable();
        }
        ReturnCode returnCode = returnCodeTable.get(errorCode);
        if (returnCode == null) {
            returnCode = ReturnCode.LOGIN_FAILED;
        }
        return returnCode;
    }

    /**
     * 开启消费监听
     *
     * @param messageListener 消费监听适配器
     */
    @Deprecated
    public ConsumerBootResult consumer(AbstractMessageListener messageListener) {
        // Starts the listener with null properties.
        return consumer(messageListener, null);
    }

    /**
     * 开启消费监听
     *
     * @param messageListener 消费监听适配器
     * @param properties      配置信息
     * @return 消费者启动结果
     */
    public ConsumerBootResult consumer(AbstractMessageListener messageListener, Properties properties) {
        // 串行化各线程的监听启动
        synchronized (EsbClient.class) {
            // The whole start-up runs under the EsbClient class lock, so two threads cannot
            // register the same service type at once.
            ConsumerBootResult consumerBootResult = new ConsumerBootResult();
            //1、加载配置
            if (!loadConfig(properties)) {
                return new ConsumerBootResult(false, ReturnCode.LOAD_CONSUMER_CONFIG_FAILED.getCode(), ReturnCode.LOAD_CONSUMER_CONFIG_FAILED.getDesc());
            }
            LogConsumer.info(">>>>> load sdk consumer config successfully");

            //组装参数
            String endPoint = SdkClientConfigUtil.getEndpoint();

            // A listener without a service type cannot be routed and is rejected with
            // METHOD_PARAMS_ERROR.
            if (messageListener == null || messageListener.getServiceType() == null) {
                return assembleConsumerBootResult(false, "consumer", ReturnCode.METHOD_PARAMS_ERROR, null);
            }

            String serviceType = messageListener.getServiceType();
            LogConsumer.info(">>>>>serviceType: {} ", serviceType);
            // A service type already in the listener table is refused, so each service type has at
            // most one running listener.
            String exist = EsbClientChannelContainer.CONSUMER_LISTENER_TABLE.get(serviceType);
            if (null != exist) {
                LogConsumer.errorLocal("consumer" + "(" + serviceType + ")" + " listener existed, cannot be started repeatedly！ ");
                String bootState = ReturnCode.CONSUMER_LISTENER_EXISTED.getCode();
                String bootStateDesc = ReturnCode.CONSUMER_LISTENER_EXISTED.getDesc() + ",serviceType: " + serviceType;
                consumerBootResult = new ConsumerBootResult(false, bootState, bootStateDesc);
                return consumerBootResult;
            }


            String key = serviceType + "_" + OperateType.RECV.type;

            // The listener decides whether the broker treats deliveries as acknowledged on send or
            // waits for explicit acks.
            boolean autoAck = messageListener.isAutoAck();

            //步骤一：初始化
            EndpointResponseWebApi response = EsbClientInitialize.getInstance.initializeSdkClient(serviceType, OperateType.RECV, properties);

            LogConsumer.info("{} - starting consume listener...", endPoint);
            LogConsumer.info(">>>>>  response: {} ", JsonUtil.objectToJson(response));

            //步骤二：判断是否初始化成功
            if (response == null) {
                LogConsumer.error(ReturnCode.LOGIN_FAILED, "initialize {} service type {} sdk client failed , please recreate subscribe or contact sdk provider ... ", endPoint, serviceType);

                consumerBootResult.setBootSuccess(false);
                consumerBootResult.setBootState(ReturnCode.LOGIN_FAILED.getCode());
                consumerBootResult.setBootStateDesc(ReturnCode.LOGIN_FAILED.getDesc());
                return consumerBootResult;
            }

            SdkResponseDto sdkResponseDto = response.getSdkResponseDto();

            // A missing token or DTO fails the boot; a server code is translated through the
            // return-code table and the server error text is appended.
            if ((response.getToken() == null) || (sdkResponseDto == null)) {

                //组装错误代码
                ReturnCode returnCode = ReturnCode.LOGIN_FAILED;
                if (sdkResponseDto != null) {
                    returnCode = assembleErrorReturnCode(sdkResponseDto.getCode());
                }

                consumerBootResult.setBootSuccess(false);
                consumerBootResult.setBootState(returnCode.getCode());
                consumerBootResult.setBootStateDesc(returnCode.getDesc() + "-" + response.getErrorMsg());
                return consumerBootResult;
            }

            //步骤三： 获取mq配置，准备Channel
            MqInfoDto mqInfo = response.getMqInfoDto();
            if (mqInfo == null) {
                return assembleConsumerBootResult(false, endPoint, ReturnCode.FETCH_MQ_INFO_FAILED, null);
            }


            // Same two-attempt pattern as the producer: one retry after a 2 second pause, then
            // CONNECT_MQ_ERROR.
            Channel consumerChannel = RabbitmqUtils.getChannel(key, endPoint, mqInfo);
            if ((consumerChannel == null) || (!consumerChannel.isOpen())) {
                LogConsumer.info("{} consumerChannel is null or close.", key);
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                }

                consumerChannel = RabbitmqUtils.getChannel(key, endPoint, mqInfo);
                if ((consumerChannel == null) || (!consumerChannel.isOpen())) {
                    String bootState = ReturnCode.CONNECT_MQ_ERROR.getCode();
                    String bootStateDesc = ReturnCode.CONNECT_MQ_ERROR.getDesc();
                    consumerBootResult = new ConsumerBootResult(false, bootState, bootStateDesc);
                    return consumerBootResult;
                }
            }

            // Unlike the producer cache, the consumer channel entry is always overwritten with the
            // channel just obtained.
            EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL.put(key, consumerChannel);
            //步骤四：设置监听，应答方式由监听器决定
            //设置同一个时刻服务器只会发送一条消息给消费者
            try {
                // QoS is set before consuming so the prefetch limit applies from the first
                // delivery.
                consumerChannel.basicQos(MqConstant.RABBIT_MQ_CONSUMER_QOS);
                // The lambda is an empty cancellation callback; basicConsume returns the consumer
                // tag, which is only logged.
                String result = consumerChannel.basicConsume(mqInfo.getRecvQueueName(), autoAck, messageListener, consumerTag -> {
                });
                // Re-enters the class lock the thread already holds; the service type is recorded
                // only after basicConsume succeeds, so a failed boot can be retried.
                synchronized (EsbClient.class) {
                    EsbClientChannelContainer.CONSUMER_LISTENER_TABLE.put(serviceType, serviceType);
                }
                LogConsumer.info("the {} consumer started! queue : {} ,consumer boot result: {} ", serviceType, mqInfo.getRecvQueueName(), result);

            } catch (IOException e) {
                // An IOException from QoS or consume fails the boot and is logged with its stack
                // trace.
                return assembleConsumerBootResult(false, endPoint, ReturnCode.CONSUMER_BOOT_FAILED, e);
            }
            return assembleConsumerBootResult(true, endPoint, ReturnCode.CONSUMER_BOOT_SUCCESS, null);
        }
    }


    /**
     * 退出
     *
     * @return 退出结果
     */
    @Deprecated
    public String logout() {
        // Logs out with null properties and no service type.
        return logout(null);
    }

    /**
     * 退出
     *
     * @param properties 配置信息
     * @return 退出结果
     */
    public String logout(Properties properties) {
        // A null service type is passed, leaving the scope of the logout to EsbClientInitialize.
        return EsbClientInitialize.getInstance.logout(properties, null);
    }

    /**
     * 退出
     *
     * @param properties  配置信息
     * @param serviceType 服务类型
     * @return 退出结果
     */
    public String logout(Properties properties, String serviceType) {
        // Restricts the logout to the given service type.
        return EsbClientInitialize.getInstance.logout(properties, serviceType);
    }

    /**
     * 关闭客户端连接
     *
     * @return 客户端关闭结果
     */
    @Deprecated
    public String shutdown() {
        // Shuts down with LogoutType.ALL and no properties or service type.
        return EsbClientInitialize.getInstance.shutdown(null, null, LogoutType.ALL);
    }

    /**
     * 关闭客户端连接
     *
     * @return 结果
     */
    @Deprecated
    public String shutdown(String serviceType) {
        // Shuts down one service type with LogoutType.ALL.
        return EsbClientInitialize.getInstance.shutdown(null, serviceType, LogoutType.ALL);
    }

    /**
     * 关闭客户端连接
     *
     * @param properties  配置信息
     * @param serviceType 服务类型
     * @return 客户端关闭结果
     */
    public String shutdown(Properties properties, String serviceType) {
        // Same as above but with the caller's properties.
        return EsbClientInitialize.getInstance.shutdown(properties, serviceType, LogoutType.ALL);
    }

    /**
     * 关闭客户端连接
     *
     * @param properties  配置信息
     * @param serviceType 服务类型
     * @param logoutType  关闭类型
     * @return 结果
     */
    public String shutdown(Properties properties, String serviceType, LogoutType logoutType) {
        // Fully parameterised form that the other shutdown overloads mirror.
        return EsbClientInitialize.getInstance.shutdown(properties, serviceType, logoutType);
    }


    /**
     * 关闭客户端连接
     *
     * @param serviceType 服务类型
     * @param logoutType  关闭类型
     * @return 客户端关闭结果
     */
    @Deprecated
    public String shutdown(String serviceType, LogoutType logoutType) {
        // Lets the caller choose the logout type without properties.
        return EsbClientInitialize.getInstance.shutdown(null, serviceType, logoutType);
    }

    public String shutdown(Properties properties) {
        // Shuts down with LogoutType.ALL and no service type.
        return EsbClientInitialize.getInstance.shutdown(properties, null, LogoutType.ALL);
    }

    /**
     * 获取MQ信息
     *
     * @param properties 配置信息
     * @return 结果
     */
    public String fetchMqInfo(Properties properties) {
        // Returns null instead of an error string when configuration cannot be loaded.
        if (!loadConfig(properties)) {
            return null;
        }
        return EsbClientInitialize.getInstance.fetchMqInfo(properties);
    }

    /**
     * 获取客户端状态
     *
     * @param operateType 操作类型
     * @return 客户端状态
     */
    public Map<String, List<KeepAliveDto>> endpointStatus(OperateType operateType) {
        // Pure delegation; the map is keyed by whatever EsbClientInitialize groups the keep-alive
        // entries by.
        return EsbClientInitialize.getInstance.endpointStatus(operateType);
    }

    public Map<String, List<KeepAliveDto>> endpointStatus() {
        // Passes a null operate type.
        return endpointStatus(null);
    }

    /**
     * Builds a send result with the return code's plain description, since the error passed is
     * empty. Trace and message ids are set only when non-empty; success logs at info, the ERROR
     * type logs an error, and any other type logs a warning.
     */
    private final ProducerSendResult assembleProducerSendResult(String traceId, String mgId, String msg, String errorType, Boolean isSendSuccess, String endPoint, ReturnCode returnCode, Exception e) {
        ProducerSendResult producerSendResult = new ProducerSendResult();

        getProducerSendResult(producerSendResult, isSendSuccess, returnCode, "");
        if (StringUtils.isNotEmpty(traceId)) {
            producerSendResult.setTraceId(traceId);
        }

        if (StringUtils.isNotEmpty(mgId)) {
            producerSendResult.setMgId(mgId);
        }

        if (isSendSuccess) {
            LogProducer.info("{} sent {} completed.", endPoint, msg);
            return producerSendResult;
        }

        if (ErrorType.ERROR.type.equalsIgnoreCase(errorType)) {
            if (e != null) {
                LogProducer.errorLocal(returnCode, "{} - {},  msg: {} ", endPoint, returnCode.getDesc(), msg, e);
            } else {
                LogProducer.errorLocal(returnCode, "{} - {},  msg: {} ", endPoint, returnCode.getDesc(), msg);
            }
        } else {
            if (e != null) {
                LogProducer.warnLocal(returnCode, "{} - {},  msg: {} ", endPoint, returnCode.getDesc(), msg, e);
            } else {
                LogProducer.warnLocal(returnCode, "{} - {},  msg: {} ", endPoint, returnCode.getDesc(), msg);
            }
        }

        return producerSendResult;
    }

    private final ProducerSendResult assembleProducerSendResult(String msg, String errorType, Boolean isSendSuccess, String endPoint, ReturnCode returnCode, Exception e) {
        // Short form without trace or message ids, used for the size-check warning.
        return assembleProducerSendResult(null, null, msg, errorType, isSendSuccess, endPoint, returnCode, e);
    }

    /**
     * Fills the boot result from the return code; failures are logged as errors, with the
     * exception when one is given.
     */
    private final ConsumerBootResult assembleConsumerBootResult(Boolean isBootSuccess, String endPoint, ReturnCode returnCode, Exception e) {
        ConsumerBootResult consumerBootResult = new ConsumerBootResult();
        consumerBootResult.setBootSuccess(isBootSuccess);
        consumerBootResult.setBootState(returnCode.getCode());
        consumerBootResult.setBootStateDesc(returnCode.getDesc());
        if (isBootSuccess) {
            LogConsumer.info("{} - {},", endPoint, returnCode.getDesc());
            return consumerBootResult;
        }

        if (e != null) {
            LogConsumer.errorLocal(returnCode, "{} - {}.", endPoint, returnCode.getDesc(), e);
        } else {
            LogConsumer.errorLocal(returnCode, "{} - {}.", endPoint, returnCode.getDesc());
        }

        return consumerBootResult;
    }

    /**
     * Records a completed send, with start and end times, receivers and MGID, for the message log
     * consumer.
     */
    private void saveProduceMsgToQueue(String serviceType, Date startSendDate, String endpoint, String msg, List<String> recvEndpoints, String originalMsgId) {
        MsgLogDto msgLogDto = new MsgLogDto();
        msgLogDto.setOperateTime(startSendDate);
        msgLogDto.setEndPoint(endpoint);
        msgLogDto.setMsgContent(msg);
        msgLogDto.setOperateType(OperateType.SEND.type);
        msgLogDto.setOperateEndTime(new Date());
        msgLogDto.setRecvEndpoints(recvEndpoints);
        msgLogDto.setOriginalMsgId(originalMsgId);
        msgLogDto.setServiceType(serviceType);

        // 日志队列积压时等待消费
        while (SdkDataBaseContainer.MESSAGE_LOG_QUEUE.size() > 150) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the wait ends, and the record is still
                // offered.
                Thread.currentThread().interrupt();
                break;
            }
        }
        SdkDataBaseContainer.MESSAGE_LOG_QUEUE.offer(msgLogDto);
    }


    /**
     * Reuses the given result or creates one; with an error text the description becomes desc +
     * "_" + error, otherwise just desc.
     */
    private ProducerSendResult getProducerSendResult(ProducerSendResult producerSendResult, boolean isSendSuccess, ReturnCode returnCode, String error) {
        if (producerSendResult == null) {
            producerSendResult = new ProducerSendResult();
        }
        producerSendResult.setSendSuccess(isSendSuccess);
        producerSendResult.setSendState(returnCode.getCode());

        if (StringUtils.isNotEmpty(error)) {
            producerSendResult.setSendDesc(returnCode.getDesc() + "_" + error);
        } else {
            producerSendResult.setSendDesc(returnCode.getDesc());
        }
        return producerSendResult;
    }
}
