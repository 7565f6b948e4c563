/*
 * String codes for topic order types and search kinds, plus a shared Boolean TRUE that
 * AliwareMqUtils uses to mark every topic, producer and consumer it builds.
 */
package com.jalderix.mq.rocketmq.constant;

public class AliwareConstant {

    /**
     *  TOPIC类型 0：无序
     */
    public static final String DISORDER_MSG = "0";

    /**
     * 1：分区顺序
     */
    public static final String SHARD_ORDER_MSG = "1";
    /**
     * 2：全局顺序
     */
    public static final String GLOBAL_ORDER_MSG = "2";

    /**
     * 根据类型查询
     */
    public static final String SEARCH_TOPIC_TPYE = "1";
    public static final String SEARCH_PRODUCERID_TPYE = "2";
    public static final String SEARCH_CONSUMERID_TPYE = "3";

    public static final Boolean TRUE = true;
}
