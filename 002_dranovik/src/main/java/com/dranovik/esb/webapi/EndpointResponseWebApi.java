/*
 * A serializable response carrier for one endpoint. It holds the endpoint's identity (endpoint,
 * service type, token, ip, mac), the SDK response status, the MQ connection details and type, an
 * error message, route rules, and a service-type message dto. It has only plain accessors, with no
 * validation or derived values, and every field is null until set.
 */
package com.dranovik.esb.webapi;

import com.dranovik.esb.dto.AliServiceTypeMsgDto;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.dto.ReloadRoueRulesDto;
import com.dranovik.esb.dto.SdkResponseDto;

import java.io.Serializable;

public class EndpointResponseWebApi implements Serializable {
  /**
   * The fixed serialVersionUID keeps the serialized form compatible while the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 6445462079705685332L;

  private String endpoint;
  private String serviceType;
  private SdkResponseDto sdkResponseDto;
  private String token;
  private String ip;
  private String mac;
  private MqInfoDto mqInfoDto;
  private String mqType;
  private String errorMsg;

  /**
   * Uses the same route-rule type that ValidateMessageUtils reads for each endpoint from
   * SDK_CLIENT_ROUTE_RULES_CONTAINER.
   */
  private ReloadRoueRulesDto reloadRoueRulesDto;
  private AliServiceTypeMsgDto aliServiceTypeMsgDto;

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  public SdkResponseDto getSdkResponseDto() {
    return sdkResponseDto;
  }

  public void setSdkResponseDto(SdkResponseDto sdkResponseDto) {
    this.sdkResponseDto = sdkResponseDto;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public MqInfoDto getMqInfoDto() {
    return mqInfoDto;
  }

  public void setMqInfoDto(MqInfoDto mqInfoDto) {
    this.mqInfoDto = mqInfoDto;
  }

  public String getMqType() {
    return mqType;
  }

  public void setMqType(String mqType) {
    this.mqType = mqType;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getMac() {
    return mac;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public ReloadRoueRulesDto getReloadRoueRulesDto() {
    return reloadRoueRulesDto;
  }

  public void setReloadRoueRulesDto(ReloadRoueRulesDto reloadRoueRulesDto) {
    this.reloadRoueRulesDto = reloadRoueRulesDto;
  }

  public AliServiceTypeMsgDto getAliServiceTypeMsgDto() {
    return aliServiceTypeMsgDto;
  }

  public void setAliServiceTypeMsgDto(AliServiceTypeMsgDto aliServiceTypeMsgDto) {
    this.aliServiceTypeMsgDto = aliServiceTypeMsgDto;
  }

}
