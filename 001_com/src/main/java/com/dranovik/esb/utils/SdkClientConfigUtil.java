package com.dranovik.esb.utils;

import com.dranovik.esb.container.SdkClientBaseContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

public enum SdkClientConfigUtil {

  getInstance;
  private final Logger logger = LogUtil.logger(SdkClientConfigUtil.class);
  private final String LOGGER_INNER = "SdkClientConfigUtil";

  /**
   * load ESB SDK client configuration
   */
  public boolean loadSdkClientConfiguration() {
    return loadClientProperties() && loadClientInetAddress();
  }

  /**
   * reading configuration file  config properties{client.properties}
   *
   */
  private boolean loadClientProperties() {
    try {
      logger.info("{} loading client properties ...", LOGGER_INNER);
      InputStream inputStream = SdkClientConfigUtil.class.getClassLoader()
          .getResourceAsStream("client.properties");
      Properties prop = new Properties();
      prop.load(inputStream);
      String sdkUser = prop.getProperty("ESB_SDK_CLIENT_ENDPOINT");
      String sdkPassword = prop.getProperty("ESB_SDK_CLIENT_PASSWORD");
      String sdkServerIp = prop.getProperty("ESB_SDK_SERVER_IP");
      String sdkServerPort = prop.getProperty("ESB_SDK_SERVER_PORT");
      String sdkClientVersion = prop.getProperty("ESB_SDK_CLIENT_VERSION");

      logger.info("{} loaded client properties ESB_SDK_CLIENT_ENDPOINT : {} ", LOGGER_INNER,
          sdkUser);
      // 密码不写入日志
      logger.info("{} loaded client properties ESB_SDK_CLIENT_PASSWORD : {} ", LOGGER_INNER,
          "******");
      logger.info("{} loaded client properties ESB_SDK_SERVER_IP : {} ", LOGGER_INNER, sdkServerIp);
      logger.info("{} loaded client properties ESB_SDK_SERVER_PORT  : {} ", LOGGER_INNER,
          sdkServerPort);
      logger.info("{} loaded client properties ESB_SDK_CLIENT_VERSION  : {} ", LOGGER_INNER,
          sdkClientVersion);

      SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_CLIENT_ENDPOINT", StringUtils.trim(sdkUser));
      SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_CLIENT_PASSWORD", StringUtils.trim(sdkPassword));
      SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_SERVER_IP", StringUtils.trim(sdkServerIp));
      SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_SERVER_PORT", StringUtils.trim(sdkServerPort));
      SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_CLIENT_VERSION", StringUtils.trim(sdkClientVersion));

      return true;
    } catch (IOException e) {
      logger.error("{} loaded client properties error ", LOGGER_INNER, e);
      return false;
    }
  }

  /**
   * Get the local IP address and MAC address of the current client
   *
   */
  private boolean loadClientInetAddress() {
    String currentMachineIpAddress = NetworkUtil.getIpAddress();
    String currentMachineMacAddress = NetworkUtil.getMacAddress();
    logger
        .info("{} loaded client properties ESB_SDK_CLIENT_IP : {} ", LOGGER_INNER,
            currentMachineIpAddress);
    logger
        .info("{} loaded client properties ESB_SDK_CLIENT_MAC : {} ", LOGGER_INNER,
            currentMachineMacAddress);

    SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.put("ESB_SDK_CLIENT_IP", currentMachineIpAddress);
    SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.put("ESB_SDK_CLIENT_MAC", currentMachineMacAddress);

    return true;
  }


}
