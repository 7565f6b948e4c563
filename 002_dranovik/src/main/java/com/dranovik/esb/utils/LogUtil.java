/*
 * Returns SLF4J loggers either by class or by the name a LogFileName constant supplies, so logging
 * configuration can route that name on its own.
 */
package com.dranovik.esb.utils;

import com.dranovik.esb.constants.LogFileName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {
    public static <T> Logger logger(Class<T> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static Logger logger(LogFileName logFileName) {
        return LoggerFactory.getLogger(logFileName.getLogFileName());
    }
}
