package com.dranovik.esb.container;

import com.dranovik.esb.dto.ReloadRoueRulesDto;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SdkClientBaseContainer {

    /**
     * <b>存储 initialize 请求结果的容器</b>
     */
    public static ConcurrentMap<String, InitializeResponseWebApi> INITIALIZE_INFO_CONTAINER = new ConcurrentHashMap<>();

    /**
     * <b>存储 login 请求结果的容器</b>
     */
    public static ConcurrentMap<String, EndpointResponseWebApi> LOGIN_INFO_CONTAINER = new ConcurrentHashMap<>();

    /**
     * <b>存储 sdk client 配置参数的容器</b>
     */
    public static ConcurrentMap<String, String> SDK_CLIENT_PROPERTIES = new ConcurrentHashMap<>();

    /**
     * <b>存储 sdk client 系统处理结果信息的容器</b>
     */
    public static ConcurrentMap<String, String> SDK_CLIENT_SYSTEM_CONTAINER = new ConcurrentHashMap<>();

    /**
     * <b>存储路由规则的容器</b>
     */
    public static ConcurrentMap<String, ReloadRoueRulesDto> SDK_CLIENT_ROUTE_RULES_CONTAINER = new ConcurrentHashMap<>();


}
