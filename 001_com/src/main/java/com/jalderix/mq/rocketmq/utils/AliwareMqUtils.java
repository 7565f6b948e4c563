/*
 * Static wrappers around the message-queue console's JSON API. Each operation starts from
 * HttpUtil.getPublicParas, which itself makes a region lookup request, then adds its own keys
 * named by MqEnum, posts through HttpUtil.Call and logs the raw reply. Single-object replies come
 * back as a net.sf.json JSONObject, while delete and reset replies and the lists used by
 * findAllTopics are mapped into Result through JsonUtil. findAllTopics chains three calls over one
 * shared parameter map and joins producer and consumer ids onto each topic by topic name.
 */
package com.jalderix.mq.rocketmq.utils;

import com.jalderix.mq.rocketmq.constant.AliwareConstant;
import com.jalderix.mq.rocketmq.exception.HttpCallException;
import com.jalderix.mq.rocketmq.model.BodyData;
import com.jalderix.mq.rocketmq.model.Consumer;
import com.jalderix.mq.rocketmq.model.MqConfig;
import com.jalderix.mq.rocketmq.model.MqEnum;
import com.jalderix.mq.rocketmq.model.Producer;
import com.jalderix.mq.rocketmq.model.Result;
import com.jalderix.mq.rocketmq.model.ResultDTO;
import com.jalderix.mq.rocketmq.model.Topic;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliwareMqUtils
{
    private static final Logger logger = LoggerFactory.getLogger(AliwareMqUtils.class);

    /**
     * 创建topic
     *
     * @param mqConfig
     * @param topic
     * @param orderType
     * @return
     * @throws HttpCallException
     * @throws IOException
     */
    public static JSONObject createTopic(MqConfig mqConfig, String topic, String orderType) throws HttpCallException, IOException {
        String api = "/json/topic/create";
        // A null or empty order type falls back to "2", the global-order code in AliwareConstant,
        // so a caller that passes "" gets a globally ordered topic.
        if (orderType == null || "".equals(orderType)) {
            orderType = "2";
        }

        // The public parameters already hold the access key, platform, region and a cache-busting
        // timestamp, so only the topic-specific keys are added here.
        TreeMap<String, String> paras = HttpUtil.getPublicParas(mqConfig);
        paras.put(MqEnum.topic.name, topic);
        paras.put(MqEnum.orderType.name, orderType);
        String result = HttpUtil.Call(paras, api, mqConfig);
        logger.info("createTopic result:{}", result);

        return JSONObject.fromObject(result);
    }


    /**
     * Unlike createTopic, this maps the reply into Result through JsonUtil instead of returning a
     * raw JSONObject.
     */
    public static Result deleteTopic(MqConfig mqConfig, String topic) throws HttpCallException, IOException {
        String api = "/json/topic/delete";
        TreeMap<String, String> paras = HttpUtil.getPublicParas(mqConfig);
        paras.put(MqEnum.topic.name, topic);
        String result = HttpUtil.Call(paras, api, mqConfig);
        logger.info("deleteTopic result:{}", result);

        return JsonUtil.jsonToObject(result, new TypeReference<Result>() {
        });
    }


    /**
     * Resets the group's consume position on a topic, and the timestamp argument decides which
     * kind of reset is requested.
     */
    public static Result resetOffset(MqConfig mqConfig, String gId, String topic, Long resetTimestamp) throws HttpCallException, IOException {
        String api = "/json/consumer/resetOffset";
        TreeMap<String, String> paras = HttpUtil.getPublicParas(mqConfig);
        paras.put(MqEnum.groupId.name, gId);
        paras.put(MqEnum.topic.name, topic);
        // Null or 0 sends type "0" with no timestamp, which the type key's description calls
        // clearing all messages. Any other value sends type "1" plus resetTime as its decimal
        // string, so 5000L is sent as "5000".
        if (resetTimestamp == null || resetTimestamp == 0) {
            paras.put(MqEnum.type.name, "0");
        } else {
            paras.put(MqEnum.type.name, "1");
            paras.put(MqEnum.resetTimestamp.name, resetTimestamp + "");
        }
        //参数设置为毫秒，字符串拼接以后为毫秒字符串 示例 1540810188974
        String s = JsonUtil.toJSONString(paras);
        System.out.println(JsonUtil.toJSONString(s));

        String result = HttpUtil.Call(paras, api, mqConfig);
        logger.info("resetOffset result:{}", result);
        return JsonUtil.jsonToObject(result, new TypeReference<Result>() {
        });
    }

    /**
     * Queries the group's consume time span on a topic and returns the reply as a JSONObject
     * without mapping it to a model.
     */
    public static JSONObject timeSpan(MqConfig mqConfig, String gId, String topic) throws HttpCallException, IOException {
        String api = "/json/consumer/timespan";
        TreeMap<String, String> paras = HttpUtil.getPublicParas(mqConfig);
        paras.put(MqEnum.groupId.name, gId);
        paras.put(MqEnum.topic.name, topic);
        String result = HttpUtil.Call(paras, api, mqConfig);
        logger.info("resetOffset result:{}", result);
        return JSONObject.fromObject(result);
    }

    /**
     * Creates a group id under the groupId key, which MqEnum's description uses for both producer
     * and consumer ids.
     */
    public static JSONObject createGId(MqConfig mqConfig, String gId) throws HttpCallException, IOException {
        String api = "/json/group/create";
        TreeMap<String, String> paras = HttpUtil.getPublicParas(mqConfig);
        paras.put(MqEnum.groupId.name, gId);
        String result = HttpUtil.Call(paras, api, mqConfig);
        logger.info("createPId result:{}", result);
        return JSONObject.fromObject(result);
    }


    /**
     * check是否已经在阿里云创建了该topic
     *
     * @param mqConfig
     * @param topic
     * @return
     * @throws HttpCallException
     * @throws IOException
     */
    public static JSONObject checkTopic(MqConfig mqConfig, String topic) throws HttpCallException, IOException {
        // The caller must inspect the returned JSON to tell whether the topic exists.
        String api = "/json/topic/get";
        TreeMap<String, String> paras = HttpUtil.getPublicParas(mqConfig);
        paras.put(MqEnum.topic.name, topic);
        String result = HttpUtil.Call(paras, api, mqConfig);
        logger.info("checkTopic result:{}", result);
        return JSONObject.fromObject(result);
    }


    /**
     * check是否已经在阿里云创建了该GId
     *
     * @param mqConfig
     * @param gId
     * @return
     * @throws HttpCallException
     * @throws IOException
     */
    public static JSONObject checkGId(MqConfig mqConfig, String gId) throws HttpCallException, IOException {
        // Uses the group list endpoint filtered by groupId, so the caller must inspect the
        // returned list to tell whether the id exists.
        String api = "/json/group/list";
        TreeMap<String, String> paras = HttpUtil.getPublicParas(mqConfig);
        paras.put(MqEnum.groupId.name, gId);
        String result = HttpUtil.Call(paras, api, mqConfig);
        logger.info("checkGId result:{}", result);
        return JSONObject.fromObject(result);
    }

    /**
     * 查询所有消息队列的信息
     *
     * @param mqConfig
     * @return
     */
    public static List<ResultDTO> findAllTopics(MqConfig mqConfig) throws HttpCallException, IOException {
        // These maps hold per-topic data for the join below. pIdMaps starts every listed topic at
        // "" and cIdMaps at an empty list, so the later steps fill only topics that the topic list
        // returned.
        Map<String, String> pIdMaps = new Hashtable<>();
        Map<String, List<String>> cIdMaps = new Hashtable<>();

        String topicApi = "/json/topic/list";
        TreeMap<String, String> paras = HttpUtil.getPublicParas(mqConfig);
        // setAllPids and setAllCids reuse this same paras map with its single timestamp, and
        // HttpUtil.Call signs the map again on each use.
        String topicResultStr = HttpUtil.Call(paras, topicApi, mqConfig);
        logger.info("findAllTopics topicResult:{}", topicResultStr);
        Result topicResult = JsonUtil.jsonToObject(topicResultStr, new TypeReference<Result>() {
        });

        if (topicResult != null && topicResult.getData() != null) {
            //放在Map中 后面方便取
            List<BodyData> datas = topicResult.getData();
            // A topic that appears twice has its map entries reset to empty here, before any ids
            // are filled in.
            for (BodyData data : datas) {
                List<String> cIds = new ArrayList<>();
                pIdMaps.put(data.getTopic(), "");
                cIdMaps.put(data.getTopic(), cIds);
            }
        }
        //查询并设置pId
        setAllPids(paras, mqConfig, pIdMaps);

        //查询并设置cId
        setAllCids(paras, mqConfig, cIdMaps);

        //设置值
        List<ResultDTO> resultDtos = new ArrayList<>();
        if (topicResult != null && topicResult.getData() != null) {
            List<BodyData> datas = topicResult.getData();
            for (BodyData data : datas) {
                ResultDTO result = new ResultDTO();
                Topic topic = new Topic();
                topic.setTopic(data.getTopic());
                topic.setCreate(AliwareConstant.TRUE);
                result.setTopic(topic);

                //设置pid
                if (pIdMaps.containsKey(data.getTopic()) && !"".equals(pIdMaps.get(data.getTopic()))) {
                    Producer producer = new Producer();
                    producer.setProducerId(pIdMaps.get(data.getTopic()));
                    producer.setCreate(AliwareConstant.TRUE);
                    result.setProducer(producer);
                }

                //设置cid一对多
                if (cIdMaps.containsKey(data.getTopic()) && null != cIdMaps.get(data.getTopic())) {
                    List<String> cIds = cIdMaps.get(data.getTopic());
                    List<Consumer> consumers = new ArrayList<>();

                    for (String cId : cIds) {
                        Consumer consumer = new Consumer();
                        consumer.setConsumerId(cId);
                        consumer.setCreate(AliwareConstant.TRUE);
                        consumers.add(consumer);
                    }
                    result.setConsumers(consumers);
                }
                resultDtos.add(result);
            }

        }

        logger.info("findAllTopics completed, resultDtos:{}", JsonUtil.toJSONString(resultDtos));
        return resultDtos;
    }

    /**
     * Fills pIdMaps from the group list. An entry whose topic is already a key overwrites that
     * topic's producer id, so when several entries match, the last one wins; entries for unknown
     * topics are ignored.
     */
    private static void setAllPids(TreeMap<String, String> paras, MqConfig mqConfig, Map<String, String> pIdMaps) throws HttpCallException, IOException {
        String pIdApi = "/json/group/list";

        String pIdResultStr = HttpUtil.Call(paras, pIdApi, mqConfig);
        logger.info("findAllTopics pIdResult:{}", pIdResultStr);

        Result pIdResult = JsonUtil.jsonToObject(pIdResultStr, new TypeReference<Result>() {
        });
        if (pIdResult != null && pIdResult.getData() != null) {
            List<BodyData> datas = pIdResult.getData();
            for (BodyData data : datas) {
                if (pIdMaps.containsKey(data.getTopic())) {
                    pIdMaps.put(data.getTopic(), data.getProducerId());
                }
            }
        }
    }


    /**
     * Appends each group entry's consumer id to its topic's list in reply order, keeping
     * duplicates; entries whose topic is not a key of cIdMaps are skipped.
     */
    private static void setAllCids(TreeMap<String, String> paras, MqConfig mqConfig, Map<String, List<String>> cIdMaps) throws IOException, HttpCallException {
        String cIdApi = "/json/group/list";

        String cIdResultStr = HttpUtil.Call(paras, cIdApi, mqConfig);
        logger.info("findAllTopics cIdResult:{}", cIdResultStr);

        Result cIdResult = JsonUtil.jsonToObject(cIdResultStr, new TypeReference<Result>() {
        });
        if (cIdResult != null && cIdResult.getData() != null) {
            List<BodyData> datas = cIdResult.getData();
            for (BodyData data : datas) {
                if (cIdMaps.containsKey(data.getTopic())) {
                    List<String> lists = cIdMaps.get(data.getTopic());
                    lists.add(data.getConsumerId());
                    cIdMaps.put(data.getTopic(), lists);
                }
            }
        }
    }


}
