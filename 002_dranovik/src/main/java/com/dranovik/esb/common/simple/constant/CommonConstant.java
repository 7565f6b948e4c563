/*
 * Shared constants for the ESB: Y/N flags, result statuses, app and check types, separators, the
 * default queue length and queue expiration times. The expiration times are milliseconds kept as
 * strings: 86400000 is 1 day and 259200000 is 3 days.
 */
package com.dranovik.esb.common.simple.constant;

/**
 * @description 常规常量
 */
public class CommonConstant {

    public static final String CONSTANT_Y = "Y";
    public static final String CONSTANT_N = "N";
    public static final String CONSTANT_SUCCESS = "SUCCESS";
    public static final String CONSTANT_FAIL = "FAIL";
    public static final String CONSTANT_WARN = "WARN";
    public static final String CONSTANT_UI = "UI";
    public static final String CONSTANT_4 = "4";
    public static final String CHECK_TYPE_A = "A";
    public static final String APP_TYPE_SDK = "SDK";
    public static final String APP_TYPE_ROUTE = "ROUTE";
    /**
     * Comma-separated list of all four warn modes; CONSTANT_UI is one of the entries.
     */
    public static final String WARN_MODE_ALL = "MAIL,MESSAGE,UI,VOICE";

    public static final String UNDERLINE = "_";
    /**
     * Hyphen separator, paired with UNDERLINE.
     */
    public static final String MIDDLE_EAST = "-";

    /**
     * 队列长度
     */
    public static final Integer DEFAULT_QUEUE_MAX_LENGTH = 50000;
    /**
     * 消息记录日志超时队列超时
     */
    public static final String DEFAULT_MESSAGE_LOG_EXPIRATION_1DAYS = "86400000";
    /**
     * 消息记录日志超时队列超时
     */
    public static final String DEFAULT_MESSAGE_LOG_EXPIRATION_3DAYS = "259200000";
    /**
     * 队列超时3天
     */
    public static final String DEFAULT_QUEUE_EXPIRATION_3DAYS = "259200000";

    public static final String FLIO_D = "D";

    public static final String FLIO_A = "A";



}
