package com.dranovik.esb.service.impl;

import com.dranovik.esb.constants.OperateType;
import com.dranovik.esb.constants.ReturnCode;
import com.dranovik.esb.constants.SdkNetworkConstant;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.logging.LoggerProxy;
import com.dranovik.esb.service.EsbClientService;
import com.dranovik.esb.utils.HttpUtil;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.utils.SdkClientConfigUtil;
import com.dranovik.esb.utils.StringUtils;
import com.dranovik.esb.webapi.EndpointRequestWebApi;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeRequestWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

/**
 * 系统sdk客户端服务接口实现类
 */
public class DefaultEsbClientService implements EsbClientService {


    private final String LOGGER_INNER = "DefaultEsbClientService";

    /**
     * 初始化
     *
     * @param serviceType ESB服务类型
     * @return InitializeResponseWebApi
     */
    @Override
    public InitializeResponseWebApi init(String serviceType) {

        if (!SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.containsKey(serviceType)) {

            LoggerProxy.info("init() {} , initializing sdk client with service type {}", LOGGER_INNER, serviceType);

            if (SdkClientConfigUtil.getInstance.loadSdkClientConfiguration()) {

                //发送获取连接器配置信息接口请求
                String serviceName = "%%%% Sys mq connector Service %%%%";
                String serviceApi = "/v1/mqconnector/sysmqconnector";
                String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
                String password = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_PASSWORD");

                InitializeRequestWebApi requestWebApi = new InitializeRequestWebApi();
                requestWebApi.setEndpoint(endpoint);
                requestWebApi.setPassword(password);
                requestWebApi.setServiceType(serviceType);

                String requestWebApiJson = JsonUtil.objectToJson(requestWebApi);
                LoggerProxy.info("init () {} ,sdk client init request info, endpoint {} , service type {}", LOGGER_INNER, endpoint, serviceType);

                //发送请求调用RestAPI

                String responseValue;
                try {
                    responseValue = HttpUtil.doPost(serviceName, serviceApi, requestWebApiJson);
                    LoggerProxy.info("init () {} , serviceName {} , response info {}", LOGGER_INNER, serviceName, responseValue);
                } catch (IOException e) {
                    LoggerProxy.error(ReturnCode.CALL_REST_API_FAILED, "init () {}, failed to call Sys mq connector api, error {}", LOGGER_INNER, e.toString());
                    return null;
                }

                InitializeResponseWebApi responseWebApi = null;
                if (StringUtils.isNotEmpty(responseValue)) {
                    try {
                        responseWebApi = JsonUtil.jsonToObject(responseValue, new TypeReference<InitializeResponseWebApi>() {
                        });
                    } catch (IOException e) {
                        LoggerProxy.error(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED, "init () {}, failed to parse Sys mq connector api response data, error {}", LOGGER_INNER, e.toString());
                        return null;
                    }
                }

                if (responseWebApi != null && responseWebApi.getSdkResponseDto() != null
                        && SdkNetworkConstant.LOGIN_SUCCESS.getCode().equals(responseWebApi.getSdkResponseDto().getCode())) {
                    LoggerProxy.info("init () {} , init successfully, service type : {} ,response {}", LOGGER_INNER, serviceType, responseValue);
                    SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.put(serviceType, responseWebApi);

                } else {
                    LoggerProxy.error(ReturnCode.FETCH_MQ_CONNECTOR_INFO_FAILED, "init () {} , failed to Sys mq connector, service type : {} ,response {}", LOGGER_INNER, serviceType, responseValue);
                }
            }
        }

        return SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
    }

    /**
     * 登录
     *
     * @return 登录响应信息
     */
    @Override
    public EndpointResponseWebApi login(String serviceType, OperateType operateType) {

        LoggerProxy.info("login() {}", LOGGER_INNER);

        EndpointResponseWebApi loginResponseWebApi = null;

        String oType = operateType.type;
        String key = serviceType + "_" + oType;
        //发送查询连接点登录信息接口请求
        String serviceName = "%%%% Login Service %%%%";
        String serviceApi = "/v1/endpoint/login";
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        String password = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_PASSWORD");
        String clientVersion = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_VERSION");
        String clientIp = SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.get("ESB_SDK_CLIENT_IP");
        String clientMac = SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.get("ESB_SDK_CLIENT_MAC");

        EndpointRequestWebApi loginRequestWebApi = new EndpointRequestWebApi();
        loginRequestWebApi.setSdkClientIp(clientIp);
        loginRequestWebApi.setSdkClientMac(clientMac);
        loginRequestWebApi.setEndpoint(endpoint);
        loginRequestWebApi.setPassword(password);
        loginRequestWebApi.setServiceType(serviceType);
        loginRequestWebApi.setSdkClientVersion(clientVersion);
        loginRequestWebApi.setMethodType(operateType.type);

        //发送请求调用RestAPI
        String loginRequestWebApiJson = JsonUtil.objectToJson(loginRequestWebApi);

        LoggerProxy.info("login () {} ,sdk client login request info, endpoint {} , service type {} , method type {}", LOGGER_INNER, endpoint, serviceType, oType);

        try {
            String responseValue = HttpUtil.doPost(serviceName, serviceApi, loginRequestWebApiJson);
            LoggerProxy.info("login () {} , serviceName {} , response info {}", LOGGER_INNER, serviceName, responseValue);

            if (StringUtils.isNotEmpty(responseValue)) {
                loginResponseWebApi = JsonUtil.jsonToObject(responseValue, new TypeReference<EndpointResponseWebApi>() {
                });

                if (loginResponseWebApi != null && loginResponseWebApi.getSdkResponseDto() != null
                        && SdkNetworkConstant.LOGIN_SUCCESS.getCode().equals(loginResponseWebApi.getSdkResponseDto().getCode())) {
                    LoggerProxy.info("login () {} , login successfully, service type : {} ,response {}", LOGGER_INNER, serviceType, responseValue);
                    SdkClientBaseContainer.LOGIN_INFO_CONTAINER.put(key, loginResponseWebApi);

                    //存入路由规则容器
                    if (loginResponseWebApi.getReloadRoueRulesDto() != null) {
                        SdkClientBaseContainer.SDK_CLIENT_ROUTE_RULES_CONTAINER.put(endpoint, loginResponseWebApi.getReloadRoueRulesDto());
                    }

                } else {
                    LoggerProxy.error(ReturnCode.LOGIN_FAILED, "login () {} , failed to login, service type : {} ,response {}", LOGGER_INNER, serviceType, responseValue);
                }
            }
        } catch (IOException e) {
            LoggerProxy.error(ReturnCode.LOGIN_FAILED, "login () {}, failed to login, service type : {} , error {}", LOGGER_INNER, serviceType, e.toString());

            return null;
        }


        return loginResponseWebApi;
    }

    /**
     * 注销
     */
    @Override
    public String logout() {
        return null;
    }

}
