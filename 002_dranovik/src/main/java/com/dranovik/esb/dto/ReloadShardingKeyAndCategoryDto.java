/*
 * Adds a receive tag, recvTag, to AliServiceTypeMsgDto and inherits its endpoint, service type and
 * four maps.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

public class ReloadShardingKeyAndCategoryDto extends AliServiceTypeMsgDto implements Serializable {

    /**
     * 序列化的版本
     */
    private static final long serialVersionUID = -5657783344241857020L;

    /**
     * 返回sharding key 的tag值
     */
    private String recvTag;

    public String getRecvTag() {
        return recvTag;
    }

    public void setRecvTag(String recvTag) {
        this.recvTag = recvTag;
    }
}
