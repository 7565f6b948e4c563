package com.dranovik.esb.container;

import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.order.OrderConsumer;
import com.aliyun.openservices.ons.api.order.OrderProducer;
import com.dranovik.esb.dto.AliProducerInfoDto;
import com.dranovik.esb.dto.AliTopicDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Esb Sdk 通道及相关映射信息的缓存容器
 */
public class EsbClientChannelContainer {

	/**
	 * Esb Sdk 消费者通道缓存容器
	 */
	public static ConcurrentHashMap<String, OrderConsumer> MESSAGE_CONSUMER_ALIMQ_CHANNEL = new ConcurrentHashMap<>();
	
	/**
	 * Esb Sdk 生产者通道缓存容器
	 */
	public static ConcurrentHashMap<String, OrderProducer> MESSAGE_PRODUCER_ALIMQ_CHANNEL = new ConcurrentHashMap<>();

	/**
	 * Esb Sdk 生产者通道缓存容器(for esb-sdk)
	 */
	public static ConcurrentHashMap<String, Producer> ESB_SDK_PRODUCER_ALIMQ_CHANNEL = new ConcurrentHashMap<>();
	
	/**
	 * Esb Sdk 航司->业务类型关系map对象
	 */
	public static ConcurrentHashMap<String, String> STYP_BYSQL = new ConcurrentHashMap<>();

	/**
	 * Esb Sdk 航司->ShardingKey缓存容器
	 */
	public static Map<String, String> AIRLINES_SHARDINGKEY = new ConcurrentHashMap<>();
	/**
	 * Esb Sdk producer 的类型->msgPriTag 及 mqProducer 的对应关系容器
	 */
	public static Map<String, AliProducerInfoDto> TYPE_MQ_PRODUCER_INFO_MAPPING = new ConcurrentHashMap<>();

	/**
	 * 生产者的topic,groupId信息容器
	 */
	public static Map<String, AliTopicDto>  PRODUCER_MSG_TOPIC = new ConcurrentHashMap<>();

	/**
	 * 消费者的topic,groupId信息容器
	 */
	public static Map<String, Map<String, String>> SUBSCRIBE_MSG_TOPIC = new ConcurrentHashMap<>();

}
