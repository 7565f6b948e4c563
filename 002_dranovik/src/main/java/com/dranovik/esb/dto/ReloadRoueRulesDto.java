/*
 * Routing snapshot for one endpoint: its queue name, and two maps from keys to lists of target
 * endpoints and to queue attributes.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReloadRoueRulesDto implements Serializable {

    private static final long serialVersionUID = 1863344026028032866L;

    /**
     * EndPoint信息
     */
    private String endpoint;

    /**
     * 当前Endpoint信息对应的队列名称
     */
    private String queueName;

    /**
     * 路由规则信息, value为这条路由下对应的一组路由Endpoint信息
     */
    private Map<String, List<String>> routeRules = new ConcurrentHashMap<>();

    /**
     * 队列属性信息
     */
    private Map<String, MqQueueAttrDto> mqQueueAttrs = new ConcurrentHashMap<>();

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Map<String, List<String>> getRouteRules() {
        return routeRules;
    }

    public void setRouteRules(Map<String, List<String>> routeRules) {
        this.routeRules = routeRules;
    }

    public Map<String, MqQueueAttrDto> getMqQueueAttrs() {
        return mqQueueAttrs;
    }

    public void setMqQueueAttrs(Map<String, MqQueueAttrDto> mqQueueAttrs) {
        this.mqQueueAttrs = mqQueueAttrs;
    }
}
