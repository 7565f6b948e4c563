/*
 * Each constant's public name field is the request parameter key that AliwareMqUtils puts into
 * signed requests, with resetTimestamp sending the key resetTime; desc is only a human-readable
 * note.
 */
package com.jalderix.mq.rocketmq.model;

public enum MqEnum {

	/**
	 * 主题
	 */
	topic("topic", "主题"),

	producerId("producerId", "producerId"),

	consumerId("consumerId", "消费组"),

	instanceId("instanceId", "方舟 instanceId 属性 ,应用实例"),

	groupId("groupId", "groupId cid pid"),

	orderType("orderType", "Topic类型 0 1 2"),

	currentPage("currentPage", "当前页"),

	pageSize("pageSize", "每页大小"),

	resetTimestamp("resetTime", "重置时间戳"),

	type("type", "设置0代表清除所有消息,设置1代表清理到 指定时间");

	public String name;

	public String desc;

	MqEnum() {

	}

	MqEnum(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

}
