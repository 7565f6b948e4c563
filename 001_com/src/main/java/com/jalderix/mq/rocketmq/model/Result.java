/*
 * Wraps a console API reply as a list of BodyData elements; the list is null until setData is
 * called.
 */
package com.jalderix.mq.rocketmq.model;

import java.io.Serializable;
import java.util.List;

/**
 * 控制台API的返回结果
 */
public class Result implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<BodyData> data;

	public List<BodyData> getData() {
		return data;
	}

	public void setData(List<BodyData> data) {
		this.data = data;
	}
}
