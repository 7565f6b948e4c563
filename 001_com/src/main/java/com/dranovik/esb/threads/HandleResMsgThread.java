/*
 * Starts a broadcasting MQ consumer that receives sync messages for one endpoint and refreshes
 * in-memory routing and sharding caches from them. run builds a consumer group id from the
 * constructor values, reads the MQ connection info and endpoint stored in the initialization
 * response for the service type, starts the consumer and subscribes to the console response topic
 * with two endpoint-specific tags. The listener stores a route-rules message in the route-rules
 * container keyed by endpoint, and merges a sharding message into four channel-container maps. run
 * returns right after subscribing; messages are then handled by the consumer's callback.
 */
package com.dranovik.esb.threads;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.EsbClientChannelContainer;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.dto.ReloadRoueRulesDto;
import com.dranovik.esb.dto.ReloadShardingKeyAndCategoryDto;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.utils.AliMqClientUtils;
import com.dranovik.esb.utils.CollectionsUtil;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.utils.LogUtil;
import com.dranovik.esb.webapi.InitializeResponseWebApi;
import com.fasterxml.jackson.core.type.TypeReference;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;

public class HandleResMsgThread implements Runnable {

    private final Logger logger = LogUtil.logger(HandleResMsgThread.class);

    private static final String LOGGER_INNER = "HandleResMsgThread";

    /**
     * Used both to build the group id and as the key for reading the initialization info.
     */
    private String serviceType;
    /**
     * Only used in the group id; the tags and cache key use the endpoint from the initialization
     * response, held in a local of the same name in run that shadows this field.
     */
    private String endpoint;

    public HandleResMsgThread(String serviceType, String endpoint) {
        this.serviceType = serviceType;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {

        LoggerProxy.info("{} - Boot handle response {} - {}Service Thread ...", LOGGER_INNER, this.serviceType, this.endpoint);

        try {


            // For endpoint "abc" and service type "order" this gives "GID_ABC_ORDER_" followed by
            // the response suffix name, so each endpoint and service pair gets its own group.
            String cId = "GID_" + this.endpoint.toUpperCase() + "_" + this.serviceType.toUpperCase() + "_" + MqDeclare._ESB_SDK_RES.name;

            InitializeResponseWebApi initializeResponseWebApi = SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(this.serviceType);

            String endpoint = initializeResponseWebApi.getEndpoint();

            MqInfoDto mqInfo = initializeResponseWebApi.getMqInfoDto();

            Properties properties = AliMqClientUtils.getProperties(mqInfo, cId);

            // Broadcasting means every consumer instance in the group receives every message
            // instead of sharing them, so each running client updates its own caches.
            properties.setProperty("MessageModel", MessageModel.BROADCASTING.getModeCN());

            Consumer consumer = ONSFactory.createConsumer(properties);

            consumer.start();

            /** res message handle **/
            //同步路由规则Tag
            String tagRoute = endpoint.toUpperCase() + "_" + MqDeclare.ESB_SDK_RES_SYN_ROUTE_RULES_TAG.name;

            //同步分片键和与category的对应关系TAG
            String tagShard = endpoint.toUpperCase() + "_" + MqDeclare.ESB_SDK_RES_SYN_SHARDING_KEY_CATEGORY_TAG.name;

            // The "||" between tags is the subscription expression for accepting a message
            // carrying either tag, so only this endpoint's two sync tags reach the listener.
            String tagFilter = tagRoute + "||" + tagShard;
            consumer.subscribe(MqDeclare.ESB_SDK_CONSOLE_RES_TOPIC.name, tagFilter,
                    (message, context) -> {

                        String msg = new String(message.getBody(), StandardCharsets.UTF_8);

                        String tag = message.getTag();

                        //在该事件中处理消息，当消息处理成功后，需要返回成功标识
                        if (tagRoute.equalsIgnoreCase(tag)) {
                            try {
                                ReloadRoueRulesDto reloadRoueRulesDto = JsonUtil.jsonToObject(msg, new TypeReference<ReloadRoueRulesDto>() {
                                });

                                if (reloadRoueRulesDto != null) {
                                    LoggerProxy.info("{} - Recv syn route rules successfully," +
                                                    "consumerTag: {}, data message id: {} ,queueName : {}",
                                            LOGGER_INNER, message.getTag(), "", reloadRoueRulesDto.getQueueName());

                                    //存入路由规则缓存
                                    if (CollectionsUtil.isNotEmpty(reloadRoueRulesDto.getRouteRules())) {
                                        SdkClientBaseContainer.SDK_CLIENT_ROUTE_RULES_CONTAINER.put(endpoint, reloadRoueRulesDto);
                                    }
                                }
                            } catch (Exception e) {
                                LoggerProxy.error(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED, "{} - Failed to parse ReloadRoueRules msg!!! " +
                                        "consumerTag : {} ,msg: {}", LOGGER_INNER, message.getTag(), msg, e);
                            }
                        }else if (tagShard.equalsIgnoreCase(tag)) {
                            try {
                                ReloadShardingKeyAndCategoryDto reloadShardingKeyAndCategoryDto = JsonUtil.jsonToObject(msg, new TypeReference<ReloadShardingKeyAndCategoryDto>() {
                                });
                                if (reloadShardingKeyAndCategoryDto != null) {
                                    LoggerProxy.info("{} - Recv syn sharding key and bySql successfully," +
                                                    "consumerTag: {}, data message id: {},queueName :{}  ",
                                            LOGGER_INNER, message.getTag(), "", reloadShardingKeyAndCategoryDto.getRecvTag());

                                    //存入分片键信息缓存
                                    if(CollectionsUtil.isNotEmpty(reloadShardingKeyAndCategoryDto.getMsgTopicMap())){
                                        // putAll merges: keys in the message overwrite existing
                                        // ones, while keys absent from the message keep their old
                                        // values, so this path never removes entries from these
                                        // maps.
                                        EsbClientChannelContainer.PRODUCER_MSG_TOPIC.putAll(reloadShardingKeyAndCategoryDto.getMsgTopicMap());
                                    }
                                    if(CollectionsUtil.isNotEmpty(reloadShardingKeyAndCategoryDto.getShardingKeyMap())){
                                        EsbClientChannelContainer.AIRLINES_SHARDINGKEY.putAll(reloadShardingKeyAndCategoryDto.getShardingKeyMap());
                                    }
                                    if(CollectionsUtil.isNotEmpty(reloadShardingKeyAndCategoryDto.getStypCategoryMap())){
                                        EsbClientChannelContainer.STYP_BYSQL.putAll(reloadShardingKeyAndCategoryDto.getStypCategoryMap());
                                    }
                                    if(CollectionsUtil.isNotEmpty(reloadShardingKeyAndCategoryDto.getTypeProducerMappingMap())){
                                        EsbClientChannelContainer.TYPE_MQ_PRODUCER_INFO_MAPPING.putAll(reloadShardingKeyAndCategoryDto.getTypeProducerMappingMap());
                                    }
                                }
                            } catch (Exception e) {
                                LoggerProxy.error(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED, "{} - Failed to parse sharding key and bySql msg!!! " +
                                        "consumerTag : {} ,msg: {}", LOGGER_INNER, message.getTag(), msg, e);
                            }
                        }
                        // 返回消费状态，CommitMessage表示成功，ReconsumeLater表示重消费
                        return Action.CommitMessage;
                    }
            );

        } catch (Exception e) {
            // Covers failures building the properties, creating or starting the consumer, or
            // subscribing; the method then returns without a working subscription, so the caches
            // are not refreshed through this consumer.
            LoggerProxy.error(ReturnCode.RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED, "{} - Failed to boot syn route rules listener...", LOGGER_INNER, e);
        }
    }
}
