/*
 * Loads the SDK client settings once into the shared SdkClientBaseContainer maps, from a caller's
 * Properties or from client.properties on the classpath, and then records the client IP and MAC.
 * Configured CLIENT_IP and CLIENT_MAC values are stored first, so detected addresses only fill
 * entries still blank. getAirLineProperties runs that load and then marks the endpoint when
 * airlines.properties lists it. Static getters read stored values back for the rest of the SDK.
 */
package com.dranovik.esb.utils;

import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.logging.LogProducer;
import com.dranovik.esb.logging.LoggerProxy;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;

/**
 * An enum with a single constant, so the JVM creates exactly one instance, reached as getInstance.
 */
public enum SdkClientConfigUtil {

    /**
     * SINGLETON
     */
    getInstance;
    private final Logger logger = LogUtil.logger(SdkClientConfigUtil.class);

    /**
     * Prefix written into log messages to show which class wrote them.
     */
    private final String LOGGER_INNER = "SdkClientConfigUtil";

    /**
     * 从classpath下的client.properties加载客户端配置信息
     *
     * @return 是否加载成功的标志位
     */
    public boolean loadSdkClientConfiguration() {
        return loadSdkClientConfiguration(null);
    }

    /**
     * 加载客户端配置信息
     *
     * @return 是否加载成功的标志位
     */
    public boolean loadSdkClientConfiguration(Properties properties) {
        // Any stored property means configuration is already loaded, so a later call returns true
        // and ignores the Properties it was given.
        if (SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.size() > 0) {
            return true;
        }
        // Short-circuit: addresses are detected only after the properties parse succeeds, and a
        // parse failure returns false.
        return getSdkProperties(properties) && loadClientInetAddress();
    }

    /**
     * 加载客户端Ip,Mac地址
     *
     * @return 是否成功的标志位
     */
    private boolean loadClientInetAddress() {
        String currentMachineIpAddress = RemotingUtil.getLocalAddress();
        String currentMachineMacAddress = RemotingUtil.getLocalMacAddress();
        LoggerProxy.info("{} loaded client properties ESB_SDK_CLIENT_IP : {} ", LOGGER_INNER, currentMachineIpAddress);
        LoggerProxy.info("{} loaded client properties ESB_SDK_CLIENT_MAC : {} ", LOGGER_INNER, currentMachineMacAddress);
        ConcurrentMap<String, String> sdkClientSystemContainer = SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER;
        // Fills only a blank entry, so an address taken from CLIENT_IP or CLIENT_MAC in the
        // properties is kept. A blank detected value leaves the entry unset.
        if (StringUtils.isEmpty(sdkClientSystemContainer.get("ESB_SDK_CLIENT_IP")) && StringUtils.isNotEmpty(currentMachineIpAddress)) {
            SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.put("ESB_SDK_CLIENT_IP", currentMachineIpAddress);
        }
        if (StringUtils.isEmpty(sdkClientSystemContainer.get("ESB_SDK_CLIENT_MAC")) && StringUtils.isNotEmpty(currentMachineMacAddress)) {
            SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.put("ESB_SDK_CLIENT_MAC", currentMachineMacAddress);
        }
        // Reports success even when neither address could be found.
        return true;
    }

    /**
     * 仅获取客户端网络端配置信息
     *
     * @return 是否获取成功的标志位
     */
    private boolean getSdkProperties(Properties properties) {
        try {
            if (properties == null) {
                LoggerProxy.info("{} load client properties by file client.properties ", LOGGER_INNER);
                properties = new Properties();
                // If client.properties is not on the classpath, the stream is null and load throws
                // NullPointerException, which the outer catch turns into false.
                try (InputStream inputStream = SdkClientConfigUtil.class.getClassLoader().getResourceAsStream("client.properties")) {
                    properties.load(inputStream);
                }
            } else {
                LoggerProxy.info("{} load client properties by object Properties ", LOGGER_INNER);
            }
            String endpoint = properties.getProperty("ESB_SDK_CLIENT_ENDPOINT");
            String password = properties.getProperty("ESB_SDK_CLIENT_PASSWORD");
            String version = properties.getProperty("ESB_SDK_CLIENT_VERSION");
            String ipAddress = properties.getProperty("ESB_SDK_SERVER_IP");
            String port = properties.getProperty("ESB_SDK_SERVER_PORT");
            String isBridge = properties.getProperty("ESB_SDK_CLIENT_IS_BRIDGE");

            LoggerProxy.info("{} parse client properties ESB_SDK_CLIENT_ENDPOINT : {} ", LOGGER_INNER, endpoint);
            // The password is masked in the log; the other values are logged as read.
            LoggerProxy.info("{} parse client properties ESB_SDK_CLIENT_PASSWORD : {} ", LOGGER_INNER, "******");
            LoggerProxy.info("{} parse client properties ESB_SDK_SERVER_IP : {} ", LOGGER_INNER, ipAddress);
            LoggerProxy.info("{} parse client properties ESB_SDK_SERVER_PORT  : {} ", LOGGER_INNER, port);
            LoggerProxy.info("{} parse client properties ESB_SDK_CLIENT_VERSION  : {} ", LOGGER_INNER, version);
            LoggerProxy.info("{} parse client properties ESB_SDK_CLIENT_IS_BRIDGE  : {} ", LOGGER_INNER, isBridge);

            SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_CLIENT_ENDPOINT", StringUtils.trim(endpoint));
            SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_CLIENT_PASSWORD", StringUtils.trim(password));
            SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_SERVER_IP", StringUtils.trim(ipAddress));
            SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_SERVER_PORT", StringUtils.trim(port));
            SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_CLIENT_VERSION", StringUtils.trim(version));
            // The bridge flag is stored only when present, so getIsBridge otherwise returns null.
            if (StringUtils.isNotEmpty(isBridge)) {
                SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.put("ESB_SDK_CLIENT_IS_BRIDGE", StringUtils.trim(isBridge));
            }

            // A failure here returns false after the endpoint and server values above are already
            // stored, so a later load call returns true early.
            try {
                //获取ClientIp/Mac
                String clientIp = properties.getProperty("CLIENT_IP");
                if (StringUtils.isNotEmpty(clientIp)) {
                    SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.put("ESB_SDK_CLIENT_IP", StringUtils.trim(clientIp));
                }
                String clientMac = properties.getProperty("CLIENT_MAC");
                if (StringUtils.isNotEmpty(clientMac)) {
                    SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.put("ESB_SDK_CLIENT_MAC", StringUtils.trim(clientMac));
                }

                LoggerProxy.info("{} parse client properties CLIENT_IP  : {},CLIENT_MAC : {} ", LOGGER_INNER, clientIp, clientMac);
            } catch (Exception e) {
                LoggerProxy.info("failed to parse client ip and mac address! {} ", e);
                return false;
            }

        } catch (Exception e) {
            logger.error("{} parse client properties error ", LOGGER_INNER, e);
            return false;
        }
        return true;
    }

    /**
     * 加载客户端空地信息
     *
     * @return 是否加载
     */
    public boolean getAirLineProperties(Properties properties) {
        try {
            // The normal configuration load runs first; if it fails, the airline map is left as it
            // was.
            if (!loadSdkClientConfiguration(properties)) {
                LogProducer.warnLocal(ReturnCode.LOAD_SDK_CONFIG_PROPERTIES_FAILED, "load endpoint is fail!");
                return false;
            }
            String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
            // A fresh map replaces the previous one on every call, so an endpoint no longer listed
            // is dropped.
            SdkClientBaseContainer.SDK_AIRLINES_PROPERTIES = new ConcurrentHashMap<>();
            LoggerProxy.info("{} load airlines properties by file airlines.properties ", LOGGER_INNER);
            Properties airlinesProperties = new Properties();
            try (InputStream inputStream = SdkClientConfigUtil.class.getClassLoader().getResourceAsStream("airlines.properties")) {
                airlinesProperties.load(inputStream);
            }
            String airlines = airlinesProperties.getProperty("ESB_SDK_AIRLINES");
            LoggerProxy.info("{} parse airlines properties ESB_SDK_AIRLINES : {} ", LOGGER_INNER, airlines);
            //获取空地参数
            if (StringUtils.isNotEmpty(airlines)) {
                // This is a substring test on the raw value, so with a list of AB,CD an endpoint
                // of B also matches. A null endpoint throws, and the method returns false.
                if (airlines.contains(endpoint)) {
                    SdkClientBaseContainer.SDK_AIRLINES_PROPERTIES.put(endpoint, endpoint);
                }
            }
        } catch (Exception e) {
            logger.error("{} parse airlines properties error ", LOGGER_INNER, e);
            return false;
        }
        return true;
    }

    /**
     * Null until configuration has been loaded.
     */
    public static String getEndpoint() {
        return SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
    }

    /**
     * Joins IP and MAC with no separator, and a missing entry appears as the text null.
     */
    public static String getIpAndMacAddress() {
        return SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.get("ESB_SDK_CLIENT_IP")
                + SdkClientBaseContainer.SDK_CLIENT_SYSTEM_CONTAINER.get("ESB_SDK_CLIENT_MAC");
    }

    /**
     * Unlike the two static getters, this is an instance method, so it is called through
     * getInstance.
     */
    public String getIsBridge() {
        return SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_IS_BRIDGE");
    }
}
