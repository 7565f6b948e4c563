package com.dranovik.esb.logging;

import com.dranovik.esb.constants.LogFileName;
import com.dranovik.esb.constants.ReturnCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生产者日志，委托 LoggerProxy 输出
 */
public class LogProducer {

    private static Logger logger = LoggerFactory.getLogger(LogFileName.ESB_PRODUCER.getLogFileName());

    private static final String CLAZZ_ = LogProducer.class.getName();

    public static void error(ReturnCode returnCode, String format, Object... arguments) {
        LoggerProxy.error(logger, CLAZZ_, returnCode, format, arguments);
    }

    public static void errorLocal(String format, Object... arguments) {
        LoggerProxy.errorLocal(logger, CLAZZ_, format, arguments);
    }

    public static void info(String format, Object... arguments) {
        LoggerProxy.info(logger, CLAZZ_, format, arguments);
    }

    public static void warn(ReturnCode returnCode, String format, Object... arguments) {
        LoggerProxy.warn(logger, CLAZZ_, returnCode, format, arguments);
    }

    public static void debug(String format, Object... arguments) {
        LoggerProxy.debug(logger, CLAZZ_, format, arguments);
    }

    public static void trace(String format, Object... arguments) {
        LoggerProxy.trace(logger, CLAZZ_, format, arguments);
    }
}
