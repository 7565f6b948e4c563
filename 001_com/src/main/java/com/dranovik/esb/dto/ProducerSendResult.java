package com.dranovik.esb.dto;

import java.io.Serializable;

public class ProducerSendResult implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 消息服务发送结果
	 */
	private boolean sendSuccess;
	
	private String sendState;
	
	/**
	 * 消息服务发送描述
	 */
	private String sendDesc;
	
	public boolean isSendSuccess() {
		return sendSuccess;
	}

	public void setSendSuccess(boolean sendSuccess) {
		this.sendSuccess = sendSuccess;
	}

	public String getSendDesc() {
		return sendDesc;
	}

	public void setSendDesc(String sendDesc) {
		this.sendDesc = sendDesc;
	}

	public String getSendState() {
		return sendState;
	}

	public void setSendState(String sendState) {
		this.sendState = sendState;
	}

}
