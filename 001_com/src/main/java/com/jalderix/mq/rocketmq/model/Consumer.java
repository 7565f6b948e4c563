/*
 * Serializable holder that pairs a consumer id with an isCreate flag; findAllTopics builds one for
 * each matched consumer id and always sets the flag to TRUE.
 */
package com.jalderix.mq.rocketmq.model;

import java.io.Serializable;

public class Consumer implements Serializable {

	private static final long serialVersionUID = 4718566439100915875L;

	private String consumerId;

	private Boolean isCreate;

	public String getConsumerId() {
		return consumerId;
	}

	public void setConsumerId(String consumerId) {
		this.consumerId = consumerId;
	}

	public Boolean getCreate() {
		return isCreate;
	}

	public void setCreate(Boolean create) {
		isCreate = create;
	}
}
