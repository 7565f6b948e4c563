/*
 * Describes one service type at one endpoint, with four string-keyed HashMaps for topic
 * definitions, producer mappings, duplicate-check categories and sharding keys. Each map starts
 * empty, so its getter never returns null unless a setter was given null. The map fields have no
 * access modifier, so classes in this package, including the subclass
 * ReloadShardingKeyAndCategoryDto, can reach them directly.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AliServiceTypeMsgDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 *  Ali服务器的 端口信息
	 */
	private String endPoint;

	/**
	 * 服务的编码
	 */
	private String serviceType;

	/**
	 * 消息的定义信息，主要涉及 topic 和 mqp
	 */
	Map<String, AliTopicDto> msgTopicMap = new HashMap<>();

	/**
	 * 生产者发送的消息信息
	 */
	Map<String, AliProducerInfoDto> typeProducerMappingMap = new HashMap<>();

	/**
	 * 是否需要防重的定制
	 */
	Map<String, String> stypCategoryMap =  new HashMap<>();

	/**
	 * 具体的防重key
	 */
	Map<String, String> shardingKeyMap = new HashMap<>();

	public AliServiceTypeMsgDto() {
	}

	/**
	 * Only endPoint and serviceType are set here, and all four maps keep their empty defaults.
	 */
	public AliServiceTypeMsgDto(String endPoint, String serviceType) {
		this.endPoint = endPoint;
		this.serviceType = serviceType;
	}

	/**
	 * Returns the map itself, so changes a caller makes are changes to this DTO. A HashMap is not
	 * safe for concurrent writers.
	 */
	public Map<String, AliProducerInfoDto> getTypeProducerMappingMap() {
		return typeProducerMappingMap;
	}

	/**
	 * The setter keeps the given reference, so later changes by the caller show through here.
	 */
	public void setTypeProducerMappingMap(Map<String, AliProducerInfoDto> typeProducerMappingMap) {
		this.typeProducerMappingMap = typeProducerMappingMap;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public Map<String, AliTopicDto> getMsgTopicMap() {
		return msgTopicMap;
	}

	public void setMsgTopicMap(Map<String, AliTopicDto> msgTopicMap) {
		this.msgTopicMap = msgTopicMap;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public Map<String, String> getStypCategoryMap() {
		return stypCategoryMap;
	}

	public void setStypCategoryMap(Map<String, String> stypCategoryMap) {
		this.stypCategoryMap = stypCategoryMap;
	}

	public Map<String, String> getShardingKeyMap() {
		return shardingKeyMap;
	}

	public void setShardingKeyMap(Map<String, String> shardingKeyMap) {
		this.shardingKeyMap = shardingKeyMap;
	}
}
