package com.dranovik.esb.service;

import com.dranovik.esb.constants.OperateType;
import com.dranovik.esb.webapi.EndpointResponseWebApi;
import com.dranovik.esb.webapi.InitializeResponseWebApi;

public interface EsbClientService {

    /**
     * init
     * @param serviceType serviceType
     * @return InitializeResponseWebApi
     */
    InitializeResponseWebApi init(String serviceType);

    /**
     * login
     * @param serviceType serviceType
     * @param operateType operateType
     * @return EndpointResponseWebApi
     */
    EndpointResponseWebApi login(String serviceType, OperateType operateType);

    /**
     * logout
     * @return String
     */
    String logout();

}
