/*
 * A serializable initialization response carrying the SDK response, MQ type, endpoint and MQ
 * connection details, with plain accessors only.
 */
package com.dranovik.esb.webapi;

import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.dto.SdkResponseDto;

import java.io.Serializable;

public class InitializeResponseWebApi implements Serializable {
  private static final long serialVersionUID = -1820741282218819431L;

  /**
   * The two dto fields start as fresh instances, so their getters return non-null until a setter
   * replaces them, possibly with null. mqType and endpoint start null.
   */
  private SdkResponseDto sdkResponseDto = new SdkResponseDto();

  private String mqType;
  private String endpoint;
  private MqInfoDto mqInfoDto = new MqInfoDto();

  public SdkResponseDto getSdkResponseDto() {
    return sdkResponseDto;
  }

  public void setSdkResponseDto(SdkResponseDto sdkResponseDto) {
    this.sdkResponseDto = sdkResponseDto;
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

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

}
