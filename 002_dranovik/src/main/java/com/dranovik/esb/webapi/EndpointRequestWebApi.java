/*
 * Carries an endpoint request: the client's IP, MAC and version, the endpoint and its password,
 * and service and method types. It is a mutable Serializable bean with one getter and setter per
 * field, none of which checks its value.
 */
package com.dranovik.esb.webapi;

import java.io.Serializable;

public class EndpointRequestWebApi implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * sdkClientIp and sdkClientMac can take the strings RemotingUtil returns, including null when
   * its lookup failed.
   */
  private String sdkClientIp;
  private String sdkClientMac;
  private String endpoint;
  /**
   * The password is held as plain text and returned unchanged by its getter; nothing here masks or
   * hashes it.
   */
  private String password;
  private String serviceType;
  private String sdkClientVersion;
  private String methodType;

  public String getSdkClientIp() {
    return sdkClientIp;
  }

  public void setSdkClientIp(String sdkClientIp) {
    this.sdkClientIp = sdkClientIp;
  }

  public String getSdkClientMac() {
    return sdkClientMac;
  }

  public void setSdkClientMac(String sdkClientMac) {
    this.sdkClientMac = sdkClientMac;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  public String getSdkClientVersion() {
    return sdkClientVersion;
  }

  public void setSdkClientVersion(String sdkClientVersion) {
    this.sdkClientVersion = sdkClientVersion;
  }

  public String getMethodType() {
    return methodType;
  }

  public void setMethodType(String methodType) {
    this.methodType = methodType;
  }
}
