package com.dranovik.esb.dto;

import java.io.Serializable;

public class ConsumerBootResult implements Serializable {

	private static final long serialVersionUID = -3258964614782114181L;
	
	/**
	 * 服务启动结果
	 */
	private boolean bootSuccess;
	
	/**
	 * 服务启动状态
	 */
	private String bootState;
	
	/**
	 * 服务启动描述
	 */
	private String bootStateDesc;

	public boolean isBootSuccess() {
		return bootSuccess;
	}

	public void setBootSuccess(boolean bootSuccess) {
		this.bootSuccess = bootSuccess;
	}

	public String getBootState() {
		return bootState;
	}

	public void setBootState(String bootState) {
		this.bootState = bootState;
	}

	public String getBootStateDesc() {
		return bootStateDesc;
	}

	public void setBootStateDesc(String bootStateDesc) {
		this.bootStateDesc = bootStateDesc;
	}

}
