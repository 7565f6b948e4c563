/*
 * Enumerates the results the SDK reports, each a three-digit code string with a Chinese
 * description read through getCode and getDesc. Codes fall into bands by leading digit: 2xx
 * success, 5xx login, REST, configuration and parsing failures, 6xx message validation and routing
 * rejections, 7xx send and consume failures, 8xx MQ connection problems, and 9xx
 * background-service start failures and interrupted sleeps.
 */
package com.dranovik.esb.common.simple.constant.enums;

/**
 * @description SDK返回码, 与ESB服务端响应码共用一套编码
 */
public enum ReturnCode {

    /**
     * Codes are strings, so compare them with equals against getCode rather than by ordinal, which
     * shifts if constants are inserted.
     */
    LOGIN_SUCCESS("200", "登录成功"),
    ACCESS_SUCCESS("201", "访问成功"),
    PRODUCER_SUCCESS("202", "消息发送成功"),
    CONSUMER_BOOT_SUCCESS("203", "消费者启动成功"),

    LOGIN_FAILED("500", "登录失败"),
    REPEAT_LOGIN("501", "重复登录"),
    USERNAME_OR_PASSWORD_ERROR("502", "用户名或密码错误"),
    CALL_REST_API_FAILED("503", "调用REST接口失败"),
    NOT_FOUND_DATA("504", "未找到数据"),
    FETCH_MQ_INFO_FAILED("505", "获取MQ信息失败"),
    LOGOUT_FAIL("506", "退出失败"),
    LOAD_SDK_CONFIG_PROPERTIES_FAILED("507", "加载SDK配置文件失败"),
    LOAD_CONSUMER_CONFIG_FAILED("508", "加载客户端配置失败"),
    PARSE_JSON_DATA_TO_OBJECT_FAILED("509", "解析JSON数据失败"),
    METHOD_PARAMS_ERROR("510", "方法参数错误"),
    CLOSE_FAIL("511", "关闭失败"),
    /**
     * 599 is the catch-all for failures that have no more specific code.
     */
    DEFAULT_ERROR("599", "未知错误"),

    XML_ISEMPTY("600", "消息为空"),
    XML_ILLEGAL("601", "消息不是合法的XML"),
    XML_ILLEGAL_SNDR("602", "消息发送方与凭证不一致"),
    MESSAGE_HEAD_NO_INTEGRITY("603", "消息头不完整"),
    MESSAGE_CONTENT_SIZE_ERROR("604", "消息大小不合规"),
    NO_MSG_ROUTE_RULES("605", "无消息路由规则"),
    PRODUCER_NO_AUTH("606", "无发送权限"),
    PRODUCER_NO_AUTH_FORBIDDEN("607", "路由已禁用"),
    STYP_MESSAGE_CONFIG_ERROR("608", "STYP消息配置错误"),
    SEND_REQE_INTERVAL_SHORT("609", "请求消息发送间隔过短"),
    PRODUCER_PARAMS_EMPTY("610", "发送参数为空"),

    PRODUCER_FAILED("700", "消息发送失败"),
    PRODUCER_FAILED_TIMEOUT("701", "消息发送超时"),
    CONSUMER_BOOT_FAILED("702", "消费者启动失败"),
    CONSUMER_LISTENER_EXISTED("703", "消费者监听已存在"),
    CONSUME_MESSAGE_FAILED("704", "消费消息失败"),
    CONSUME_MESSAGE_THROW_EXCEPTION("705", "消费消息抛出异常"),
    RESET_ALIMQ_OFFSET_FAIL("706", "重置消费位点失败"),

    CONNECT_MQ_ERROR("800", "连接MQ失败"),
    MQ_CONNECTION_ANOMALY_CLOSED("801", "MQ连接异常关闭"),
    MQ_CONNECTION_CREATE_TIME_CONSUMING_ANOMALY("802", "MQ连接创建耗时异常"),

    ERROR_LOG_SERVICE_BOOT_FAILED("900", "错误日志服务启动失败"),
    MESSAGE_LOG_SERVICE_BOOT_FAILED("901", "消息日志服务启动失败"),
    KEEP_ALIVE_SERVICE_BOOT_FAILED("902", "心跳服务启动失败"),
    RELOAD_ROUTE_RULES_SERVICE_BOOT_FAILED("903", "路由规则重载服务启动失败"),
    MAX_MESSAGE_SIZE_SERVICE_BOOT_FAILED("904", "消息大小通知服务启动失败"),
    SYN_SHARDING_KEY_BYSQL_SERVICE_BOOT_FAILED("905", "分片键同步服务启动失败"),
    THREAD_SLEEP_ILLEGAL_INTERRUPT("906", "线程休眠被非法中断"),
    ;

    /**
     * code and desc are final and set once in the constructor, so a constant's values cannot
     * change at runtime.
     */
    private final String code;
    private final String desc;

    ReturnCode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
