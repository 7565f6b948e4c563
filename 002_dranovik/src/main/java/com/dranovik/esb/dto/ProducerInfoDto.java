/*
 * Serializable holder for a message's service type, tag and request marker. All three are strings,
 * stored as given with no checks.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

public class ProducerInfoDto implements Serializable {

	private static final long serialVersionUID = -547284986422232301L;

	/**
	 * 消息的服务类型
	 */
	private String serviceType;

	/**
	 * 消息标签
	 */
	private String msgPriTag;

	/**
	 * 是否请求
	 */
	private String isRequest;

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

	public String getIsRequest() {
		return isRequest;
	}

	public void setIsRequest(String isRequest) {
		this.isRequest = isRequest;
	}
}
