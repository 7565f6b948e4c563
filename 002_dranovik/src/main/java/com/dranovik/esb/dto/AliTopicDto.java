/*
 * Wraps a single topic name as a Serializable bean; the topic stays null until it is set.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

/**
 * 消息的主题信息
 */
public class AliTopicDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
