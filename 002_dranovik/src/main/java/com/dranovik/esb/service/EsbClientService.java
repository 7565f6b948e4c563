package com.dranovik.esb.service;

import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;

import java.util.Properties;

/**
 * ESB客户端接口
 */
public interface EsbClientService {

    /**
     * 初始化客户端工具
     * <br>
     *
     * @param token
     * @param properties 初始化信息，初始化调用需要的参数
     * @return 初始化返回信息
     */
    InitializeResponseWebApi init(String token, Properties properties);

    /**
     * 按classpath下的client.properties初始化客户端工具
     *
     * @param serviceType 服务类型
     * @return 初始化返回信息, 初始化失败时为null
     */
    InitializeResponseWebApi init(String serviceType);

    /**
     * 登录
     * <br>
     *
     * @param userName 用户名
     * @param role     角色，生产者或消费者
     * @return 登陆返回信息
     */
    EndpointResponseWebApi login(String userName, OperateType role);

    /**
     * 登出SDK
     *
     * @param param
     * @param appId
     * @param token
     * @return
     */
    String logout(Properties param, String appId, String token);
}
