/*
 * Holds the access key, secret key and API address for calls to the console API, as a mutable bean
 * whose getters return exactly what was stored.
 */
package com.jalderix.mq.rocketmq.model;

import java.io.Serializable;

/**
 * 阿里云MQ控制台API的访问配置
 */
public class MqConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accessKey;

	private String secretKey;

	/**
	 * 控制台API地址
	 */
	private String url;

	private String platform;

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPlatform() {
		return platform;
	}
}
