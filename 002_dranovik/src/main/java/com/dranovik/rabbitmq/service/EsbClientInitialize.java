/*
 * Connects an application to a message broker service and later takes it down again, working
 * through shared static containers that hold channels, connections, login results, scheduled
 * futures and "already started" records. initializeSdkClient runs a fixed sequence: init the
 * service type if no init info is stored, start the error-log worker, log in if no token is
 * stored, then start the route-rule, keep-alive, SDK-notice and message-log workers, each at most
 * once as guarded by its record map. shutdown reverses this: it closes the client channels for one
 * service type or for all of them, and it stops the shared workers and connections only once no
 * producer or consumer channel is left. endpointStatus reports each channel as online or offline,
 * and reuses a cached answer for 10 seconds.
 */
package com.dranovik.rabbitmq.service;

import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.constants.KeepAliveStatus;
import com.dranovik.esb.constants.LogoutType;
import com.dranovik.esb.constants.SdkServiceType;
import com.dranovik.esb.constants.SystemInteractionType;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.container.ThreadsBaseContainer;
import com.dranovik.esb.dto.KeepAliveDto;
import com.dranovik.esb.dto.ProducerInfoDto;
import com.dranovik.esb.dto.SdkResponseDto;
import com.dranovik.esb.logging.LogProducer;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.service.EsbClientService;
import com.dranovik.esb.service.impl.DefaultEsbClientService;
import com.dranovik.esb.utils.CollectionsUtil;
import com.dranovik.esb.utils.HttpUtil;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.utils.ReturnCodeTable;
import com.dranovik.esb.utils.SdkClientConfigUtil;
import com.dranovik.esb.utils.StringUtils;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;
import com.dranovik.rabbitmq.commom.SdkVersion;
import com.dranovik.rabbitmq.container.EsbClientChannelContainer;
import com.dranovik.rabbitmq.threads.ErrorLogServiceThread;
import com.dranovik.rabbitmq.threads.HandleSdkNoticeMsgThread;
import com.dranovik.rabbitmq.threads.KeepAliveServiceThread;
import com.dranovik.rabbitmq.threads.MessageLogServiceThread;
import com.dranovik.rabbitmq.threads.ReloadRouteRulesServiceThread;
import com.dranovik.rabbitmq.utils.RabbitConnection;
import com.dranovik.rabbitmq.utils.Validators;
import com.fasterxml.jackson.core.type.TypeReference;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Single-constant enum used as a process-wide singleton; all state it touches lives in the static
 * containers, not in the enum itself.
 */
public enum EsbClientInitialize {
    getInstance;

    /**
     * Tag passed as the first argument of the initializeSdkClient log lines, so the messages name
     * where they came from.
     */
    final String LOGGER_INNER = "SdkClientInitialize";

    /**
     * Keep-alive period in milliseconds: 15 * 1000 = 15000, so one heartbeat every 15 seconds.
     */
    final int keepAlivePeriod = 15 * 1000;

    /**
     * Route-rule reload period in milliseconds: 120 * 60 * 1000 = 7,200,000, which is every two
     * hours.
     */
    final int synPeriod = 120 * 60 * 1000;

    /**
     * Returns the raw response body, or null if both attempts fail or the body is empty; callers
     * must check for null. The ESB_SDK_CLIENT_ENDPOINT property must be present, because
     * get(...).toString() on a missing key throws NullPointerException, and the first catch only
     * handles IOException.
     */
    public String fetchMqInfo(Properties properties) {
        String serviceName = "%%%% fetch mq info Service %%%%";
        String serviceApi = "/v1/mqconnector/fetchmqinfo";
        String responseValue = null;
        try {
            responseValue = HttpUtil.doPost(serviceName, serviceApi, properties.get("ESB_SDK_CLIENT_ENDPOINT").toString());
        } catch (IOException e) {
            // An IOException gets exactly one retry after a 2-second pause; any exception on the
            // retry, including an interrupt during the sleep, is logged and yields null.
            try {
                Thread.sleep(2000);
                responseValue = HttpUtil.doPost(serviceName, serviceApi, properties.get("ESB_SDK_CLIENT_ENDPOINT").toString());
            } catch (Exception ex) {
                LogProducer.errorLocal(ReturnCode.CALL_REST_API_FAILED, "Producer: re-Failed to fetch mq info (api).", ex);
                return null;
            }
        }

        // Reached after either attempt succeeds; an empty or null body is treated as "no data"
        // rather than as a call failure.
        if (StringUtils.isNotEmpty(responseValue))
            return responseValue;

        LogProducer.errorLocal(ReturnCode.NOT_FOUND_DATA, "Producer: fetch mq info is blank.");
        return null;
    }

    /**
     * Passes a null logout type, unlike shutdown, which always sends one; nothing is closed
     * locally here.
     */
    public String logout(Properties properties, String serviceType) {
        EsbClientService esbClientService = new DefaultEsbClientService();
        return esbClientService.logout(properties, serviceType, null);
    }

    /**
     * Closes local channels, workers and connections first and only then reports the logout
     * remotely, so the remote call is made even if local teardown logged errors.
     */
    public String shutdown(Properties properties, String serviceType, LogoutType logoutType) {
        EsbClientService esbClientService = new DefaultEsbClientService();
        // A null logoutType means both directions, so the code below can dereference
        // logoutType.type without a null check.
        if (logoutType == null)
            logoutType = LogoutType.ALL;
        // Only logs; there is no early return, so an empty serviceType still falls through to the
        // full teardown in the else branch below.
        if (CollectionsUtil.isEmpty(serviceType) && (!LogoutType.ALL.type.equalsIgnoreCase(logoutType.type))) {
            LoggerProxy.errorLocal(ReturnCode.CLOSE_FAIL, "serviceType must exist when LogoutType is RECV or SEND ");
        }
        // With a serviceType only that service's channels are closed, and shared resources follow
        // only when nothing else still uses them; without one, everything is torn down.
        if (StringUtils.isNotEmpty(serviceType)) {
            // Shared teardown runs only when at least one of this service's channels was actually
            // found and closed; if neither "_SEND" nor "_RECV" existed, only the keep-alive
            // futures below are cancelled.
            if (this.shutdown(serviceType, logoutType)) {
                try {
                    // Both channel maps are checked after this service's entries were removed, so
                    // an empty result means this was the last client; the shared error-log, notice
                    // and message-log workers and every broker connection can then go.
                    if (!this.checkIsExistOthersProducer() && !this.checkIsExistOthersConsumer()) {
                        // Each pool is stopped and its record map cleared together; an empty
                        // record is the signal initializeSdkClient uses to start that worker
                        // again.
                        ThreadsBaseContainer.ERROR_LOG_SERVICE_POOL.shutdown();
                        SdkDataBaseContainer.ERROR_LOG_RECORD.clear();
                        ThreadsBaseContainer.SDK_NOTICE_SERVICE_POOL.shutdown();
                        SdkDataBaseContainer.SDK_NOTICE_RECODE.clear();
                        ThreadsBaseContainer.MESSAGE_TRACE_SERVICE_POOL.shutdown();
                        SdkDataBaseContainer.MESSAGE_LOG_RECORD.clear();
                        // Closes the system channels held in RabbitConnection.channels under the
                        // SdkServiceType codes; failures are logged per channel and do not stop
                        // the next close.
                        this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.MESSAGE_LOG.code);
                        this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.ROUTE_RULES_RELOAD_S.code);
                        this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.ROUTE_RULES_RELOAD_R.code);
                        this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.KEEPALIVE.code);
                        this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.SDK_NOTICE.code);
                        this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.ERROR_LOG.code);
                        //close connection
                        Set<Map.Entry<String, RabbitConnection>> rabbitmqConnectionTable = EsbClientChannelContainer.ENDPOINT_RABBIT_CONNECTION.entrySet();
                        // Each connection is closed and then removed by key, so a later lookup in
                        // ENDPOINT_RABBIT_CONNECTION does not find a closed connection.
                        for (Map.Entry<String, RabbitConnection> r : rabbitmqConnectionTable) {
                            String key = r.getKey();
                            RabbitConnection value = r.getValue();
                            if (value != null) {
                                value.close();
                            }
                            EsbClientChannelContainer.ENDPOINT_RABBIT_CONNECTION.remove(key);
                        }
                    } else if (!this.checkIsExistOthersProducer()) {
                        ThreadsBaseContainer.RELOAD_RESPONSE_MSG_RECV_SERVICE_POOL.shutdown();
                        SdkDataBaseContainer.RELOAD_ROUTE_RULES_RECV_RECORD.clear();
                        ThreadsBaseContainer.RELOAD_ROUTE_RULES_SEND_SERVICE_POOL.shutdown();
                        SdkDataBaseContainer.RELOAD_ROUTE_RULES_SEND_RECORD.clear();
                        ThreadsBaseContainer.RELOAD_SHARDING_KEY_REQUEST_SERVICE_POOL.shutdown();
                        SdkDataBaseContainer.RELOAD_SHARDING_KEY_REQUEST_RECORD.clear();
                        this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.ROUTE_RULES_RELOAD_S.code);
                        this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.ROUTE_RULES_RELOAD_R.code);
                    }
                } catch (Exception e) {
                    LoggerProxy.errorLocal(ReturnCode.LOGOUT_FAIL, "shutdown threads poll fail ,service {} ", serviceType, e);
                }
            }

            // Keep-alive futures are per serviceType and direction: the RECV future is cancelled
            // for RECV or ALL, and the SEND future for SEND or ALL.
            RunnableScheduledFuture<?> recvScheduledFuture = SdkDataBaseContainer.KEEP_ALIVE_RECV_RECORD.get(serviceType);
            if (null != recvScheduledFuture && !LogoutType.SEND.type.equalsIgnoreCase(logoutType.type)) {
                // cancel(false) lets a heartbeat that is running finish instead of interrupting
                // it; remove then takes the cancelled task out of the heartbeat pool, and deleting
                // the record lets a later init schedule a new one.
                recvScheduledFuture.cancel(false);
                ThreadsBaseContainer.HEART_BEAT_SERVICE_POOL.remove(recvScheduledFuture);
                SdkDataBaseContainer.KEEP_ALIVE_RECV_RECORD.remove(serviceType);
            }
            RunnableScheduledFuture<?> sendScheduledFuture = SdkDataBaseContainer.KEEP_ALIVE_SEND_RECORD.get(serviceType);
            if (null != sendScheduledFuture && !LogoutType.RECV.type.equalsIgnoreCase(logoutType.type)) {
                sendScheduledFuture.cancel(false);
                ThreadsBaseContainer.HEART_BEAT_SERVICE_POOL.remove(sendScheduledFuture);
                SdkDataBaseContainer.KEEP_ALIVE_SEND_RECORD.remove(serviceType);
            }
        } else {
            //Clear "MESSAGE_CONSUMER_RBMQ_CHANNEL"
            Set<Map.Entry<String, Channel>> entries = EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL.entrySet();
            // The channel is closed through the same map that is being iterated; ConcurrentHashMap
            // iterators are weakly consistent, so removing entries here does not throw
            // ConcurrentModificationException.
            for (Map.Entry<String, Channel> entry : entries) {
                this.closeOthersChannel(EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL, entry.getKey());
                RabbitConnection.channels.remove(entry.getKey());
            }
            // Producer channels get the same treatment; each key is also dropped from
            // RabbitConnection.channels so that no stale entry outlives the closed channel.
            Set<Map.Entry<String, Channel>> producerEntries = EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.entrySet();
            for (Map.Entry<String, Channel> entry : producerEntries) {
                this.closeOthersChannel(EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL, entry.getKey());
                RabbitConnection.channels.remove(entry.getKey());
            }
            // The full teardown stops every worker pool, including the route-rule and sharding-key
            // pools that the per-service path stops only when no producer remains.
            ThreadsBaseContainer.ERROR_LOG_SERVICE_POOL.shutdown();
            SdkDataBaseContainer.ERROR_LOG_RECORD.clear();
            ThreadsBaseContainer.SDK_NOTICE_SERVICE_POOL.shutdown();
            SdkDataBaseContainer.SDK_NOTICE_RECODE.clear();
            ThreadsBaseContainer.MESSAGE_TRACE_SERVICE_POOL.shutdown();
            SdkDataBaseContainer.MESSAGE_LOG_RECORD.clear();
            ThreadsBaseContainer.RELOAD_RESPONSE_MSG_RECV_SERVICE_POOL.shutdown();
            SdkDataBaseContainer.RELOAD_ROUTE_RULES_RECV_RECORD.clear();
            ThreadsBaseContainer.RELOAD_ROUTE_RULES_SEND_SERVICE_POOL.shutdown();
            SdkDataBaseContainer.RELOAD_ROUTE_RULES_SEND_RECORD.clear();
            ThreadsBaseContainer.RELOAD_SHARDING_KEY_REQUEST_SERVICE_POOL.shutdown();
            SdkDataBaseContainer.RELOAD_SHARDING_KEY_REQUEST_RECORD.clear();
            // Unlike the per-service path, the heartbeat pool itself is shut down and both
            // keep-alive record maps are cleared, instead of cancelling individual futures.
            ThreadsBaseContainer.HEART_BEAT_SERVICE_POOL.shutdown();
            SdkDataBaseContainer.KEEP_ALIVE_RECV_RECORD.clear();
            SdkDataBaseContainer.KEEP_ALIVE_SEND_RECORD.clear();
            this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.MESSAGE_LOG.code);
            this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.ROUTE_RULES_RELOAD_S.code);
            this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.ROUTE_RULES_RELOAD_R.code);
            this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.KEEPALIVE.code);
            this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.SDK_NOTICE.code);
            this.closeOthersChannel(RabbitConnection.channels, SdkServiceType.ERROR_LOG.code);

            //close connection
            Set<Map.Entry<String, RabbitConnection>> rabbitmqConnectionTable = EsbClientChannelContainer.ENDPOINT_RABBIT_CONNECTION.entrySet();
            // Same connection cleanup as the last-client path above: close if present, then remove
            // the key.
            for (Map.Entry<String, RabbitConnection> r : rabbitmqConnectionTable) {
                String key = r.getKey();
                RabbitConnection value = r.getValue();
                if (value != null) {
                    value.close();
                }
                EsbClientChannelContainer.ENDPOINT_RABBIT_CONNECTION.remove(key);
            }
        }

        // Always reached on both paths; the remote logout receives the resolved type string, which
        // is ALL when the caller passed null.
        return esbClientService.logout(properties, serviceType, logoutType.type);
    }

    /**
     * Closes the channel stored under code if it is still open, then removes the entry; a missing
     * code does nothing. Any exception is logged and swallowed so the teardown sequence goes on;
     * when close throws, the remove is skipped and the entry stays in the map.
     */
    private void closeOthersChannel(Map<String, Channel> channels, String code) {
        try {
            Channel channel = channels.get(code);
            if (channel != null) {
                if (channel.isOpen()) {
                    channel.close();
                }
                channels.remove(code);
            }
        } catch (Exception e) {
            LoggerProxy.errorLocal(ReturnCode.CLOSE_FAIL, "close {} channel fali ", code, e);
        }
    }


    /**
     * True while any producer channel is still registered; callers run it after removing the
     * current service's channel, so it reports the remaining producers.
     */
    private boolean checkIsExistOthersProducer() {
        if (EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.isEmpty())
            return false;
        else
            return true;
    }

    /**
     * True while any consumer channel is still registered; it mirrors checkIsExistOthersProducer.
     */
    private boolean checkIsExistOthersConsumer() {
        if (EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL.isEmpty())
            return false;
        else
            return true;
    }

    /**
     * Maps the logout type to the channel(s) to close and reports whether at least one was found
     * and closed.
     */
    private boolean shutdown(String serviceType, LogoutType logoutType) {
        boolean result = false;
        if (LogoutType.RECV.type.equalsIgnoreCase(logoutType.type)) {
            result = shutdownConsumer(serviceType);
        } else if (LogoutType.SEND.type.equalsIgnoreCase(logoutType.type)) {
            result = shutdownProducer(serviceType);
        } else {
            // ALL, or any type other than RECV and SEND, closes both directions.
            result = shutdownProducer(serviceType);
            // The non-short-circuit |= makes shutdownConsumer run even when the producer close
            // already returned true; for example, false from the producer and true from the
            // consumer gives true.
            result |= shutdownConsumer(serviceType);
        }
        return result;
    }

    /**
     * Returns false when no "_RECV" channel exists or when closing it throws; the caller treats
     * false as "nothing was shut down".
     */
    private boolean shutdownConsumer(String serviceType) {
        try {
            // Consumer channels are keyed by serviceType plus "_RECV", so service type "A" is
            // stored as "A_RECV".
            Channel channel = EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL.get(serviceType + "_RECV");
            if (channel == null) {
                return false;
            }
            if (channel.isOpen()) {
                channel.close();
            }
            // Only the consumer map entry is removed here, and the removal happens after a
            // successful close; if close throws, the entry stays and false is returned.
            EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL.remove(serviceType + "_RECV");
        } catch (Exception e) {
            LoggerProxy.errorLocal(ReturnCode.LOGOUT_FAIL, "consumer shutdown fail, {} ", serviceType, e);
            return false;
        }
        return true;
    }

    /**
     * Producer counterpart keyed by serviceType plus "_SEND"; it returns false when the channel is
     * absent or the close throws.
     */
    private boolean shutdownProducer(String serviceType) {
        try {
            Channel channel = EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.get(serviceType + "_SEND");
            if (channel == null) {
                return false;
            }
            if (channel.isOpen()) {
                channel.close();
            }
            EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.remove(serviceType + "_SEND");
            // Unlike the consumer path, this also drops the key from RabbitConnection.channels.
            RabbitConnection.channels.remove(serviceType + "_SEND");
        } catch (Exception e) {
            LoggerProxy.errorLocal(ReturnCode.LOGOUT_FAIL, "producer shutdown fail, {} ", serviceType, e);
            return false;
        }
        return true;
    }

    /**
     * get sys type message producer channel mapping
     */
    public ReturnCode initTypeAndProducerMapping() {
        // Read only to label the log messages below.
        String endPoint = SdkClientConfigUtil.getEndpoint();

        String serviceName = "%%%% Sys type and producer channel Mapping Service %%%%";
        String serviceApi = "/v1/channelmapping";

        String responseValue = "";
        try {
            // Same one-retry-after-2-seconds pattern as fetchMqInfo; a second failure returns
            // CALL_REST_API_FAILED.
            responseValue = HttpUtil.doPost(serviceName, serviceApi, "");
        } catch (IOException e) {
            try {
                Thread.sleep(2000);
                responseValue = HttpUtil.doPost(serviceName, serviceApi, "");
            } catch (Exception ex) {
                LogProducer.errorLocal(ReturnCode.CALL_REST_API_FAILED, "{} failed to re-call Sys type producer mapping api {} error ...", endPoint, serviceApi, ex);
                return ReturnCode.CALL_REST_API_FAILED;
            }
        }
        // A blank body is reported as NOT_FOUND_DATA before any parsing is attempted.
        if (StringUtils.isEmpty(responseValue)) {
            LogProducer.errorLocal(ReturnCode.NOT_FOUND_DATA, "{} no any data from  Sys type producer mapping api {} error ...", endPoint, serviceApi);
            return ReturnCode.NOT_FOUND_DATA;
        }

        try {
            // The body must be a JSON object whose values deserialize to ProducerInfoDto; a parse
            // IOException returns PARSE_JSON_DATA_TO_OBJECT_FAILED and leaves the container
            // unchanged.
            Map<String, ProducerInfoDto> typeMqProducerInfoMapping = JsonUtil.jsonToObject(responseValue, new TypeReference<Map<String, ProducerInfoDto>>() {
            });

            if (CollectionsUtil.isNotEmpty(typeMqProducerInfoMapping)) {
                // putAll merges into the shared mapping: duplicate keys are overwritten and
                // entries from earlier calls are kept.
                EsbClientChannelContainer.TYPE_MQ_PRODUCER_INFO_MAPPING.putAll(typeMqProducerInfoMapping);
            }

        } catch (IOException e) {
            LoggerProxy.errorLocal(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED, "{} failed to parse Sys mq connector api response data {} , error {}", endPoint, responseValue, e);
            return ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED;
        }

        // Checks the shared container, not the parsed map, so an empty response still succeeds if
        // an earlier call already filled the mapping.
        if (CollectionsUtil.isEmpty(EsbClientChannelContainer.TYPE_MQ_PRODUCER_INFO_MAPPING)) {
            LogProducer.errorLocal(ReturnCode.NOT_FOUND_DATA, "{} init msg serviceType mapping data is blank , please recreate publish or contact sdk provider ... ", endPoint);
            return ReturnCode.NOT_FOUND_DATA;
        }
        return ReturnCode.ACCESS_SUCCESS;
    }

    /**
     * Returns early with an error response at the first step that fails. On success it returns the
     * login entry stored under serviceType + "_" + operateType.type. Each background worker is
     * started only if its record map is empty, so repeat calls with the same or another service
     * type do not start duplicates.
     */
    public EndpointResponseWebApi initializeSdkClient(String serviceType, OperateType operateType, Properties properties) {
        // Login key, for example "A_" followed by the operate type's string; it is the same key
        // format looked up in LOGIN_INFO_CONTAINER below and at the end.
        String key = serviceType + "_" + operateType.type;
        EsbClientService esbClientService = new DefaultEsbClientService();

        EndpointResponseWebApi endpointResponse = new EndpointResponseWebApi();
        InitializeResponseWebApi initResponse;

        // Init runs only when the whole init container is empty or has no entry for this
        // serviceType; a stored entry skips the remote init.
        if (!CollectionsUtil.isNotEmpty(SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER) ||
                !CollectionsUtil.isNotEmpty(SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType))) {
            // A null response or a null SdkResponseDto is turned into a CALL_REST_API_FAILED
            // response; any code other than LOGIN_SUCCESS is returned to the caller as it arrived.
            initResponse = esbClientService.init(serviceType, properties);
            if (initResponse == null || initResponse.getSdkResponseDto() == null) {
                String error = "Failed to call Sys mq connector api.";
                LoggerProxy.errorLocal(ReturnCode.CALL_REST_API_FAILED, error);
                SdkResponseDto sdkResponseDto = new SdkResponseDto();
                sdkResponseDto.setDesc(ReturnCode.CALL_REST_API_FAILED.getDesc() + " Err:" + error);
                sdkResponseDto.setCode(ReturnCode.CALL_REST_API_FAILED.getCode());
                endpointResponse.setSdkResponseDto(sdkResponseDto);
                return endpointResponse;
            }
            SdkResponseDto sdkResponseDto = initResponse.getSdkResponseDto();
            if (!ReturnCode.LOGIN_SUCCESS.getCode().equalsIgnoreCase(sdkResponseDto.getCode())) {
                endpointResponse.setSdkResponseDto(sdkResponseDto);
                return endpointResponse;
            }
        }

        // This endpoint is passed to every worker started below and also keys the route-rule and
        // message-log records.
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");

        // The error-log worker is process-wide: it starts only when the record map is empty, and
        // it is recorded under the first serviceType that started it.
        if (!CollectionsUtil.isNotEmpty(SdkDataBaseContainer.ERROR_LOG_RECORD)) {
            try {
                ThreadsBaseContainer.ERROR_LOG_SERVICE_POOL.execute(new ErrorLogServiceThread(serviceType, endpoint));
                LoggerProxy.info("initializeSdkClient() {} , Boot error log service successfully.  ", LOGGER_INNER);
                // The record is written only after execute returns, so a failed submit leaves the
                // map empty and a later call tries again.
                SdkDataBaseContainer.ERROR_LOG_RECORD.put(serviceType, SystemInteractionType.ERROR_LOG);
            } catch (Exception e) {
                String error = "Failed to boot error log service!!!";
                LoggerProxy.error(ReturnCode.ERROR_LOG_SERVICE_BOOT_FAILED, "initializeSdkClient() {} ,{}  ", LOGGER_INNER, error, e);
                SdkResponseDto sdkResponseDto = new SdkResponseDto();
                sdkResponseDto.setDesc(ReturnCode.ERROR_LOG_SERVICE_BOOT_FAILED.getDesc() + " Err:" + error);
                sdkResponseDto.setCode(ReturnCode.ERROR_LOG_SERVICE_BOOT_FAILED.getCode());
                endpointResponse.setSdkResponseDto(sdkResponseDto);
                return endpointResponse;
            }
        }

        // Login is skipped when a token is already stored for this key; an entry with an empty
        // token counts as not logged in.
        if (!CollectionsUtil.isNotEmpty(SdkClientBaseContainer.LOGIN_INFO_CONTAINER)
                || SdkClientBaseContainer.LOGIN_INFO_CONTAINER.get(key) == null
                || StringUtils.isEmpty(SdkClientBaseContainer.LOGIN_INFO_CONTAINER.get(key).getToken())) {
            LoggerProxy.info(">>>>>>>>>>>>>>>>>>current version build time : {},version : {} " + SdkVersion.BUILT_TIME, SdkVersion.CURRENT_SDK_VERSION);
            // A null login result or a missing SdkResponseDto is normalised to LOGIN_FAILED, so
            // the code check below never dereferences null.
            endpointResponse = esbClientService.login(serviceType, operateType);
            if (endpointResponse == null) {
                endpointResponse = new EndpointResponseWebApi();
            }
            if (endpointResponse.getSdkResponseDto() == null) {
                SdkResponseDto sdkResponseDto = new SdkResponseDto();
                sdkResponseDto.setDesc(ReturnCode.LOGIN_FAILED.getDesc());
                sdkResponseDto.setCode(ReturnCode.LOGIN_FAILED.getCode());
                endpointResponse.setSdkResponseDto(sdkResponseDto);
            }
            SdkResponseDto sdkResponseDto = endpointResponse.getSdkResponseDto();
            String code = sdkResponseDto.getCode();
            // Any code other than LOGIN_SUCCESS ends the call here and returns the login response.
            if (!ReturnCode.LOGIN_SUCCESS.getCode().equalsIgnoreCase(code)) {
                // The shared code table is used if filled; otherwise getReturnCodeTable is called
                // to obtain one.
                Map<String, ReturnCode> returnCodeTable = ReturnCodeTable.Return_Code_Table;
                if (CollectionsUtil.isEmpty(returnCodeTable)) {
                    returnCodeTable = ReturnCodeTable.getReturnCodeTable();
                }
                // When the code is known, the response is rewritten with that code's local
                // description; unknown codes keep the remote description and are logged under
                // LOGIN_FAILED.
                ReturnCode returnCode = returnCodeTable.get(sdkResponseDto.getCode());
                if (returnCode != null && (returnCode.getCode().equalsIgnoreCase(code))) {
                    sdkResponseDto.setCode(returnCode.getCode());
                    sdkResponseDto.setDesc(returnCode.getDesc());
                    endpointResponse.setSdkResponseDto(sdkResponseDto);
                    LoggerProxy.errorLocal(returnCode, "code: {} ,error: {} ", sdkResponseDto.getCode(), sdkResponseDto.getDesc());
                } else {
                    LoggerProxy.errorLocal(ReturnCode.LOGIN_FAILED, "code: {} ,error: {} ", sdkResponseDto.getCode(), sdkResponseDto.getDesc());
                }
                return endpointResponse;
            }
            // Only SEND logins store a maximum message size, falling back to
            // Validators.defaultMaxMessageSize when the response has none.
            if (endpointResponse.getMqInfoDto() != null && OperateType.SEND.type.equalsIgnoreCase(operateType.type)) {
                Long msgLength = endpointResponse.getMqInfoDto().getMsgLength();
                if (msgLength == null) {
                    msgLength = Validators.defaultMaxMessageSize;
                }
                // There is a single slot under this tag, so the most recent SEND login's limit
                // overwrites the one before it.
                SdkClientBaseContainer.MAX_MESSAGE_SIZE.put(MqDeclare.SDK_NOTICE_MESSAGE_MAXSIZE_TAG.name, msgLength);
            }
        }

        // The route-rule sender is scheduled with no initial delay and then every synPeriod (two
        // hours), once per process, and only for SEND clients.
        if (OperateType.SEND.type.equalsIgnoreCase(operateType.type) && !CollectionsUtil.isNotEmpty(SdkDataBaseContainer.RELOAD_ROUTE_RULES_SEND_RECORD)) {
            ThreadsBaseContainer.RELOAD_ROUTE_RULES_SEND_SERVICE_POOL.scheduleAtFixedRate(new ReloadRouteRulesServiceThread(serviceType, OperateType.SEND, endpoint), 0, synPeriod, TimeUnit.MILLISECONDS);
            // The record is keyed by endpoint; the gate above checks only whether the map is
            // empty, so any entry blocks a second scheduler.
            SdkDataBaseContainer.RELOAD_ROUTE_RULES_SEND_RECORD.put(endpoint, SystemInteractionType.RELOAD_ROUTE_RULES);
            LoggerProxy.info("initializeSdkClient() {} , Boot route rules request service successfully.  ", LOGGER_INNER);
        }

        // The route-rule listener is submitted once, for SEND clients only; if the submit throws,
        // the call returns RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED and no record is written, so a
        // later call retries.
        if (OperateType.SEND.type.equalsIgnoreCase(operateType.type) && !CollectionsUtil.isNotEmpty(SdkDataBaseContainer.RELOAD_ROUTE_RULES_RECV_RECORD)) {
            try {
                ThreadsBaseContainer.RELOAD_ROUTE_RULES_RECV_SERVICE_POOL.execute(new ReloadRouteRulesServiceThread(serviceType, OperateType.RECV, endpoint));
                LoggerProxy.info("initializeSdkClient() {} , Boot route rules listener service successfully.  ", LOGGER_INNER);
                SdkDataBaseContainer.RELOAD_ROUTE_RULES_RECV_RECORD.put(endpoint, SystemInteractionType.RELOAD_ROUTE_RULES);
            } catch (Exception e) {
                LoggerProxy.errorLocal(ReturnCode.RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED, "initializeSdkClient() {} , Failed to boot msg listener service!!!  ", LOGGER_INNER, e);
                SdkResponseDto sdkResponseDto = new SdkResponseDto();
                sdkResponseDto.setCode(ReturnCode.RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED.getCode());
                sdkResponseDto.setDesc(ReturnCode.RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED.getDesc());
                endpointResponse.setSdkResponseDto(sdkResponseDto);
                return endpointResponse;
            }
        }

        // Keep-alive is per serviceType and direction: a RECV client gets its own future unless
        // one is already recorded for that serviceType.
        if (OperateType.RECV.type.equalsIgnoreCase(operateType.type) && SdkDataBaseContainer.KEEP_ALIVE_RECV_RECORD.get(serviceType) == null) {
            // The first beat comes after 10000 ms, then every keepAlivePeriod: at 10 s, 25 s, 40 s
            // and so on. The cast to RunnableScheduledFuture lets shutdown later remove the task
            // from the heartbeat pool.
            RunnableScheduledFuture<?> scheduledFuture = (RunnableScheduledFuture<?>) ThreadsBaseContainer.HEART_BEAT_SERVICE_POOL.scheduleAtFixedRate(new KeepAliveServiceThread(serviceType, operateType), 10000, keepAlivePeriod, TimeUnit.MILLISECONDS);
            SdkDataBaseContainer.KEEP_ALIVE_RECV_RECORD.put(serviceType, scheduledFuture);
            LoggerProxy.info("initializeSdkClient() {} , Boot keep alive recv service successfully.  ", LOGGER_INNER);
        } else if (OperateType.SEND.type.equalsIgnoreCase(operateType.type) && SdkDataBaseContainer.KEEP_ALIVE_SEND_RECORD.get(serviceType) == null) {
            // SEND counterpart, tracked separately in KEEP_ALIVE_SEND_RECORD so that one service
            // type can have both directions beating at once.
            RunnableScheduledFuture<?> scheduledFuture = (RunnableScheduledFuture<?>) ThreadsBaseContainer.HEART_BEAT_SERVICE_POOL.scheduleAtFixedRate(new KeepAliveServiceThread(serviceType, operateType), 10000, keepAlivePeriod, TimeUnit.MILLISECONDS);
            SdkDataBaseContainer.KEEP_ALIVE_SEND_RECORD.put(serviceType, scheduledFuture);
            LoggerProxy.info("initializeSdkClient() {} , Boot keep alive send service successfully.  ", LOGGER_INNER);
        }

        // The SDK-notice handler is started once per process, by the first SEND client, and
        // recorded under its serviceType.
        if (OperateType.SEND.type.equalsIgnoreCase(operateType.type) && !CollectionsUtil.isNotEmpty(SdkDataBaseContainer.SDK_NOTICE_RECODE)) {
            HandleSdkNoticeMsgThread handleSdkNoticeMsgThread = new HandleSdkNoticeMsgThread(serviceType, endpoint);
            ThreadsBaseContainer.SDK_NOTICE_SERVICE_POOL.execute(handleSdkNoticeMsgThread);
            SdkDataBaseContainer.SDK_NOTICE_RECODE.put(serviceType, SystemInteractionType.SDK_NOTICE);
        }

        // The message-log worker is started once per process for either direction and recorded
        // under the endpoint.
        if (!CollectionsUtil.isNotEmpty(SdkDataBaseContainer.MESSAGE_LOG_RECORD)) {
            ThreadsBaseContainer.MESSAGE_TRACE_SERVICE_POOL.execute(new MessageLogServiceThread(serviceType, endpoint));
            try {
                SdkDataBaseContainer.MESSAGE_LOG_RECORD.put(endpoint, SystemInteractionType.MESSAGE_LOG);
                LoggerProxy.info("initializeSdkClient() {} , Boot msg log service successfully.  ", LOGGER_INNER);
            } catch (Exception e) {
                LoggerProxy.error(ReturnCode.MESSAGE_LOG_SERVICE_BOOT_FAILED, "initializeSdkClient() {} , Failed to boot msg log service!!!  ", LOGGER_INNER, e);
                SdkResponseDto sdkResponseDto = new SdkResponseDto();
                sdkResponseDto.setCode(ReturnCode.MESSAGE_LOG_SERVICE_BOOT_FAILED.getCode());
                sdkResponseDto.setDesc(ReturnCode.MESSAGE_LOG_SERVICE_BOOT_FAILED.getDesc());
                endpointResponse.setSdkResponseDto(sdkResponseDto);
                return endpointResponse;
            }
        }

        // The success path returns whatever LOGIN_INFO_CONTAINER holds for the key, not the local
        // endpointResponse; the earlier failure paths return the local response instead.
        return SdkClientBaseContainer.LOGIN_INFO_CONTAINER.get(key);
    }

    /**
     * Returns a fresh map keyed by the operate type string, holding one list per direction
     * checked. A null operateType checks both directions; RECV checks consumers; any other value
     * checks producers.
     */
    public Map<String, List<KeepAliveDto>> endpointStatus(OperateType operateType) {
        Map<String, List<KeepAliveDto>> result = new ConcurrentHashMap<>();
        if (operateType == null) {
            checkEndpointStatus(result, EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL, OperateType.RECV);
            checkEndpointStatus(result, EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL, OperateType.SEND);
        } else if (OperateType.RECV.type.equalsIgnoreCase(operateType.type)) {
            checkEndpointStatus(result, EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL, OperateType.RECV);
        } else {
            checkEndpointStatus(result, EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL, OperateType.SEND);
        }
        return result;
    }

    /**
     * Builds one KeepAliveDto per cached channel and stores the list, plus the time it was built,
     * for reuse. A cached list is reused only when it is under 10 seconds old: with a stored time
     * of 0, a call at 4000 ms gets the cache, while one at 12000 ms rebuilds it.
     */
    private void checkEndpointStatus(Map<String, List<KeepAliveDto>> result, ConcurrentHashMap<String, Channel> channelCache, OperateType operateType) {
        // Timestamps and cached lists are kept per direction, so RECV and SEND age independently.
        Long lastTimestamp = EsbClientChannelContainer.CHECK_ENDPOINT_STATUS_LAST_TIMESTAMP.get(operateType.type);
        if (lastTimestamp == null) {
            // The first call for a direction records the time and falls through to a full build,
            // since there is no cached list yet.
            EsbClientChannelContainer.CHECK_ENDPOINT_STATUS_LAST_TIMESTAMP.put(operateType.type, System.currentTimeMillis());
        } else if (System.currentTimeMillis() - lastTimestamp < 10 * 1000 && EsbClientChannelContainer.CHECK_ENDPOINT_STATUS_LAST_INFO.get(operateType.type) != null) {
            // reuse the cached result when checked within the last 10 seconds
            result.put(operateType.type, EsbClientChannelContainer.CHECK_ENDPOINT_STATUS_LAST_INFO.get(operateType.type));
            return;
        }
        // Callers receive the same list instance that is cached, so changes they make to it show
        // up in later cached answers for up to 10 seconds.
        Set<Map.Entry<String, Channel>> entries = channelCache.entrySet();
        List<KeepAliveDto> keepalive = new ArrayList<>();
        for (Map.Entry<String, Channel> entry : entries) {
            String key = entry.getKey();
            EndpointResponseWebApi endpointResponse = SdkClientBaseContainer.LOGIN_INFO_CONTAINER.get(key);
            Channel channel = entry.getValue();
            KeepAliveDto keepAliveDto = new KeepAliveDto();
            keepAliveDto.setHeartStatus(KeepAliveStatus.ONLINE.type);
            keepAliveDto.setSdkStatus(KeepAliveStatus.ONLINE.type);
            keepAliveDto.setHeartTime(new Date());
            keepAliveDto.setOperationType("SDK");
            keepAliveDto.setMethodType(operateType.type);
            // The service type is everything before the last underscore: "A_B_RECV" becomes "A_B".
            // A key with no underscore gives lastIndexOf of -1, and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            keepAliveDto.setServiceType(key.substring(0, key.lastIndexOf("_")));
            // Heart status is always ONLINE; only the SDK status drops to OFFLINE, when the
            // channel is missing or closed. IP, MAC and endpoint are filled only if a login entry
            // exists under the same channel key.
            if (channel == null || !channel.isOpen()) {
                keepAliveDto.setSdkStatus(KeepAliveStatus.OFFLINE.type);
            }
            if (endpointResponse != null) {
                keepAliveDto.setIp(endpointResponse.getIp());
                keepAliveDto.setMac(endpointResponse.getMac());
                keepAliveDto.setEndPoint(endpointResponse.getEndpoint());
            }
            keepalive.add(keepAliveDto);
        }
        // The result and the cache hold the same list; the timestamp is written after the build,
        // so the 10-second window starts from when the list was built.
        result.put(operateType.type, keepalive);
        EsbClientChannelContainer.CHECK_ENDPOINT_STATUS_LAST_INFO.put(operateType.type, keepalive);
        EsbClientChannelContainer.CHECK_ENDPOINT_STATUS_LAST_TIMESTAMP.put(operateType.type, System.currentTimeMillis());
    }
}
