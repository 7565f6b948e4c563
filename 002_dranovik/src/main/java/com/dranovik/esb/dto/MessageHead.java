/*
 * Plain mutable holder for the five header strings of a message. Unlike most DTOs here it does not
 * implement Serializable, and its setters accept any value, null included, without validation.
 */
package com.dranovik.esb.dto;

public class MessageHead {

    /**
     * 发送部门
     */
    private String sndr;

    /**
     * 交易代码
     */
    private String type;

    /**
     * 具体业务
     */
    private String styp;

    /**
     * 接收部门
     */
    private String rcvr;

    /**
     * 消息ID
     */
    private String mgid;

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

    public String getMgid() {
        return mgid;
    }

    public void setMgid(String mgid) {
        this.mgid = mgid;
    }
}
