package com.dranovik.esb.logging;

import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.constants.LogFileName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producer-side facade that writes to the ESB_PRODUCER log.
 */
public class LogProducer {
	private static Logger logger = LoggerFactory.getLogger(LogFileName.ESB_PRODUCER.getLogFileName());
	/**
	 * Must equal this class's name. LoggerProxy skips frames of this class to find the caller, so
	 * a different value would put this class's own method and line in the header.
	 */
	private static final String CLAZZ_ = LogProducer.class.getName();

	/**
	 * 打印ESB SDK ERROR级别的日志。
	 * @param returnCode 根据YApi要求的返回码。
	 * @param format 日志内容，可加占位符，替换参数由arguments填写。
	 * @param arguments 替换参数。
	 */
	public static void error(ReturnCode returnCode, String format, Object... arguments) {
		// The true flag queues an ErrorLogDto. This can block in one-second steps while the
		// error-log queue holds more than 50 entries.
		LoggerProxy.error(true, logger, CLAZZ_, returnCode, format, arguments);
	}

	/**
	 * 不返回YApi，只在log文件中记录日志。本方法主要用于ESB SDK调用者感知所调用SDK方法状态使用。
	 * @param returnCode 根据YApi要求的返回码。
	 * @param format 日志内容，可加占位符，替换参数由arguments填写。
	 * @param arguments 替换参数。
	 */
	public static void errorLocal(ReturnCode returnCode, String format, Object... arguments) {
		LoggerProxy.error(false, logger, CLAZZ_, returnCode, format, arguments);
	}

	/**
	 * 本方法不向ESB SDK调用者提供方法调用状态的信息。主要是供ESB SDK内部调用使用。
	 * @param format
	 * @param arguments
	 */
	public static void errorLocal(String format, Object... arguments) {
		LoggerProxy.errorLocal(logger, CLAZZ_, format, arguments);
	}

	/**
	 * 打印ESB SDK INFO级别的日志。
	 * @param format
	 * @param arguments
	 */
	public static void info(String format, Object... arguments) {
		LoggerProxy.info(logger, CLAZZ_, format, arguments);
	}

	/**
	 * 打印ESB SDK WARN级别的日志。
	 * @param returnCode
	 * @param format
	 * @param arguments
	 */
	public static void warn(ReturnCode returnCode, String format, Object... arguments) {
		LoggerProxy.warn(true, logger, CLAZZ_, returnCode, format, arguments);
	}

	/**
	 * 打印ESB SDK WARN级别的日志，不向用户返回。
	 * @param returnCode
	 * @param format
	 * @param arguments
	 */
	public static void warnLocal(ReturnCode returnCode, String format, Object... arguments) {
		LoggerProxy.warn(false, logger, CLAZZ_, returnCode, format, arguments);
	}

	/**
	 * 打印ESB SDK DEBUG级别的日志。
	 * @param format
	 * @param arguments
	 */
	public static void debug(String format, Object... arguments) {
		LoggerProxy.debug(logger, CLAZZ_, format, arguments);
	}

	/**
	 * 打印ESB SDK TRACE级别的日志。
	 * @param format
	 * @param arguments
	 */
	public static void trace(String format, Object... arguments) {
		LoggerProxy.trace(logger, CLAZZ_, format, arguments);
	}
}
