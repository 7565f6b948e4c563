/*
 * Serializable holder for a producer's topic, service type and message tag. The setters store
 * values exactly as given, including null, with no checks.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

public class AliProducerInfoDto implements Serializable {

	/**
	 * A fixed serialVersionUID keeps already serialized instances readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = -5472849864268330301L;

	/**
	 * 消息主题
	 */
	private String topic;

	/**
	 * 发送消息服务类型
	 */
	private String serviceType;

	/**
	 * 消息标签, 标识类型, Type+stype
	 */
	private String msgPriTag;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getMsgPriTag() {
		return msgPriTag;
	}

	public void setMsgPriTag(String msgPriTag) {
		this.msgPriTag = msgPriTag;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

}
