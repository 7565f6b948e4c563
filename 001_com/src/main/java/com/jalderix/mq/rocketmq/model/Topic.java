/*
 * Serializable holder for a topic name and an isCreate flag; findAllTopics creates one for each
 * listed topic and always marks it created.
 */
package com.jalderix.mq.rocketmq.model;

import java.io.Serializable;

public class Topic implements Serializable {
	
	private static final long serialVersionUID = 4718566439100915875L;
	
	private String topic;
	
	private Boolean isCreate;
	
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public Boolean getCreate() {
		return isCreate;
	}
	public void setCreate(Boolean create) {
		isCreate = create;
	}
}
