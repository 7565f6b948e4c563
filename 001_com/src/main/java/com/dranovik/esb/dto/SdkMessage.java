/*
 * Carries one message body together with its sender, type, styp and receiver header values, plus a
 * sharding key and tag, as a serializable object. Constructors fill the header values, optionally
 * with the body, and the setters fill the rest.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

/**
 * @description: 消息报文信息
 *
 */
public class SdkMessage implements Serializable {

    /**
     * Fixed version id: changing it makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -2174086745669907260L;

    private String msg;
    private String sndr;
    private String type;
    private String styp;
    private String rcvr;
    /**
     * No constructor sets shardingKey or tag, so both stay null until their setters are called.
     */
    private String shardingKey;
    private String tag;

    public SdkMessage() { }

    /**
     * 创建对象时候，为对象赋予消息头信息
     * @param messageHead 消息头
     */
    public SdkMessage(MessageHead messageHead) {
        // Copies only the four header values, leaving msg, shardingKey and tag null; a null
        // messageHead throws NullPointerException here.
        this.sndr = messageHead.getSndr();
        this.type = messageHead.getType();
        this.styp = messageHead.getStyp();
        this.rcvr = messageHead.getRcvr();
    }

    public SdkMessage(String sndr, String type, String styp,String rcvr) {
        this.sndr = sndr;
        this.type = type;
        this.styp = styp;
        this.rcvr = rcvr;
    }

    /**
     * Same as the four-value constructor, but also sets the body.
     */
    public SdkMessage(String msg,String sndr, String type, String styp,String rcvr) {
        this.msg = msg;
        this.sndr = sndr;
        this.type = type;
        this.styp = styp;
        this.rcvr = rcvr;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSndr() {
        return sndr;
    }

    public void setSndr(String sndr) {
        this.sndr = sndr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStyp() {
        return styp;
    }

    public void setStyp(String styp) {
        this.styp = styp;
    }

    public String getRcvr() {
        return rcvr;
    }

    public void setRcvr(String rcvr) {
        this.rcvr = rcvr;
    }

    public String getShardingKey() {
        return shardingKey;
    }

    public void setShardingKey(String shardingKey) {
        this.shardingKey = shardingKey;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
