/*
 * Groups a topic with a producer and a list of consumers as a mutable bean; each field starts null
 * and is replaced whole by its setter.
 */
package com.jalderix.mq.rocketmq.model;

import java.io.Serializable;
import java.util.List;

/**
 * 一个topic及其生产者、消费者
 */
public class ResultDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Topic topic;

	private Producer producer;

	/**
	 * The setter stores the list reference it is given, so later changes to that list show through
	 * getConsumers.
	 */
	private List<Consumer> consumers;

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public Producer getProducer() {
		return producer;
	}

	public void setProducer(Producer producer) {
		this.producer = producer;
	}

	public List<Consumer> getConsumers() {
		return consumers;
	}

	public void setConsumers(List<Consumer> consumers) {
		this.consumers = consumers;
	}
}
