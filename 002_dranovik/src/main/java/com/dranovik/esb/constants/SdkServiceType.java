/*
 * Lists six background services, each with a code equal to its constant name and a Chinese label;
 * route-rule reloading splits into a requesting _S entry and a listening _R entry.
 */
package com.dranovik.esb.constants;

/**
 * @description SDK后台服务, code为其MQ通道的缓存key(不含SEND/RECV, 不声明业务队列)
 */
public enum SdkServiceType {

    ERROR_LOG("ERROR_LOG", "错误日志服务"),
    MESSAGE_LOG("MESSAGE_LOG", "消息日志服务"),
    KEEPALIVE("KEEPALIVE", "心跳服务"),
    ROUTE_RULES_RELOAD_S("ROUTE_RULES_RELOAD_S", "路由规则重载请求服务"),
    ROUTE_RULES_RELOAD_R("ROUTE_RULES_RELOAD_R", "路由规则重载监听服务"),
    SDK_NOTICE("SDK_NOTICE", "SDK通知监听服务"),
    ;
    SdkServiceType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
    public String code;
    public String desc;
}
