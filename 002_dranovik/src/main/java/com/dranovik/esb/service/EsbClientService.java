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
     * @param serviceType 服务类型
     * @param properties 初始化信息，初始化调用需要的参数
     * @return 初始化返回信息
     */
    InitializeResponseWebApi init(String serviceType, Properties properties);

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
     * @param serviceType 服务类型
     * @param operateType 操作类型，生产者或消费者
     * @return 登陆返回信息
     */
    EndpointResponseWebApi login(String serviceType, OperateType operateType);

    /**
     * 登出SDK
     *
     * @param properties 配置信息
     * @param serviceType 服务类型
     * @param methodType 退出类型(ALL/SEND/RECV)
     * @return
     */
    String logout(Properties properties, String serviceType, String methodType);
}
