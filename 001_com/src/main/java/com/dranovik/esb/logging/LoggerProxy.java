package com.dranovik.esb.logging;

import com.dranovik.esb.constants.ErrorType;
import com.dranovik.esb.constants.ReturnCode;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.dto.ErrorLogDto;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

/*
 *增强slf4j
 * 使之出现错误时支持异常堆栈打印和返回码打印，错误级别支持error、warn两种.
 */
public class LoggerProxy {
    private static Logger logger_ = LoggerFactory.getLogger(LoggerProxy.class);
    private static final String CLAZZ_ = LoggerProxy.class.getName();
    public static final int LINE_NA = -1;

    /**
     * 错误日志级别，包括异常堆栈和返回码
     *
     * @param returnCode 返回码
     * @param format     {@link MessageFormatter}
     * @param arguments  {@link MessageFormatter}
     */
    public static void error(ReturnCode returnCode, String format,
                             Object... arguments) {
        error(null, null, returnCode, format, arguments);
    }

    /**
     * 错误级别，包括异常堆栈和返回码
     *
     * @param logger     Logger
     * @param clazz      调用者类名
     * @param returnCode 返回码
     * @param format     {@link MessageFormatter}
     * @param arguments  {@link MessageFormatter}
     */
    protected static void error(Logger logger, String clazz,
                                ReturnCode returnCode, String format, Object... arguments) {

        returnCode = (returnCode != null) ? returnCode : ReturnCode.DEFAULT_ERROR;
        StackTraceElement element = extract(clazz);
        String logHeader = assembleLogHeader(element, Level.ERROR);
        logger = logger != null ? logger : logger_;
        assembleErrorLogDto(ErrorType.ERROR, returnCode, format, arguments);
        logger.error(logHeader + format, arguments);
    }

    /**
     * 错误级别，只输出到本地日志，不记录返回码
     *
     * @param logger    Logger
     * @param clazz     调用者类名
     * @param format    {@link MessageFormatter}
     * @param arguments {@link MessageFormatter}
     */
    protected static void errorLocal(Logger logger, String clazz,
                                     String format, Object... arguments) {
        StackTraceElement element = extract(clazz);
        String logHeader = assembleLogHeader(element, Level.ERROR);
        logger = logger != null ? logger : logger_;
        logger.error(logHeader + format, arguments);

    }

    /**
     * info级别
     *
     * @param format    {@link MessageFormatter}
     * @param arguments {@link MessageFormatter}
     */
    public static void info(String format, Object... arguments) {
        info(null, null, format, arguments);
    }

    /**
     * info级别
     *
     * @param logger    Logger
     * @param clazz     调用者类名
     * @param format    {@link MessageFormatter}
     * @param arguments {@link MessageFormatter}
     */
    protected static void info(Logger logger, String clazz, String format,
                               Object... arguments) {
        StackTraceElement element = extract(clazz);
        String logHeader = assembleLogHeader(element);
        logger = logger != null ? logger : logger_;
        logger.info(logHeader + format, arguments);

    }

    /**
     * warn级别
     *
     * @param format     {@link MessageFormatter}
     * @param arguments  {@link MessageFormatter}
     * @param returnCode ReturnCode
     */
    public static void warn(ReturnCode returnCode, String format,
                            Object... arguments) {
        warn(null, null, returnCode, format, arguments);
    }

    /**
     * warn级别
     *
     * @param logger     Logger
     * @param clazz      调用者类名
     * @param format     {@link MessageFormatter}
     * @param arguments  {@link MessageFormatter}
     * @param returnCode ReturnCode
     */
    protected static void warn(Logger logger, String clazz,
                               ReturnCode returnCode, String format, Object... arguments) {
        returnCode = (returnCode != null) ? returnCode : ReturnCode.DEFAULT_ERROR;
        StackTraceElement element = extract(clazz);
        String logHeader = assembleLogHeader(element);
        logger = logger != null ? logger : logger_;
        assembleErrorLogDto(ErrorType.WARN, returnCode, format, arguments);
        logger.warn(logHeader + format, arguments);
    }

    /**
     * debug级别
     *
     * @param format    {@link MessageFormatter}
     * @param arguments {@link MessageFormatter}
     */
    public static void debug(String format, Object... arguments) {
        debug(null, null, format, arguments);
    }

    /**
     * debug级别
     *
     * @param logger    Logger
     * @param clazz     调用者类名
     * @param format    {@link MessageFormatter}
     * @param arguments {@link MessageFormatter}
     */
    protected static void debug(Logger logger, String clazz, String format,
                                Object... arguments) {
        StackTraceElement element = extract(clazz);

        String logHeader = assembleLogHeader(element);
        logger = logger != null ? logger : logger_;
        logger.debug(logHeader + format, arguments);

    }

    /**
     * trace级别
     *
     * @param format    {@link MessageFormatter}
     * @param arguments {@link MessageFormatter}
     */
    public static void trace(String format, Object... arguments) {
        trace(null, null, format,arguments);
    }

    /**
     * trace级别
     *
     * @param logger    Logger
     * @param clazz     调用者类名
     * @param format    {@link MessageFormatter}
     * @param arguments {@link MessageFormatter}
     */
    protected static void trace(Logger logger, String clazz, String format,
                                Object... arguments) {
        StackTraceElement element = extract(clazz);

        String logHeader = assembleLogHeader(element);
        logger = logger != null ? logger : logger_;
        logger.trace(logHeader + format, arguments);

    }

    /**
     * 分析java运行栈
     *
     * @param clazz 调用者类
     * @return 类堆栈信息
     */
    private static StackTraceElement extract(String clazz) {
        if (null == clazz) {
            clazz = CLAZZ_;
        }

        int desiredDepth = -1;
        Throwable throwable = new Throwable();
        StackTraceElement stackTrace[] = throwable.getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            if (clazz.equalsIgnoreCase(stackTrace[i].getClassName())) {
                desiredDepth = i + 1;
            } else if (desiredDepth != -1) {
                break;
            }
        }
        return stackTrace[desiredDepth];

    }

    private static String assembleLogHeader(StackTraceElement element) {
        return assembleLogHeader(element, null);
    }

    /**
     * 加工日志头信息。
     *
     * @param element 堆栈信息
     * @param level   日志级别
     * @return 格式化的日志头
     */
    private static String assembleLogHeader(StackTraceElement element,
                                            Level level) {
        StringBuilder sb = new StringBuilder();
        String className = element.getClassName();

        int dotIndex = className.lastIndexOf(".");
        String classNameWithoutPath = className.substring(dotIndex + 1);
        if (level == null) {
            sb.append("[").append(element.getMethodName()).append("] ")
                    .append(classNameWithoutPath).append(".java:")
                    .append(element.getLineNumber()).append(" - ");
        } else {

            sb.append("[").append(element.getMethodName()).append("] ")
                    .append(className).append(".java:")
                    .append(element.getLineNumber()).append(" - ");
        }
        return sb.toString();
    }

    /**
     * 组装异常数据
     *
     * @param errorType  错误类型
     * @param returnCode 返回代码
     * @param format     {@link MessageFormatter}
     * @param arguments  {@link MessageFormatter}
     */
    private static void assembleErrorLogDto(ErrorType errorType, ReturnCode returnCode, String format,
                                            Object... arguments) {
        ErrorLogDto errorLogDto = new ErrorLogDto();
        try {
            String message = MessageFormatter.arrayFormat(format, arguments).getMessage();
            Throwable t = null;
            if (arguments != null && arguments.length > 0) {
                Object lastEntry = arguments[arguments.length - 1];
                StackTraceElement stackTraceElement = null;
                if (lastEntry instanceof Throwable) {
                    t = (Throwable) lastEntry;
                    StackTraceElement[] stackTrace = t.getStackTrace();
                    if (stackTrace != null && stackTrace.length > 0) {
                        stackTraceElement = t.getStackTrace()[0];
                    }
                }
                String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
                errorLogDto.setEndPoint(endpoint);
                errorLogDto.setErrorCode(returnCode.getCode());
                errorLogDto.setErrorDesc(message);
                errorLogDto.setErrorStackTrace(stackTraceElement != null ? stackTraceElement.toString() : "");
                errorLogDto.setErrorType(errorType.name());
                errorLogDto.setOperateTime(new Date());
                System.out.println(">>>>>>>" + errorLogDto.toString() + "<<<<<<<<<");
                SdkDataBaseContainer.ERROR_LOG_QUEUE.offer(errorLogDto);
            }
        } catch (Exception e) {
            //do nothing
        }

    }
}
