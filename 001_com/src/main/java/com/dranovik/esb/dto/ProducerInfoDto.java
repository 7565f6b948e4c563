package com.dranovik.esb.dto;

import java.io.Serializable;

public class ProducerInfoDto implements Serializable {

	private static final long serialVersionUID = -547284986422232301L;
	
	private String serviceType;
	
	private String msgPriTag;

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
