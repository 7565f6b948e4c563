/*
 * Serializable holder that pairs a producer id with an isCreate flag; findAllTopics attaches one
 * to a topic's result only when a non-empty producer id matched that topic.
 */
package com.jalderix.mq.rocketmq.model;

import java.io.Serializable;

public class Producer implements Serializable {
	
	private static final long serialVersionUID = 3165725808776673665L;
	
	private String producerId;
	
	private Boolean isCreate;
	
	public String getProducerId() {
		return producerId;
	}
	public void setProducerId(String producerId) {
		this.producerId = producerId;
	}
	public Boolean getCreate() {
		return isCreate;
	}
	public void setCreate(Boolean create) {
		isCreate = create;
	}

}
