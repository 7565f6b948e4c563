/*
 * Gives ONLINE and OFFLINE, each with a type string equal to its name and a Chinese label.
 */
package com.dranovik.esb.constants;

/**
 * @description 心跳及SDK运行状态
 */
public enum KeepAliveStatus {

    ONLINE("ONLINE", "在线"),
    OFFLINE("OFFLINE", "离线"),
    ;
    KeepAliveStatus(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }
    public String type;
    public String desc;
}
