/*
 * Carries the endpoint, password and service type for an initialize request, a subset of
 * EndpointRequestWebApi's fields without client IP, MAC, version or method type.
 */
package com.dranovik.esb.webapi;

import java.io.Serializable;

public class InitializeRequestWebApi implements Serializable {
  private static final long serialVersionUID = 1L;

  private String endpoint;
  private String password;
  private String serviceType;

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
}
