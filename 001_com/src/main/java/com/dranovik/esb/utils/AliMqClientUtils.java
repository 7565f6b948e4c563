/*
 * Prepares outgoing ESB messages for an ONS producer. It caches one started producer per endpoint
 * in a map the caller owns, looks up the destination topic for a message styp, and turns a raw
 * message into one or more SdkMessage objects with sharding keys. All lookups read static maps in
 * EsbClientChannelContainer, so those maps must be filled before any call. DFDL messages go to
 * SplitDfdlMessagegUtil, which calls back into getShardingKey. Other messages become a single
 * SdkMessage whose key is the STYP_BYSQL value or, for six types, the airline prefix of FFID.
 */
package com.dranovik.esb.utils;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.EsbClientChannelContainer;
import com.dranovik.esb.dto.AliTopicDto;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.dto.SdkMessage;
import com.dranovik.esb.logging.LogProducer;
import com.dranovik.esb.logging.LoggerProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class AliMqClientUtils {

  /**
   * 根据MQ连接信息和groupId构造MQ客户端配置
   */
  public static Properties getProperties(final MqInfoDto mqInfo, final String groupId) {
    final Properties properties = new Properties();
    properties.setProperty("AccessKey", mqInfo.getAccessKey());
    properties.setProperty("SecretKey", mqInfo.getSecretKey());
    properties.setProperty("NAMESRV_ADDR", mqInfo.getOnsAddr());
    properties.setProperty("GROUP_ID", groupId);
    return properties;
  }

  /**  
    * <p>Description: Getting Mq Producer...</p>
    */
  public static synchronized Producer getProducer(ConcurrentHashMap<String, Producer> producerMap, MqInfoDto mqInfo,
      String endpoint) {
    // 第一次请求,map中尚无mqProducer连接池时,创建mqproducer连接池并启动对应的producer,否则直接返回producer
    if (!producerMap.containsKey(endpoint) || !producerMap
        .get(endpoint).isStarted()) {
      // The method is synchronized on the class, so two threads asking for the same endpoint
      // cannot both create a producer.
      Producer producer = null;
      try {
        // Every producer made here uses the fixed GID_ESB_SDK group, whatever endpoint it is
        // cached under.
        Properties properties = AliMqClientUtils.
            getProperties(mqInfo, MqDeclare.GID_ESB_SDK.name);
        producer = ONSFactory.createProducer(properties);
        // The producer is started before it is put in the map, so the map never holds a newly
        // created producer that has not started.
        producer.start();
        // A stopped producer already stored under this endpoint is replaced and then shut down, so
        // only the new one stays in use.
        Producer old = producerMap.put(endpoint, producer);
        if (old != null) {
          old.shutdown();
        }
      } catch (Exception e) {
        // On failure the new producer is shut down and nothing is stored, so the return value is
        // whatever the map already held: null for a new endpoint, or the earlier stopped producer.
        if (producer != null) {
          producer.shutdown();
        }
        LoggerProxy.error(ReturnCode.CONNECT_MQ_ERROR, "Failed to create MQ producer!!!",e);
      }
    }
    return producerMap.get(endpoint);
  }

  /**
   * 根据要发送的消息styp返回要发送的destination topic
   */
  public static AliTopicDto getDestinationTopicByMsg(final String styp) {
    // An empty or null styp returns null without logging, and a styp with no registered topic also
    // returns null.
    if (StringUtils.isEmpty(styp)) {
      return null;
    }
    LoggerProxy.info("send message styp [{}] ", styp);
    AliTopicDto topicDto = EsbClientChannelContainer.PRODUCER_MSG_TOPIC.get(styp);
    if (topicDto != null) {
      LoggerProxy.info("send [{}] to topic [{}] ", styp, topicDto.toString());
    } else {
      LoggerProxy.info("send [{}] to topic [{}] ", styp, null);
    }
    return topicDto;
  }

  /**   
    * <p>Description: 将消息转换为带shardingKey的待发送消息, DFDL消息会被拆分</p>
    */ 
  public static List<SdkMessage> msgConvert(final String msg, final String msgSecTag) {
    List<SdkMessage> sdkMessages = new ArrayList<>();
    // DFDL is matched case-insensitively, and its split result holds one message per DFLT element.
    if ("DFDL".equalsIgnoreCase(msgSecTag)) {
      LogProducer.info("{} produce msgConvert message. {}","DFDL");
      sdkMessages = SplitDfdlMessagegUtil.splitDfdlMsg(msg);
    } else {
      //获取TopicKey,用于稀释消息
      String bySql = EsbClientChannelContainer.STYP_BYSQL.get(msgSecTag);
      // By default the sharding key is the STYP_BYSQL value itself, so all messages of that type
      // share one key.
      String shardingKey = bySql;
      //以下类型的消息使用<FFID>来做稀释的key
      if (bySql.equalsIgnoreCase("FLIGHT_DYN") || bySql.equalsIgnoreCase("RES_GTLS")
          || bySql.equalsIgnoreCase("RES_CHLS") || bySql.equalsIgnoreCase("RES_BLLS")
          || bySql.equalsIgnoreCase("RES_CKLS") || bySql.equalsIgnoreCase("RES_STLS")) {
        // For these six types the key comes from the airline part of FFID, which spreads one type
        // over several keys.
        shardingKey = getShardingKeyByFfid(msg);
      }
      SdkMessage sdkMessage = new SdkMessage();
      sdkMessage.setShardingKey(shardingKey);
      sdkMessage.setMsg(msg);
      sdkMessages.add(sdkMessage);
    }
    return sdkMessages;
  }

  private static String getShardingKeyByFfid(final String msg) {
    String airlines = "";
    String ffidStart = "<FFID>";
    String ffidEnd = "</FFID>";
    int indexS = msg.indexOf(ffidStart);
    int indexEnd = msg.indexOf(ffidEnd);
    // Takes the text between the first <FFID> and the first </FFID>, and keeps what precedes its
    // first hyphen; for example, <FFID>AB-1234</FFID> gives AB.
    String ffid = msg.substring(indexS + ffidStart.length(), indexEnd);
    if (!StringUtils.isEmpty(ffid)) {
      String[] array = ffid.split("-");
      airlines = array[0];
    }
    return getShardingKey(airlines);
  }

  /**
   *  每种消息的公共tag都是由：SNDR-TYPE-STYP组成
   */
  public static String getTag(final String sndr, final String type, final String styp,
      final String rcvr) {
    String tag;
    // A non-empty receiver gives a point-to-point tag that ignores the other fields, so rcvr ABC
    // gives ABC-P2P; otherwise SNDR A, TYPE B and STYP C give A-B-C.
    if (!StringUtils.isEmpty(rcvr)) {
      StringBuilder builder = new StringBuilder();
      tag = builder.append(rcvr).append("-").append("P2P").toString();
    } else {
      StringBuilder builder = new StringBuilder();
      tag = builder.append(sndr).append("-").append(type).append("-").append(styp).toString();
    }
    return tag;
  }

  public static String getBySql(final String sndr, final String type, final String styp,
      final String rcvr) {
    String bySql = "";
    if (StringUtils.isNotEmpty(rcvr)) {
      // Upper-cases the parts, unlike getTag: rcvr abc gives ABC_P2P; otherwise sndr abc with styp
      // mapped to X gives ABC_X.
      bySql = rcvr.toUpperCase() + "_P2P";
    } else {
      bySql = sndr.toUpperCase() + "_" + EsbClientChannelContainer.STYP_BYSQL.get(styp);
    }
    return bySql;
  }

  public static String getShardingKey(String airlines) {
    // An airline with no non-empty mapping falls back to the fixed key E, so every message still
    // gets a sharding key.
    String shardingKey = EsbClientChannelContainer.AIRLINES_SHARDINGKEY.get(airlines);
    if (StringUtils.isEmpty(shardingKey)) {
      return "E";
    }
    return shardingKey;
  }

}
