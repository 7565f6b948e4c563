/*
 * Carries one element of a console API data list, pairing a topic with a producer ID and a
 * consumer ID; Result holds a list of these.
 */
package com.jalderix.mq.rocketmq.model;

import java.io.Serializable;

/**
 * 控制台API返回的data元素
 */
public class BodyData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No field is checked or defaulted, so each stays null until its setter runs.
	 */
	private String topic;

	private String producerId;

	private String consumerId;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getProducerId() {
		return producerId;
	}

	public void setProducerId(String producerId) {
		this.producerId = producerId;
	}

	public String getConsumerId() {
		return consumerId;
	}

	public void setConsumerId(String consumerId) {
		this.consumerId = consumerId;
	}
}
