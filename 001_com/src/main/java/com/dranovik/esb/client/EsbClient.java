/*
 * Sends XML messages to, and subscribes to, ordered Alibaba Cloud message queue (ONS) topics on
 * behalf of one ESB endpoint. Sending resolves a service type, either from the message's TYPE tag
 * or from the caller. It then initializes the SDK client for a token and MQ info, checks the
 * message head and route rules, and throttles REQE messages. Finally it reuses or creates an
 * OrderProducer, sends, and queues a log record. Subscribing follows the same initialization, can
 * reset the consumer offset first, then reuses or creates an OrderConsumer and subscribes with a
 * BYSQL selector. Producers and consumers are cached in static maps shared with the rest of the
 * SDK, keyed by service type plus operate type, and every outcome is returned as a result object
 * rather than thrown.
 */
package com.dranovik.esb.client;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageSelector;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.order.OrderConsumer;
import com.aliyun.openservices.ons.api.order.OrderProducer;
import com.jalderix.mq.rocketmq.model.MqConfig;
import com.jalderix.mq.rocketmq.utils.AliwareMqUtils;
import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.EsbClientChannelContainer;
import com.dranovik.esb.container.ExpiringBlockLinkedReqeCache;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.dto.AliProducerInfoDto;
import com.dranovik.esb.dto.AliTopicDto;
import com.dranovik.esb.dto.ConsumerBootResult;
import com.dranovik.esb.dto.MessageHead;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.common.simple.dto.MsgLogDto;
import com.dranovik.esb.dto.ProducerSendResult;
import com.dranovik.esb.dto.ReloadRoueRulesDto;
import com.dranovik.esb.dto.ResetOffsetResult;
import com.dranovik.esb.dto.SdkMessage;
import com.dranovik.esb.listener.XssMessageOrderListener;
import com.dranovik.esb.logging.LogConsumer;
import com.dranovik.esb.logging.LogProducer;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.service.EsbClientInitialize;
import com.dranovik.esb.service.EsbClientService;
import com.dranovik.esb.service.impl.DefaultEsbClientService;
import com.dranovik.esb.utils.AliMqClientUtils;
import com.dranovik.esb.utils.CollectionsUtil;
import com.dranovik.esb.utils.StringUtils;
import com.dranovik.esb.utils.XmlUtils;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Single-constant enum used as a singleton; callers go through EsbClient.getInstance, so the
 * cached MQ channels it fills are shared JVM-wide.
 */
public enum EsbClient {
    getInstance;

    /**
     * Milliseconds; connection creation slower than this is logged as a warning, and the message
     * divides by 1000 to print 10 seconds.
     */
    private static final long CONNECTION_TIMEOUT_WARN = 10000L;

    /**
     * 消息发送
     *
     * @param msg XML消息
     */
    public ProducerSendResult producer(String msg) {
        // Passing null makes the two-argument overload look the service type up from the message's
        // TYPE tag.
        return producer(msg, null);
    }

    /**
     * 消息发送
     *
     * @param msg         XML消息
     * @param serviceType 消息服务标识，为空时按消息类型查找
     */
    public ProducerSendResult producer(String msg, String serviceType) {
        LogProducer.info("start send msg...  {} ", msg);
        // Used only by the early failure paths that return before the endpoint matters; later
        // failures build a fresh result through assembleProducerSendResult.
        ProducerSendResult producerSendResult = new ProducerSendResult();
        // 根据不同的消息报文头，生成不同的顺序生产者(1,初始化,type-------2,serviceType)
        if (StringUtils.isEmpty(serviceType)){
            //初始化SDK
            String result = EsbClientInitialize.getInstance.initTypeAndProducerMapping();
            // An empty result from initTypeAndProducerMapping is read as a failed call to the SDK
            // server, so the send stops with LOGIN_FAILED before touching MQ.
            if (StringUtils.isEmpty(result)) {
                LogProducer.error(ReturnCode.LOGIN_FAILED, "init {} call sdk server failed , please recreate publish or contact sdk provider ... ");
                getProducerSendResult(producerSendResult, false, ReturnCode.LOGIN_FAILED);
                return producerSendResult;
            }
            //内存中检查type主题映射serviceType
            if (!CollectionsUtil.isNotEmpty(EsbClientChannelContainer.TYPE_MQ_PRODUCER_INFO_MAPPING)) {
                LogProducer.error(ReturnCode.LOGIN_FAILED, "init {} failed to check producer mapping data , please recreate publish or contact sdk provider ... ");
                getProducerSendResult(producerSendResult, false, ReturnCode.LOGIN_FAILED);
                return producerSendResult;
            }
            // The TYPE tag is the key into the mapping; when it is missing, the head is reported
            // incomplete, with "SDK" in place of the endpoint because the endpoint has not been
            // read yet.
            String msgPriTag = XmlUtils.getMsgPriTag(msg);
            if (StringUtils.isEmpty(msgPriTag)) {
                return assembleProducerSendResult(msg, false, "SDK", ReturnCode.MESSAGE_HEAD_NO_INTEGRITY, null);
            }
            
            // For example, a message whose TYPE maps to an entry with service type S continues as
            // if the caller had passed S; no entry, or a blank service type, fails with
            // LOGIN_FAILED.
            AliProducerInfoDto aliProducerInfoDto = EsbClientChannelContainer.TYPE_MQ_PRODUCER_INFO_MAPPING.get(msgPriTag);
            if (aliProducerInfoDto == null || StringUtils.isEmpty(aliProducerInfoDto.getServiceType())) {
                LogProducer.error(ReturnCode.LOGIN_FAILED, "init () ,msgPriTag {},failed to check producer mapping data ,mapping is blank. please recreate publish or contact sdk provider ... ", msgPriTag);
                getProducerSendResult(producerSendResult, false, ReturnCode.LOGIN_FAILED);
                return producerSendResult;
            }
            serviceType = aliProducerInfoDto.getServiceType();
        }

        // Taken before initialization and validation, so the logged operate time spans the whole
        // send, not just the MQ call.
        Date startSendDate = new Date();
        // Producer cache key, the service type joined with the SEND code; consumer() uses the RECV
        // code, so one service type can hold both channels without the keys colliding.
        String key = serviceType + "_" + OperateType.SEND.type;
        // A null response or a null token means login failed; the MQ info used later comes from
        // this same response.
        EndpointResponseWebApi response = EsbClientInitialize.getInstance.initializeSdkClient(serviceType, OperateType.SEND);
        // This client's own endpoint; it must match SNDR, selects the route rules, and for
        // non-FLIGHT messages is the ordering argument passed to send.
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        // Replaced per message only on the FLIGHT path, where each converted message carries its
        // own sharding key.
        String shardingKey = "";
        LogProducer.info("{} - starting produce message... ,serviceType {} ",endpoint , serviceType);

        if (response == null || response.getToken() == null) {
            LogProducer.error(ReturnCode.LOGIN_FAILED, "initialize {} service type {} sdk client failed , please recreate publish or contact sdk provider ... ", endpoint, serviceType);
            getProducerSendResult(producerSendResult, false, ReturnCode.LOGIN_FAILED);
            return producerSendResult;
        }

        // 1,消息不是XML
        if (!XmlUtils.isXml(msg)) {
            // Checked before the head is parsed, so non-XML input fails as XML_ILLEGAL rather than
            // as an incomplete head.
            return assembleProducerSendResult(msg, false, endpoint, ReturnCode.XML_ILLEGAL, null);
        }
        // 2,校验消息头是否完整 给(SNDR,RCVR,STYP,TYPE 发送端标识,接收端标识,服务标识,消息类型ID ,业务流水ID)
        MessageHead messageHead = XmlUtils.getMessageHead(msg);
        // All head fields start as null, so a missing head falls into the completeness check below
        // instead of throwing.
        String recv = null;
        String sndr = null;
        String msgPriTag = null;
        String msgId = null;
        String msgSecTag = null;
        if (messageHead != null) {
            sndr = messageHead.getSndr();
            recv = messageHead.getRcvr();
            msgSecTag = messageHead.getStyp();
            msgPriTag = messageHead.getType();
            msgId = messageHead.getMgid();
        }
        // RCVR is optional here; when it is absent, the receivers are taken from the route rules
        // further down.
        if (StringUtils.isEmpty(sndr) || StringUtils.isEmpty(msgSecTag) || StringUtils.isEmpty(msgPriTag) || StringUtils.isEmpty(msgId)) {
            return assembleProducerSendResult(msg, false, endpoint, ReturnCode.MESSAGE_HEAD_NO_INTEGRITY, null);
        }

        // 3,判断消息路由规则
        // 消息路由规则的接收端(客户端与AESB互动)
        List<String> recvEndpoints = new ArrayList<>();
        ReloadRoueRulesDto reloadRoueRulesDto = null;
        // An empty rules container means no rules are loaded (NO_MSG_ROUTE_RULES); a missing entry
        // for this endpoint or for this STYP is treated as no permission (PRODUCER_NO_AUTH).
        if (CollectionsUtil.isNotEmpty(SdkClientBaseContainer.SDK_CLIENT_ROUTE_RULES_CONTAINER)) {
            reloadRoueRulesDto = SdkClientBaseContainer.SDK_CLIENT_ROUTE_RULES_CONTAINER.get(endpoint);
        } else {
            return assembleProducerSendResult(msg, false, endpoint, ReturnCode.NO_MSG_ROUTE_RULES, null);
        }
        // Rules are looked up by endpoint, then by STYP, each STYP giving the list of allowed
        // receivers.
        if (reloadRoueRulesDto == null || !CollectionsUtil.isNotEmpty(reloadRoueRulesDto.getRouteRules()) || !CollectionsUtil.isNotEmpty(reloadRoueRulesDto.getRouteRules().get(msgSecTag))) {
            return assembleProducerSendResult(msg, false, endpoint, ReturnCode.PRODUCER_NO_AUTH, null);
        }

        // With an explicit RCVR, only that receiver, upper-cased, is recorded in the log entry;
        // otherwise every receiver listed for the STYP is recorded.
        if (StringUtils.isNotEmpty(recv)) {
            recvEndpoints.add(recv.toUpperCase());
        } else {
            recvEndpoints = reloadRoueRulesDto.getRouteRules().get(msgSecTag);
        }

        // SNDR must equal this client's endpoint, ignoring case; a message claiming another sender
        // is rejected as XML_ILLEGAL.
        if (StringUtils.isEmpty(sndr) || !sndr.equalsIgnoreCase(endpoint)) {
            return assembleProducerSendResult(msg, false, endpoint, ReturnCode.XML_ILLEGAL, null);
        }
        // An explicit RCVR must appear in the STYP's route list, compared as written in the
        // message. For endpoint A sending TYPE T, STYP X to B, the log and description show "[A ->
        // (T - X) -> B]".
        if (StringUtils.isNotEmpty(recv) && !reloadRoueRulesDto.getRouteRules().get(msgSecTag).contains(recv)) {
            String noAddRoute = String.format("[%s -> (%s - %s) -> %s]", endpoint, msgPriTag, msgSecTag, recv);
            LogProducer.error(ReturnCode.PRODUCER_NO_AUTH, "{} can not produce this request message to {}, route rule {} , no this route rules,please contact system administrator to add rules. Service Type: {}", endpoint, recv, noAddRoute, serviceType);
            producerSendResult.setSendSuccess(false);
            producerSendResult.setSendState(ReturnCode.PRODUCER_NO_AUTH.getCode());
            producerSendResult.setSendDesc(endpoint + " can not produce this request message to " + recv +
                    ",route rule " + noAddRoute + ",no this route rules,please contact system administrator to add rules.");
            return producerSendResult;
        }

        /**
         * 4，检查请求消息与回复消息的发送时间间隔
         */
        Long requestControl = response.getMqInfoDto() == null ? null : response.getMqInfoDto().getRequestControl();
        // Falls back to 5000 ms when the MQ info or its requestControl value is absent.
        if (requestControl == null){
            requestControl = 5000L;
        }

        // Only REQE messages are throttled; a false from ExpiringBlockLinkedReqeCache.offer with
        // this interval returns SEND_REQE_INTERVAL_SHORT before any MQ work.
        if ("REQE".equalsIgnoreCase(msgPriTag)) {
            if (!ExpiringBlockLinkedReqeCache.offer(requestControl)) {
                return assembleProducerSendResult(msg, false, endpoint, ReturnCode.SEND_REQE_INTERVAL_SHORT, null);
            }
        }
        MqInfoDto mqInfo = response.getMqInfoDto();
        // Checked after the throttle because the interval above already tolerates missing MQ info
        // through its default.
        if (mqInfo == null) {
            return assembleProducerSendResult(msg, false, endpoint, ReturnCode.FETCH_MQ_INFO_FAILED, null);
        }
        String producerId = mqInfo.getProducerId();
        // 5,验证消息主题权限和便捷处理
        AliTopicDto aliTopicDto = AliMqClientUtils.getDestinationTopicByMsg(msgSecTag);
        // The destination topic is resolved from STYP alone; no topic for it counts as no
        // permission to produce.
        if (aliTopicDto == null) {
            return assembleProducerSendResult(msg, false, endpoint, ReturnCode.PRODUCER_NO_AUTH, null);
        }
        //消息主题
        String topic = aliTopicDto.getTopic();

        // 6,创建一个连接
        if (EsbClientChannelContainer.MESSAGE_PRODUCER_ALIMQ_CHANNEL.get(key) == null) {
            // No producer cached for this key yet, so one is created and started before sending.
            LogProducer.info("the producer creating mq connection...");
            try {
                createProducerConnection(mqInfo, key, producerId);
                LogProducer.info("MQ producer info ############,{},producerId : {},topic :  {} ", mqInfo.getOnsAddr(), producerId, topic);
            } catch (Exception e) {
                return assembleProducerSendResult(msg, false, endpoint, ReturnCode.CONNECT_MQ_ERROR, e);
            }
        } else if (EsbClientChannelContainer.MESSAGE_PRODUCER_ALIMQ_CHANNEL.get(key) != null && !EsbClientChannelContainer.MESSAGE_PRODUCER_ALIMQ_CHANNEL.get(key).isStarted()) {
                // A cached producer that is no longer started is rebuilt; createProducerConnection
                // swaps in the new one and shuts the old one down.
                LogProducer.warn(ReturnCode.MQ_CONNECTION_ANOMALY_CLOSED, "Producer mq connection was anomaly closed, system will retry connect Mq, please check network if works.");
                try {
                    createProducerConnection(mqInfo, key, producerId);
                } catch (Exception e) {
                    return assembleProducerSendResult(msg, false, endpoint, ReturnCode.CONNECT_MQ_ERROR, e);
                }
        }
        /**
         * 7,发送消息
         */
        String sdkMsg = "";
        try{
            // Read again after any creation above, so the send uses whatever producer is now
            // cached for the key.
            OrderProducer producer = EsbClientChannelContainer.MESSAGE_PRODUCER_ALIMQ_CHANNEL.get(key);
            // Built from sender, TYPE, STYP and receiver, then attached as the BYSQL user property
            // that consumers filter on with "BYSQL IN ...".
            String bySql = AliMqClientUtils.getBySql(sndr, msgPriTag, msgSecTag, recv);
            LogProducer.info("by sql ######## {}", bySql);

            //组装消息体
            Message message = new Message();
            message.setTopic(topic);
            // The tag is a wildcard; message selection relies on the BYSQL property, not tags.
            message.setTag("*");
            String meta = String.format("serverType(%s) - TYPE(%s) - STYP(%s)", serviceType, msgPriTag, msgSecTag);
            // Non-FLIGHT messages are sent once as the whole XML, ordered by endpoint. FLIGHT
            // messages are split by msgConvert into pieces that are each sent with their own
            // sharding key.
            if (!"FLIGHT".equalsIgnoreCase(serviceType)){
                message.setShardingKey(shardingKey);
                LogProducer.debug("###########shardingKey : {} ,##########bySql : ", endpoint ,bySql);
                // String.getBytes() uses the platform default charset, so the bytes depend on the
                // JVM's encoding setting.
                message.setBody(msg.getBytes());
                message.putUserProperties("BYSQL", bySql);
                SendResult sendResult = producer.send(message, endpoint);
                LogProducer.info("{} produce message {} successfully, topic{}, gid {} ,shardingKey {},bySql {}, message {}  ", endpoint, meta, topic, producerId, shardingKey, bySql, msg);
                LogProducer.debug("{} produce  message send result {} ", endpoint, sendResult.toString());
                // Only queued after send returns, so a failed send produces an error log but no
                // message log record.
                saveProduceMsgToQueue(serviceType, startSendDate, endpoint, msg, recvEndpoints);
                // sdkMsg holds the payload just sent, so the failure path below can log what was
                // being sent.
                sdkMsg = msg;
            }else{
                List<SdkMessage> sdkMessages = AliMqClientUtils.msgConvert(msg,msgSecTag);
                // When conversion yields no pieces, nothing is sent, yet the method still returns
                // PRODUCER_SUCCESS.
                if(sdkMessages.size() > 0){
                    for (SdkMessage sdkMessage : sdkMessages) {
                        // The same Message object is reused for every piece; its body and BYSQL
                        // property are overwritten each loop, and the piece's key is passed to
                        // send to choose the ordering queue.
                        shardingKey = sdkMessage.getShardingKey();
                        LogProducer.debug("###########shardingKey : {} ,##########bySql : ",shardingKey ,bySql);
                        sdkMsg = sdkMessage.getMsg();
                        message.setBody(sdkMsg.getBytes());
                        message.putUserProperties("BYSQL",bySql);
                        SendResult sendResult = producer.send(message, shardingKey);
                        LogProducer.info("{} produce message {} successfully, topic{}, gid {} ,shardingKey {},bySql {}", endpoint,meta,topic, producerId, shardingKey, bySql);
                        LogProducer.debug("{} produce message send result {} ", endpoint, sendResult.toString());

                        // One log record per piece, each carrying that piece's content and the
                        // shared start time and receivers.
                        saveProduceMsgToQueue(serviceType, startSendDate, endpoint, sdkMsg, recvEndpoints);
                    }
                }
            }

            // On success the short meta string is logged instead of the full message body.
            return assembleProducerSendResult(meta, true, endpoint, ReturnCode.PRODUCER_SUCCESS, null);
        } catch (Exception e) {
            // Any exception in building or sending lands here; sdkMsg is the last payload assigned
            // before it, or the initial empty value if none was.
            return assembleProducerSendResult(sdkMsg, false, endpoint, ReturnCode.PRODUCER_FAILED, e);
        }
    }
    /**
     * Copies the success flag and the return code's code and description into an existing result;
     * shared by both result builders' callers.
     */
    private void getProducerSendResult(ProducerSendResult producerSendResult, boolean isSendSuccess, ReturnCode returnCode) {
        producerSendResult.setSendSuccess(isSendSuccess);
        producerSendResult.setSendState(returnCode.getCode());
        producerSendResult.setSendDesc(returnCode.getDesc());
    }

    /**
     * Builds a fresh result and logs it: success at info level, failure at error level, with the
     * exception attached when one is given.
     */
    private ProducerSendResult assembleProducerSendResult(String msg, Boolean isSendSuccess, String endPoint, ReturnCode returnCode, Exception e) {
        ProducerSendResult producerSendResult = new ProducerSendResult();
        getProducerSendResult(producerSendResult, isSendSuccess, returnCode);

        if (isSendSuccess) {
            LogProducer.info("{} sent {} completed.", endPoint, msg);
            return producerSendResult;
        }else if (e != null) {
            LogProducer.error(returnCode, "{} - {},  msg: {} ", endPoint, returnCode.getDesc(), msg, e);
        } else {
            LogProducer.error(returnCode, "{} - {},  msg: {} ", endPoint, returnCode.getDesc(), msg);
        }

        return producerSendResult;
    }

    public ConsumerBootResult consumer(String serviceType, XssMessageOrderListener messageListener) {
        // Defaults to no offset reset and no timestamp.
        return consumer(serviceType, messageListener, false, null);
    }

    public ConsumerBootResult consumer(String serviceType, XssMessageOrderListener messageListener, Boolean isResetOffset) {
        // Reset uses a null timestamp here; what that means is up to AliwareMqUtils.resetOffset.
        return consumer(serviceType, messageListener, isResetOffset, null);
    }

    /**
     * 订阅消息
     *
     * @param serviceType     消息服务标识
     * @param messageListener 订阅消息回调
     * @param isResetOffset
     * @param resetTimestamp  有效时间戳(1607351590000)LOCAL_TIME
     * @return
     */
    public ConsumerBootResult consumer(String serviceType, XssMessageOrderListener messageListener, Boolean isResetOffset, Long resetTimestamp) {
        // isResetOffset is unboxed at the reset check below, so it must also be non-null even
        // though only these two are checked.
        if (messageListener == null || serviceType == null) {
            return assembleConsumerBootResult(false, "consumer", ReturnCode.METHOD_PARAMS_ERROR, null);
        }

        // Consumer cache key, the service type joined with the RECV code, kept separate from the
        // producer key.
        String key = serviceType + "_" + OperateType.RECV.type;
        EndpointResponseWebApi response = EsbClientInitialize.getInstance.initializeSdkClient(serviceType, OperateType.RECV);
        String endPoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        LogConsumer.info("{} - starting consume listener...", endPoint);
        ConsumerBootResult consumerBootResult = new ConsumerBootResult();
        // Same login check as sending; a failure is reported as LOGIN_FAILED without touching MQ.
        if (response == null || response.getToken() == null) {
            LogProducer.error(ReturnCode.LOGIN_FAILED, "initialize {} service type {} sdk client failed , please recreate subscribe or contact sdk provider ... ", endPoint, serviceType);
            consumerBootResult.setBootSuccess(false);
            consumerBootResult.setBootState(ReturnCode.LOGIN_FAILED.getCode());
            consumerBootResult.setBootStateDesc(ReturnCode.LOGIN_FAILED.getDesc());
            return consumerBootResult;
        }

        //获取mq信息
        MqInfoDto mqInfo = response.getMqInfoDto();

        if (mqInfo == null) {
            return assembleConsumerBootResult(false, endPoint, ReturnCode.FETCH_MQ_INFO_FAILED, null);
        }

        String consumerId = mqInfo.getConsumerId();
        // The reset runs before the consumer is created and subscribed, using console credentials
        // and address from MQ info, so consumption starts from the reset point; resetTimestamp is
        // epoch milliseconds per the javadoc.
        if (isResetOffset) {
            // 获取自定义的重置offset
            try {
                MqConfig mqConfig = new MqConfig();
                mqConfig.setSecretKey(mqInfo.getSecretKey());
                mqConfig.setAccessKey(mqInfo.getAccessKey());
                mqConfig.setUrl(mqInfo.getConsoleAddress());
                AliwareMqUtils.resetOffset(mqConfig, consumerId, mqInfo.getConsumerTopic(), resetTimestamp);
            } catch (Exception e) {
                return assembleConsumerBootResult(false, endPoint, ReturnCode.RESET_ALIMQ_OFFSET_FAIL, e);
            }
        }

        // 获取自定义的BYSQL
        String messageSelector = "BYSQL IN " + mqInfo.getConsumerBySql();

        LoggerProxy.info("messageSelector bySql {} ", messageSelector);
        //订阅消息
        if (!EsbClientChannelContainer.MESSAGE_CONSUMER_ALIMQ_CHANNEL.containsKey(key) || (EsbClientChannelContainer.MESSAGE_CONSUMER_ALIMQ_CHANNEL.containsKey(key) && !EsbClientChannelContainer.MESSAGE_CONSUMER_ALIMQ_CHANNEL.get(key).isStarted())) {
            LogConsumer.info("the consumer creating mq connection...");
            try {
                createConsumerConnection(mqInfo, key);
            } catch (Exception e) {
                return assembleConsumerBootResult(false, endPoint, ReturnCode.CONNECT_MQ_ERROR, e);
            }
        }

        try{
            String consumerTopic = mqInfo.getConsumerTopic();
            OrderConsumer consumer = EsbClientChannelContainer.MESSAGE_CONSUMER_ALIMQ_CHANNEL.get(key);
            // Subscribes the consumer topic with the SQL selector built from BYSQL; the listener
            // receives ordered messages, and any exception here is reported as
            // CONSUMER_BOOT_FAILED.
            consumer.subscribe(consumerTopic, MessageSelector.bySql(messageSelector), messageListener);
            LogConsumer.info("the {} consumer started!", serviceType);
        } catch (Exception e) {
            return assembleConsumerBootResult(false, endPoint, ReturnCode.CONSUMER_BOOT_FAILED, e);
        }
        return assembleConsumerBootResult(true, endPoint, ReturnCode.CONSUMER_BOOT_SUCCESS, null);
    }

    /**
     * Consumer-side twin of assembleProducerSendResult: fills code and description, then logs at
     * info or error level, with the exception when given.
     */
    private ConsumerBootResult assembleConsumerBootResult(Boolean isBootSuccess, String endPoint, ReturnCode returnCode, Exception e) {
        ConsumerBootResult consumerBootResult = new ConsumerBootResult();
        consumerBootResult.setBootSuccess(isBootSuccess);
        consumerBootResult.setBootState(returnCode.getCode());
        consumerBootResult.setBootStateDesc(returnCode.getDesc());

        if (isBootSuccess) {
            LogConsumer.info("{} - {},", endPoint, returnCode.getDesc());
            return consumerBootResult;
        }else if (e != null) {
            LogConsumer.error(returnCode, "{} - {}.", endPoint, returnCode.getDesc(), e);
        } else {
            LogConsumer.error(returnCode, "{} - {}.", endPoint, returnCode.getDesc());
        }

        return consumerBootResult;
    }

    /**
     * 创建生产者连接
     *
     * @param mqInfo
     * @param key
     * @param producerId
     */
    private synchronized void createProducerConnection(MqInfoDto mqInfo, String key, String producerId) {
        // Checked again under the lock, so when several senders saw a missing or stopped producer,
        // only the first builds one and the rest return here.
        OrderProducer existing = EsbClientChannelContainer.MESSAGE_PRODUCER_ALIMQ_CHANNEL.get(key);
        if (existing != null && existing.isStarted()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        Properties properties = new Properties();
        properties.setProperty("AccessKey", mqInfo.getAccessKey());
        properties.setProperty("SecretKey", mqInfo.getSecretKey());
        properties.setProperty("NAMESRV_ADDR", mqInfo.getOnsAddr());
        properties.setProperty("GROUP_ID", producerId);
        // Credentials, name server address and group come from MQ info; ONSFactory builds an
        // ordered producer from them.
        OrderProducer orderProducer = ONSFactory.createOrderProducer(properties);
        if (orderProducer != null) {
            // The new producer is started and stored before the old one is shut down, so the map
            // never holds a stopped producer during the swap.
            orderProducer.start();
            EsbClientChannelContainer.MESSAGE_PRODUCER_ALIMQ_CHANNEL.put(key, orderProducer);
            if (existing != null) {
                existing.shutdown();
            }
            LogProducer.info("{} - {},", endpoint, "Order Producer created successfully");
        } else {
            // A null from the factory is only logged and nothing is stored, so the caller's later
            // lookup finds no usable producer.
            LogProducer.error(ReturnCode.CONNECT_MQ_ERROR, "{} - {},  nameSrvAddr: {} ", endpoint, ReturnCode.CONNECT_MQ_ERROR.getDesc(), mqInfo.getOnsAddr());
        }
        // Elapsed time over CONNECTION_TIMEOUT_WARN, e.g. 12000 ms against 10000, logs a warning;
        // creation itself still succeeds.
        if ((System.currentTimeMillis() - startTime) > CONNECTION_TIMEOUT_WARN) {
            LogProducer.warn(ReturnCode.MQ_CONNECTION_CREATE_TIME_CONSUMING_ANOMALY, " create producer mq connection more than {} second.", CONNECTION_TIMEOUT_WARN / 1000);
        }
    }

    /**
     * 创建消费者连接
     *
     * @param mqInfo
     * @param key
     */
    private void createConsumerConnection(MqInfoDto mqInfo, String key) {
        // Unlike the producer path, this is not synchronized and does not shut down a previous
        // consumer for the key.
        long startTime = System.currentTimeMillis();

        Properties properties = new Properties();
        properties.setProperty("GROUP_ID", mqInfo.getConsumerId());
        properties.setProperty("AccessKey", mqInfo.getAccessKey());
        properties.setProperty("SecretKey", mqInfo.getSecretKey());
        properties.setProperty("NAMESRV_ADDR", mqInfo.getOnsAddr());
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        // Built from the consumer group, credentials and name server address in MQ info, then
        // started and cached under the RECV key.
        OrderConsumer orderedConsumer = ONSFactory.createOrderedConsumer(properties);
        if (orderedConsumer != null) {
            orderedConsumer.start();
            EsbClientChannelContainer.MESSAGE_CONSUMER_ALIMQ_CHANNEL.put(key, orderedConsumer);
            LogConsumer.info("{} - {},", endpoint, "Order Consumer created successfully");
        } else {
            LogConsumer.error(ReturnCode.CONNECT_MQ_ERROR, "{} - {},  nameSrvAddr: {} ", endpoint, ReturnCode.CONNECT_MQ_ERROR.getDesc(), mqInfo.getOnsAddr());
        }

        //连接创建耗时超过阀值（10s）时告警
        if ((System.currentTimeMillis() - startTime) > CONNECTION_TIMEOUT_WARN) {
            LogConsumer.warn(ReturnCode.MQ_CONNECTION_CREATE_TIME_CONSUMING_ANOMALY, " create consumer mq connection more than {} second.", CONNECTION_TIMEOUT_WARN / 1000);
        }
    }

    /**
     * 生产消息放入日志队列
     *
     * @param serviceType
     * @param startSendDate
     * @param endpoint
     * @param msg
     * @param recvEndpoints
     */
    private void saveProduceMsgToQueue(String serviceType, Date startSendDate, String endpoint, String msg, List<String> recvEndpoints) {
        // One record per sent payload: the start time and the current time bracket the send, and
        // the receivers come from RCVR or the route rules.
        MsgLogDto msgLogDto = new MsgLogDto();
        msgLogDto.setOperateTime(startSendDate);
        msgLogDto.setEndPoint(endpoint);
        msgLogDto.setMsgContent(msg);
        msgLogDto.setOperateType(OperateType.SEND.type);
        msgLogDto.setOperateEndTime(new Date());
        msgLogDto.setRecvEndpoints(recvEndpoints);
        msgLogDto.setServiceType(serviceType);
        // offer hands the record to the shared log queue for later processing, so the send path
        // does not write logs itself.
        SdkDataBaseContainer.MESSAGE_LOG_QUEUE.offer(msgLogDto);
    }

    /**
     * 消息重复消费
     *
     * @param serviceType
     * @param resetTimestamp
     * @return ResetOffsetResult 返回类
     */
    public ResetOffsetResult resetOffset(String serviceType, Long resetTimestamp) {
        // Reuses cached initialization info for the service type when present; otherwise it calls
        // init first and gives up with a failure result if that returns null.
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        EsbClientService esbClientService = new DefaultEsbClientService();
        ResetOffsetResult resetOffsetResult = new ResetOffsetResult();
        if (SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType) == null) {
            InitializeResponseWebApi initResponse = esbClientService.init(serviceType);
            if (initResponse == null) {
                resetOffsetResult.setResetSuccess(false);
                resetOffsetResult.setResetStateDesc("failed tp reset offset!");
                LogConsumer.error(ReturnCode.RESET_ALIMQ_OFFSET_FAIL, "{} - {}.", endpoint, ReturnCode.RESET_ALIMQ_OFFSET_FAIL.getDesc());
                return resetOffsetResult;
            }
        }

        // Read from the container again after init, so the credentials used are whatever init
        // stored there.
        InitializeResponseWebApi initResponse = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
        MqInfoDto mqInfo = initResponse.getMqInfoDto();
        try {
            MqConfig mqConfig = new MqConfig();
            mqConfig.setSecretKey(mqInfo.getSecretKey());
            mqConfig.setAccessKey(mqInfo.getAccessKey());
            mqConfig.setUrl(mqInfo.getConsoleAddress());
            // Resets the consumer group's offset on the consumer topic to resetTimestamp through
            // the console API; any exception becomes a failure result rather than being thrown.
            AliwareMqUtils.resetOffset(mqConfig, mqInfo.getConsumerId(), mqInfo.getConsumerTopic(), resetTimestamp);
            resetOffsetResult.setResetSuccess(true);
            resetOffsetResult.setResetStateDesc("reset offset successfully.");
        } catch (Exception e) {
            resetOffsetResult.setResetSuccess(false);
            resetOffsetResult.setResetStateDesc("failed tp reset offset!");
            LogConsumer.error(ReturnCode.RESET_ALIMQ_OFFSET_FAIL, "{} - {}.", endpoint, ReturnCode.RESET_ALIMQ_OFFSET_FAIL.getDesc(), e);
        }
        return resetOffsetResult;
    }
}
