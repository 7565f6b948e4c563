/*
 * Bootstraps the client side of the service bus. It fetches and caches a service-type to producer
 * mapping, and for each service type and operate type it runs init and login through
 * DefaultEsbClientService and starts background workers. State is shared through the static
 * containers (SdkClientBaseContainer, SdkDataBaseContainer, EsbClientChannelContainer,
 * ThreadsBaseContainer). Each worker starts only while its record map is empty, or, for
 * keep-alive, while the map has no entry for the service type. The record is written after the
 * start, so later calls skip that worker. initializeSdkClient returns the cached login entry, or
 * null as soon as a required step fails.
 */
package com.dranovik.esb.service;

import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.constants.SystemInteractionType;
import com.dranovik.esb.container.EsbClientChannelContainer;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.container.ThreadsBaseContainer;
import com.dranovik.esb.dto.AliProducerInfoDto;
import com.dranovik.esb.logging.LogProducer;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.service.impl.DefaultEsbClientService;
import com.dranovik.esb.threads.ErrorLogServiceThread;
import com.dranovik.esb.threads.HandleResMsgThread;
import com.dranovik.esb.threads.KeepAliveServiceThread;
import com.dranovik.esb.threads.MessageLogServiceThread;
import com.dranovik.esb.threads.SynRouteRulesServiceThread;
import com.dranovik.esb.threads.SynShardingKeyAndCategoryServiceThread;
import com.dranovik.esb.utils.CollectionsUtil;
import com.dranovik.esb.utils.EsbSingleLock;
import com.dranovik.esb.utils.HttpUtil;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.utils.SdkClientConfigUtil;
import com.dranovik.esb.utils.StringUtils;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Single-constant enum used as a singleton; every call goes through getInstance.
 */
public enum EsbClientInitialize {
    getInstance;

    /**
     * Tag passed as the first argument of the log messages below.
     */
    final String LOGGER_INNER = "SdkClientInitialize";

    /**
     * Loads the sys type to producer mapping once.
     * @return "SUCCESS" when the mapping is available, otherwise null
     */
    public String initTypeAndProducerMapping(){
        // The mapping is filled only on a successful load, so a non-empty map means an earlier
        // call succeeded and no configuration load or HTTP request is repeated.
        if (CollectionsUtil.isNotEmpty(EsbClientChannelContainer.TYPE_MQ_PRODUCER_INFO_MAPPING))
            return "SUCCESS";
        // A failed configuration load returns null before any request is sent.
        if (!SdkClientConfigUtil.getInstance.loadSdkClientConfiguration()) return null;
        String serviceName = "%%%% Sys type and producer Mapping Service %%%%";
        String serviceApi = "/v1/aliproducermapping";
        String responseValue = null;
        try {
            // POST with an empty body; an IOException is logged and turned into null, leaving the
            // mapping empty so a later call tries again.
            responseValue = HttpUtil.doPost(serviceName, serviceApi, "");
        } catch (IOException e) {
                LoggerProxy.error(ReturnCode.CALL_REST_API_FAILED,
                        "init () {}, failed to call Sys type producer mapping api, error {}",
                        LOGGER_INNER, e.toString());
            return null;
        }
        // A null or empty response falls through to the final null.
        if (StringUtils.isNotEmpty(responseValue)){
            try {
                Map<String, AliProducerInfoDto> stringAliProducerInfoDtoMap =
                        JsonUtil.jsonToObject(responseValue, new TypeReference<Map<String, AliProducerInfoDto>>() {});
                // A parsed but empty map counts as failure, so the shared map stays empty and the
                // next call retries.
                if (!CollectionsUtil.isNotEmpty(stringAliProducerInfoDtoMap)) return null;
                // putAll merges into the shared map, so keys already present are overwritten by
                // the new values.
                EsbClientChannelContainer.TYPE_MQ_PRODUCER_INFO_MAPPING.putAll(stringAliProducerInfoDtoMap);
                return "SUCCESS";
            } catch (IOException e){
                LoggerProxy.error(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED,
                        "init () {}, failed to parse Sys mq connector api response data, error {}",
                        LOGGER_INNER, e.toString());
                return null;
            }
        }
        return null;
    }


    /**
     * @param serviceType serviceType
     * @param operateType operateType
     * @return  EndpointResponseWebApi
     */
    public synchronized EndpointResponseWebApi initializeSdkClient(String serviceType, OperateType operateType){
        // Runs as an ordered series of steps: init, error log worker, login, the send-only
        // workers, keep-alive, then message log. Because the method is synchronized, two callers
        // cannot both pass the same empty-record check and start a worker twice.
        LoggerProxy.info("initialize() {} ", LOGGER_INNER);
        //get token from ali esb endpoint service.
        String key = serviceType + "_" + operateType.type;
        EsbClientService esbClientService = new DefaultEsbClientService();
        // Init runs only when no init info is held for this serviceType; a null init response
        // aborts the whole call.
        if (!(CollectionsUtil.isNotEmpty(SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER)
                && CollectionsUtil.isNotEmpty(SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType)))) {
            InitializeResponseWebApi initResponse = esbClientService.init(serviceType);
            if (initResponse == null) return null;
        }
        // This endpoint value keys the worker record maps below and is passed to every worker.
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        // The error log receiver starts once per process: the check is whether the record map
        // holds anything at all, not whether it holds this endpoint.
        if (!CollectionsUtil.isNotEmpty(SdkDataBaseContainer.ERROR_LOG_RECORD)) {
            try {
                //boot error log recv service.
                ThreadsBaseContainer.ERROR_LOG_SERVICE_POOL.execute(new ErrorLogServiceThread(serviceType, endpoint));
                LoggerProxy.info("initializeSdkClient() {} , Boot error log service successfully.  ", LOGGER_INNER);
                // The record is written only after execute returns, so a rejected submission
                // leaves the map empty and a later call tries again.
                SdkDataBaseContainer.ERROR_LOG_RECORD.put(endpoint, SystemInteractionType.ERROR_LOG);
            }catch (Exception e){
                LoggerProxy.error(ReturnCode.ERROR_LOG_SERVICE_BOOT_FAILED, "initializeSdkClient() {} , Failed to boot error log service!!!  ", LOGGER_INNER, e);
                return null;
            }
        }
        //login to esb and get token.
        if (!( CollectionsUtil.isNotEmpty(SdkClientBaseContainer.LOGIN_INFO_CONTAINER)
                && SdkClientBaseContainer.LOGIN_INFO_CONTAINER.get(key) != null
                && StringUtils.isNotEmpty(SdkClientBaseContainer.LOGIN_INFO_CONTAINER.get(key).getToken()) ) ){
            EndpointResponseWebApi endpointResponse = esbClientService.login(serviceType, operateType);
            if (endpointResponse == null) return null;
            // In send mode a single-instance lock is attempted for this endpoint and service type;
            // its result only chooses which log line is written, and the flow continues either
            // way.
            if (OperateType.SEND.type.equalsIgnoreCase(operateType.type)){
                String arg = "Producer";
                boolean isLock = EsbSingleLock.makeSingle(endpoint, serviceType, operateType.type);
                if (isLock){
                    LogProducer.info("{}} for {} set lock successfully! ", arg, serviceType);
                    LoggerProxy.info("initializeSdkClient() {} , login successfully. data : {} ",
                            LOGGER_INNER, endpointResponse);
                } else {
                    LoggerProxy.error(ReturnCode.LOGIN_FAILED, "Failed to set lock to {} with {} ! ", arg, serviceType);
                }
            }
            // A send-mode login may carry topic, category and sharding key maps; each is merged
            // into its shared map only when non-empty, so existing entries are not cleared by an
            // empty reply.
            if (OperateType.SEND.type.equalsIgnoreCase(operateType.type)
                    && endpointResponse.getAliServiceTypeMsgDto() != null) {
                if (CollectionsUtil.isNotEmpty(endpointResponse.getAliServiceTypeMsgDto().getMsgTopicMap())){
                    EsbClientChannelContainer.PRODUCER_MSG_TOPIC.putAll(endpointResponse.getAliServiceTypeMsgDto().getMsgTopicMap());
                }
                if (CollectionsUtil.isNotEmpty(endpointResponse.getAliServiceTypeMsgDto().getStypCategoryMap())){
                    EsbClientChannelContainer.STYP_BYSQL.putAll(endpointResponse.getAliServiceTypeMsgDto().getStypCategoryMap());
                }
                if (CollectionsUtil.isNotEmpty(endpointResponse.getAliServiceTypeMsgDto().getShardingKeyMap())){
                    EsbClientChannelContainer.AIRLINES_SHARDINGKEY.putAll(endpointResponse.getAliServiceTypeMsgDto().getShardingKeyMap());
                }
            }
            LoggerProxy.info("initializeSdkClient() {} , login successfully. data : {} ",
                    LOGGER_INNER, endpointResponse);
        }

        //boot listen reply msg service, only in sending mode.
        if (OperateType.SEND.type.equalsIgnoreCase(operateType.type)
                && !CollectionsUtil.isNotEmpty(SdkDataBaseContainer.RELOAD_ROUTE_RULES_RECV_RECORD)) {
            try {
                ThreadsBaseContainer.RELOAD_RESPONSE_MSG_RECV_SERVICE_POOL.execute(new HandleResMsgThread(serviceType, endpoint));
                SdkDataBaseContainer.RELOAD_ROUTE_RULES_RECV_RECORD.put(endpoint, SystemInteractionType.RELOAD_ROUTE_RULES);
                LoggerProxy.info("initializeSdkClient() {} , Boot msg listener service successfully.  ", LOGGER_INNER);
            }catch (Exception e){
                LoggerProxy.error(ReturnCode.RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED, "initializeSdkClient() {} , Failed to boot msg listener service!!!  ", LOGGER_INNER, e);
                return null;
            }
        }

        //boot synch route rule data service.
        if (OperateType.SEND.type.equalsIgnoreCase(operateType.type)
                && !CollectionsUtil.isNotEmpty(SdkDataBaseContainer.RELOAD_ROUTE_RULES_SEND_RECORD)) {
            ThreadsBaseContainer.RELOAD_ROUTE_RULES_SEND_SERVICE_POOL.scheduleAtFixedRate(
                    new SynRouteRulesServiceThread(serviceType, OperateType.SEND, endpoint),
                    0L, 120000L, TimeUnit.MILLISECONDS);
            SdkDataBaseContainer.RELOAD_ROUTE_RULES_SEND_RECORD.put(endpoint, SystemInteractionType.RELOAD_ROUTE_RULES);
            LoggerProxy.info("initializeSdkClient() {} , Boot route rules request service successfully.  ", LOGGER_INNER);
        }

        //boot synch shardingKey & bySqlFlag data service.
        if (OperateType.SEND.type.equalsIgnoreCase(operateType.type)
                && !CollectionsUtil.isNotEmpty(SdkDataBaseContainer.RELOAD_SHARDING_KEY_REQUEST_RECORD)) {
            ThreadsBaseContainer.RELOAD_SHARDING_KEY_REQUEST_SERVICE_POOL.scheduleAtFixedRate(
                    new SynShardingKeyAndCategoryServiceThread(serviceType, OperateType.SEND, endpoint),
                    0L, 120000L, TimeUnit.MILLISECONDS);
            SdkDataBaseContainer.RELOAD_SHARDING_KEY_REQUEST_RECORD.put(endpoint, SystemInteractionType.SHARDING_KEY);
            LoggerProxy.info("initializeSdkClient() {} , Boot sharding key and bySql request service successfully.  ", LOGGER_INNER);
        }


        //boot keep alive service.
        if (OperateType.RECV.type.equalsIgnoreCase(operateType.type)
                && SdkDataBaseContainer.KEEP_ALIVE_RECV_RECORD.get(serviceType) == null) {
            RunnableScheduledFuture<?> scheduledFuture = (RunnableScheduledFuture<?>) ThreadsBaseContainer.HEART_BEAT_SERVICE_POOL.scheduleAtFixedRate(
                    new KeepAliveServiceThread(serviceType, operateType, endpoint),
                    0L, 60000L, TimeUnit.MILLISECONDS);
            SdkDataBaseContainer.KEEP_ALIVE_RECV_RECORD.put(serviceType, scheduledFuture);
            LoggerProxy.info("initializeSdkClient() {} , Boot keep alive recv service successfully.  ", LOGGER_INNER);
        }else if (OperateType.SEND.type.equalsIgnoreCase(operateType.type)
                && SdkDataBaseContainer.KEEP_ALIVE_SEND_RECORD.get(serviceType) == null){
            RunnableScheduledFuture<?> scheduledFuture = (RunnableScheduledFuture<?>) ThreadsBaseContainer.HEART_BEAT_SERVICE_POOL.scheduleAtFixedRate(
                    new KeepAliveServiceThread(serviceType, operateType, endpoint),
                    0L, 60000L, TimeUnit.MILLISECONDS);
            SdkDataBaseContainer.KEEP_ALIVE_SEND_RECORD.put(serviceType, scheduledFuture);
            LoggerProxy.info("initializeSdkClient() {} , Boot keep alive send service successfully.  ", LOGGER_INNER);
        }

        // Here execute sits outside the try, so an exception from submitting the task leaves this
        // method instead of producing null; only the record write and log are guarded.
        if (!CollectionsUtil.isNotEmpty(SdkDataBaseContainer.MESSAGE_LOG_RECORD)) {
            //boot msg trace log service only once!!!
            ThreadsBaseContainer.MESSAGE_TRACE_SERVICE_POOL.execute(new MessageLogServiceThread(serviceType, endpoint));
            try {
                SdkDataBaseContainer.MESSAGE_LOG_RECORD.put(endpoint, SystemInteractionType.MESSAGE_LOG);
                LoggerProxy.info("initializeSdkClient() {} , Boot msg log service successfully.  ", LOGGER_INNER);
            }catch (Exception e){
                LoggerProxy.error(ReturnCode.MESSAGE_LOG_SERVICE_BOOT_FAILED, "initializeSdkClient() {} , Failed to boot msg log service!!!  ", LOGGER_INNER, e);
                return null;
            }
        }
        // The result is read from the login cache, not from the login response, so the caller gets
        // whatever entry is stored under key, or null if none is.
        return SdkClientBaseContainer.LOGIN_INFO_CONTAINER.get(key);
    }
}
