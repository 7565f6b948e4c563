/*
 * Implements the client side of an SDK handshake with a remote REST service: init registers a
 * service type once, login opens a session for a service type and operation, and logout closes
 * sessions. Every method reads endpoint and password from
 * SdkClientBaseContainer.SDK_CLIENT_PROPERTIES. init and logout fill that container by loading the
 * supplied Properties through SdkClientConfigUtil, but login loads nothing, so it relies on an
 * earlier load. Each request is serialized to JSON and posted with HttpUtil.doPost, and an
 * IOException gets one retry after a short sleep. Successful init and login replies are kept in
 * shared static maps of SdkClientBaseContainer, while call and parse failures come back as
 * response objects or JSON text carrying a ReturnCode code and description.
 */
package com.dranovik.esb.service.impl;

import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.dto.SdkResponseDto;
import com.dranovik.esb.logging.LogProducer;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The default implementation of ESB client interface.
 *
 */
public class DefaultEsbClientService implements EsbClientService {

    /**
     * Tag passed as the first log argument so that each message names this class.
     */
    private final String LOGGER_INNER = "DefaultEsbClientService";

    /**
     * Returns the cached entry for serviceType when one exists, without sending any request;
     * otherwise loads the configuration, calls the initialize API and caches a successful reply.
     */
    @Override
    public InitializeResponseWebApi init(String serviceType,Properties properties) {

        // Only a reply whose code equals LOGIN_SUCCESS is put into the cache, so a failed attempt
        // leaves this slot empty and the next call with the same type tries again.
        if(!SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.containsKey(serviceType)){
            //初始化客户端
            InitializeResponseWebApi responseWebApi = new InitializeResponseWebApi();
            LoggerProxy.info("init() {} , initializing sdk client with service type {}",LOGGER_INNER,serviceType);
            //加载配置文件
            boolean success = SdkClientConfigUtil.getInstance.loadSdkClientConfiguration(properties);
            // When the properties fail to load, no request is sent and control falls through to
            // the cache lookup at the end of the method.
            if(success){
                String serviceName = "%%%% Sys mq connector Service %%%%";
                //接口地址
                String serviceApi = "/v1/mqconnector/sysmqconnector";
                //响应数据
                String responseValue;
                //获取配置文件信息
                String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
                // Endpoint and password are read from the container that the configuration load
                // above has just filled, so these steps must stay in this order.
                String password = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_PASSWORD");

                // The init request carries only endpoint, password and service type, while login
                // also sends client address, version and method type.
                InitializeRequestWebApi requestWebApi = new InitializeRequestWebApi();
                requestWebApi.setEndpoint(endpoint);
                requestWebApi.setPassword(password);
                requestWebApi.setServiceType(serviceType);
                //请求参数序列化
                String requestWebApiJson = JsonUtil.objectToJson(requestWebApi);
                LoggerProxy.info("init () {} ,sdk client init request endpoint {} ,service type {}",LOGGER_INNER, endpoint, serviceType);
                //调用API
                try {
                    // An IOException from this first attempt leads to a single retry; any other
                    // exception from this call is not caught here.
                    responseValue = HttpUtil.doPost(serviceName , serviceApi, requestWebApiJson);
                    LoggerProxy.info("init () {} , serviceName {} , response info {}",LOGGER_INNER,serviceName , responseValue);
                } catch (IOException e) {
                    String error = "Failed to call Sys mq connector api.";
                    //等待2.5秒钟后重新执行
                    try{
                        // Sleeps 2500 ms before the one retry; because this block catches
                        // Exception, an interrupted sleep and a second failure both end in the
                        // CALL_REST_API_FAILED reply below.
                        Thread.sleep(2500);
                        LoggerProxy.warn(ReturnCode.CALL_REST_API_FAILED , "re-call {} {} ",serviceName , serviceApi);
                        responseValue = HttpUtil.doPost(serviceName , serviceApi, requestWebApiJson);
                    }catch (Exception ex){
                        // The failure reply holds only the error DTO and is not cached.
                        LoggerProxy.error(ReturnCode.CALL_REST_API_FAILED , error, ex);
                        SdkResponseDto sdkResponseDto = new SdkResponseDto();
                        sdkResponseDto.setCode(ReturnCode.CALL_REST_API_FAILED.getCode());
                        sdkResponseDto.setDesc(ReturnCode.CALL_REST_API_FAILED.getDesc() + "ERR:" + error);
                        responseWebApi.setSdkResponseDto(sdkResponseDto);
                        return responseWebApi;
                    }
                }
                //判断响应数据是否为空
                if(StringUtils.isNotEmpty(responseValue)){
                    //解析响应数据
                    try {
                        // Replaces the object built at the start; when responseValue is empty this
                        // step is skipped and that object reaches the check below unchanged.
                        responseWebApi = JsonUtil.jsonToObject(responseValue, new TypeReference<InitializeResponseWebApi>() {});
                    } catch (IOException e) {
                        String error = "Failed to parse Sys mq connector api response data.";
                        LoggerProxy.errorLocal(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED , error,e);
                        SdkResponseDto sdkResponseDto = new SdkResponseDto();
                        sdkResponseDto.setCode(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED.getCode());
                        sdkResponseDto.setDesc(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED.getDesc() + "ERR:" + error);
                        responseWebApi.setSdkResponseDto(sdkResponseDto);
                        return responseWebApi;
                    }
                }

                // A missing object, a missing DTO or any code other than LOGIN_SUCCESS counts as
                // failure. A DTO sent by the server is returned with its own code, and
                // NOT_FOUND_DATA is filled in only when the DTO is absent.
                if(responseWebApi == null
                        || responseWebApi.getSdkResponseDto() == null
                        || !ReturnCode.LOGIN_SUCCESS.getCode().equals(responseWebApi.getSdkResponseDto().getCode())){
                    // Guards against jsonToObject yielding null, so that the DTO below can be set
                    // on a real object.
                    if(responseWebApi == null){
                        responseWebApi = new InitializeResponseWebApi();
                    }
                    //未能成功访问到mq connector数据。
                    LoggerProxy.errorLocal(ReturnCode.NOT_FOUND_DATA,"mq connector data is blank.serviceType : {}" , serviceType);
                    if(responseWebApi.getSdkResponseDto() == null){
                        SdkResponseDto sdkResponseDto = new SdkResponseDto();
                        sdkResponseDto.setCode(ReturnCode.NOT_FOUND_DATA.getCode());
                        sdkResponseDto.setDesc(ReturnCode.NOT_FOUND_DATA.getDesc() + "ERR:" + "mq connector data is blank.serviceType");
                        responseWebApi.setSdkResponseDto(sdkResponseDto);
                    }
                    return responseWebApi;
                }
                LoggerProxy.info("init () {} , init successfully, service type : {} ,response {}",LOGGER_INNER, serviceType,responseValue);
                //初始化信息存储
                SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.put(serviceType, responseWebApi);

            }
        }
        // The success path, the already-cached path and the failed configuration load all return
        // the cache entry read here, not a local variable.
        return SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
    }

    @Override
    public InitializeResponseWebApi init(String serviceType) {
        // The overload's return value is ignored, so a failure reply built there is not passed on
        // and the caller gets only what the cache holds for serviceType.
        init(serviceType, null);
        return SdkClientBaseContainer.INITIALIZE_INFO_CONTAINER.get(serviceType);
    }

    /**
     * 客户端登录
     */
    @Override
    public EndpointResponseWebApi login(String serviceType,OperateType operateType) {

        // Sends a login request on every call, with no cache check and no configuration load, and
        // returns the parsed server reply, or a reply built locally when the call fails or the
        // body is blank.
        LoggerProxy.info("login() {}", LOGGER_INNER);
        //响应数据
        EndpointResponseWebApi loginResponseWebApi = new EndpointResponseWebApi();
        // Cache key for LOGIN_INFO_CONTAINER combining both arguments: with serviceType "pay" and
        // an operate type of "send" it becomes "pay_send", so one service type can hold a separate
        // session for each operation.
        String key = serviceType+"_"+operateType.type;

        String responseValue;
        String serviceName = "%%%% Login Service %%%%";
        //接口地址
        String serviceApi = "/v1/endpoint/login";

        //获取配置文件信息
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        String password = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_PASSWORD");
        String clientVersion = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_VERSION");
        // Client IP and MAC are read from SDK_CLIENT_SYSTEM_CONTAINER, not from the loaded
        // properties.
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

        //请求参数序列化
        String loginRequestWebApiJson = JsonUtil.objectToJson(loginRequestWebApi);
        LoggerProxy.info("login () {} ,sdk client login request endpoint {} ,service type {}",LOGGER_INNER, endpoint, serviceType);
        //登录
        try {
            // Same single-retry pattern as init: one more attempt after 2500 ms, and a failed
            // retry or interrupted sleep returns CALL_REST_API_FAILED without touching any
            // container.
            responseValue = HttpUtil.doPost(serviceName , serviceApi, loginRequestWebApiJson);
            LoggerProxy.info("login () {} , serviceName {} , response info {}",LOGGER_INNER,serviceName , responseValue);
        } catch (IOException e) {
            //等待2.5秒钟后重新登录
            try{
                Thread.sleep(2500);
                LoggerProxy.warn(ReturnCode.CALL_REST_API_FAILED , "re-call {} {} ",serviceName , serviceApi);
                responseValue = HttpUtil.doPost(serviceName , serviceApi, loginRequestWebApiJson);
            }catch (Exception ioException){
                LoggerProxy.error(ReturnCode.CALL_REST_API_FAILED , "Failed to login,endpoint {} ,service type {} " , endpoint, serviceType, ioException);
                SdkResponseDto sdkResponseDto = new SdkResponseDto();
                sdkResponseDto.setDesc(ReturnCode.CALL_REST_API_FAILED.getDesc());
                sdkResponseDto.setCode(ReturnCode.CALL_REST_API_FAILED.getCode());
                loginResponseWebApi.setSdkResponseDto(sdkResponseDto);
                return loginResponseWebApi;
            }
        }

        //判断响应数据是否为空
        if(StringUtils.isNotEmpty(responseValue)){
            //解析响应数据
            try {
                loginResponseWebApi = JsonUtil.jsonToObject(responseValue, new TypeReference<EndpointResponseWebApi>() {});
            } catch (IOException ex) {
                // A parse failure is only logged; loginResponseWebApi then remains the object
                // created at the start, and the null check below decides what is returned.
                LoggerProxy.error(ReturnCode.PARSE_JSON_DATA_TO_OBJECT_FAILED , "parse loginResponseWebApi fail",ex);
            }
            //判断对象是否为空
            if(loginResponseWebApi == null || loginResponseWebApi.getSdkResponseDto() == null){
                // The returned value may be null when jsonToObject produced null, or may lack a
                // DTO, so callers have to handle both cases.
                LoggerProxy.error(ReturnCode.LOGIN_FAILED , "login () {} , failed to login, service type : {} ,response {}",LOGGER_INNER, serviceType,responseValue);
                return loginResponseWebApi;
            }
        }else{
            //登录接口返回结果为空。
            String error = "login api data is blank.";
            // A blank body gets LOGIN_FAILED, with the reason appended to the description after an
            // underscore.
            LoggerProxy.error(ReturnCode.LOGIN_FAILED ,error);
            SdkResponseDto sdkResponseDto = new SdkResponseDto();
            sdkResponseDto.setDesc(ReturnCode.LOGIN_FAILED.getDesc() + "_" + error);
            sdkResponseDto.setCode(ReturnCode.LOGIN_FAILED.getCode());
            loginResponseWebApi.setSdkResponseDto(sdkResponseDto);
            return loginResponseWebApi;
        }
        //检查是否登录成功
        if(ReturnCode.LOGIN_SUCCESS.getCode().equals(loginResponseWebApi.getSdkResponseDto().getCode())){
            // On success the reply is stored under the session key, and any route rules go into
            // SDK_CLIENT_ROUTE_RULES_CONTAINER keyed by endpoint rather than by that key.
            LoggerProxy.info("login () {} , login successfully, service type : {} ,response {}",LOGGER_INNER, serviceType,responseValue);
            //登录成功设置登录容器，存储了session,mq信息等
            SdkClientBaseContainer.LOGIN_INFO_CONTAINER.put(key, loginResponseWebApi);
            //放入路由规则信息
            if(loginResponseWebApi.getReloadRoueRulesDto() != null){
                SdkClientBaseContainer.SDK_CLIENT_ROUTE_RULES_CONTAINER.put(endpoint,loginResponseWebApi.getReloadRoueRulesDto());
            }
            return loginResponseWebApi;
        }
        //"501" 表示重复登录
        if(ReturnCode.REPEAT_LOGIN.getCode().equalsIgnoreCase(loginResponseWebApi.getSdkResponseDto().getCode())){
            // REPEAT_LOGIN is compared ignoring case, and every other non-success code is logged
            // as a credential error; the server's DTO is returned unchanged in both cases.
            LoggerProxy.error(ReturnCode.REPEAT_LOGIN ,"login () {} , failed to login,repeat login. service type : {} ,response {}",LOGGER_INNER, serviceType,responseValue);
        }else{
            LoggerProxy.error(ReturnCode.USERNAME_OR_PASSWORD_ERROR ,"login () {} , failed to login, username or password is error! service type : {} ,response {}",LOGGER_INNER, serviceType,responseValue);
        }
        return loginResponseWebApi;
    }

    /**
     * Unlike init and login, returns the server's raw JSON text instead of a parsed object, and on
     * failure builds JSON of the same shape by hand.
     */
    @Override
    public String logout(Properties properties,String serviceType,String methodType) {
        // Loads the given Properties before endpoint and password are read; if loading fails, a
        // fixed JSON reply with code 501 is returned, with serviceType written in quotes or as
        // JSON null.
        if(!SdkClientConfigUtil.getInstance.loadSdkClientConfiguration(properties)){
            LogProducer.error(ReturnCode.LOAD_SDK_CONFIG_PROPERTIES_FAILED ,"Producer: Failed to parse sdk config properties.serviceType {},methodType {} ",serviceType,methodType);
            return "{\"endpoint\":null,\"serviceType\":"+(serviceType == null ? null : "\""+serviceType+"\"")+",\"sdkResponseDto\":{\"code\":\"501\",\"desc\":\"logout fail\"},\"token\":null,\"ip\":null,\"mac\":null,\"mqInfoDto\":null,\"mqType\":null,\"errorMsg\":null,\"reloadRoueRulesDto\":null,\"aliServiceTypeMsgDto\":null}";
        }
        //获取配置文件信息
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        String password = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_PASSWORD");
        String serviceName = "%%%% Logout Service%%%%";
        //接口地址
        String serviceApi = "/v1/endpoint/logout";
        // When StringUtils.isEmpty reports a value empty, serviceType is sent as an empty string
        // and methodType as "ALL", so logout(props, "", "") posts serviceType "" and methodType
        // "ALL".
        if(StringUtils.isEmpty(serviceType)){
            serviceType = "";
        }
        if(StringUtils.isEmpty(methodType)){
            methodType = "ALL";
        }
        // LinkedHashMap keeps insertion order, so the JSON body lists endpoint, password,
        // serviceType and methodType in that order.
        Map<String, String> request = new LinkedHashMap<>();
        request.put("endpoint", endpoint);
        request.put("password", password);
        request.put("serviceType", serviceType);
        request.put("methodType", methodType);
        String requestBody = JsonUtil.objectToJson(request);

        // The reply is returned as received, with no check of its code or of whether it is empty.
        try {
            String responseValue = HttpUtil.doPost(serviceName , serviceApi, requestBody);
            LoggerProxy.info("logout result : {} ,serviceType {} ,methodType {} ",JsonUtil.objectToJson(responseValue),serviceType,methodType);
            return responseValue;
        } catch (IOException e) {
            //等待2秒钟后重新退出
            try{
                // Waits 2000 ms before the single retry, shorter than the 2500 ms used in init and
                // login.
                Thread.sleep(2000);
                String responseValue = HttpUtil.doPost(serviceName , serviceApi, requestBody);
                LoggerProxy.info("re-logout result : {} ,serviceType {} ,methodType {} ",JsonUtil.objectToJson(responseValue),serviceType,methodType);
                return responseValue;
            }catch (Exception ex){
                LogProducer.error(ReturnCode.CALL_REST_API_FAILED ,"Producer: Failed to call Sys type producer mapping api.",ex);
                // This fallback uses code 500, unlike the 501 returned when configuration loading
                // fails, and fills endpoint and serviceType with the values that were sent.
                return "{\"endpoint\":\""+endpoint+"\",\"serviceType\":\""+serviceType+"\",\"sdkResponseDto\":{\"code\":\"500\",\"desc\":\"logout fail\"},\"token\":null,\"ip\":null,\"mac\":null,\"mqInfoDto\":null,\"mqType\":null,\"errorMsg\":null,\"reloadRoueRulesDto\":null,\"aliServiceTypeMsgDto\":null}";
            }
        }
    }
}
