/*
 * Builds a caller-location header for each message and writes it through an SLF4J logger. For
 * error and warn calls with isReturn set, it also queues an ErrorLogDto. Public methods use this
 * class's own logger. The protected overloads take a logger and a wrapper class name, such as
 * LogConsumer's, and extract walks the stack to the frame just past that class. Queuing happens
 * before logging and waits while ERROR_LOG_QUEUE holds more than 50 entries, so a backlog delays
 * the log line too.
 */
package com.dranovik.esb.logging;

import com.dranovik.esb.common.simple.constant.enums.ErrorType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.common.simple.dto.ErrorLogDto;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

/**
 * ESB SDK 日志代理工具类
 */
public class LoggerProxy {
    /**
     * Fallback used whenever a protected overload receives a null logger, which is the case for
     * every public method here.
     */
    private static Logger logger_ = LoggerFactory.getLogger(LoggerProxy.class);
    private static final String CLAZZ_ = LoggerProxy.class.getName();
    /**
     * Sentinel for extract meaning no frame of the target class has been seen yet.
     */
    public static final int LINE_NA = -1;

    /**
     * 打印ESB SDK ERROR级别的日志，并收集错误信息。
     *
     * <p>本方法主要为供外部ESB SDK调用者使用。
     *
     * <p>日志格式如：
     * <code>
     *  [方法名] 类全名.java:行号 - 日志内容
     * </code>
     *
     * <p>占位符为{}，由arguments依次替换，如下：
     * {@code LoggerProxy.error(returnCode, "Cannot get response from HTTP what is:{} and status is:{}", "info3", e);}
     *
     * @param returnCode
     * @param format
     * @param arguments
     */
    public static void error(ReturnCode returnCode, String format, Object... arguments) {
        error(true, null, null, returnCode, format, arguments);
    }

    public static void errorLocal(ReturnCode returnCode, String format, Object... arguments) {
        error(false, null, null, returnCode, format, arguments);
    }

    protected static void error(boolean isReturn, Logger logger, String clazz, ReturnCode returnCode, String format, Object... arguments) {
        // Null codes fall back to DEFAULT_ERROR before any record is built.
        returnCode = returnCode != null ? returnCode : ReturnCode.DEFAULT_ERROR;
        StackTraceElement s = extract(clazz);

        // Passing a level selects the header with the fully qualified class name, e.g. [run]
        // com.x.Foo.java:42 - .
        String logHeader = assembleLogHeader(s, Level.ERROR);
        if (logger == null) {
            logger = logger_;
        }

        // Only the true case queues a record; the local variants pass false and just write the log
        // line.
        if (isReturn) {
            assembleErrorLogDto(ErrorType.ERROR, returnCode, format, arguments);
        }

        // The header is prepended to the format, so placeholders still pair with arguments in
        // order; SLF4J treats a leftover trailing Throwable as the exception to print.
        logger.error(logHeader + format, arguments);
    }

    protected static void errorLocal(Logger logger, String clazz, String format, Object... arguments) {
        StackTraceElement s = extract(clazz);

        String logHeader = assembleLogHeader(s, Level.ERROR);
        if (logger == null) {
            logger = logger_;
        }
        logger.error(logHeader + format, arguments);
    }

    public static void info(String format, Object... arguments) {
        info(null, null, format, arguments);
    }

    protected static void info(Logger logger, String clazz, String format, Object... arguments) {
        StackTraceElement s = extract(clazz);

        String logHeader = assembleLogHeader(s);
        if (logger == null) {
            logger = logger_;
        }
        logger.info(logHeader + format, arguments);
    }

    public static void warn(ReturnCode returnCode, String format, Object... arguments) {
        warn(true, null, null, returnCode, format, arguments);
    }

    public static void warnLocal(ReturnCode returnCode, String format, Object... arguments) {
        warn(false, null, null, returnCode, format, arguments);
    }

    protected static void warn(boolean isReturn, Logger logger, String clazz, ReturnCode returnCode, String format, Object... arguments) {
        returnCode = returnCode != null ? returnCode : ReturnCode.DEFAULT_ERROR;
        StackTraceElement s = extract(clazz);

        // No level is passed, so the header shows only the simple class name, e.g. [run]
        // Foo.java:42 - .
        String logHeader = assembleLogHeader(s);
        if (logger == null) {
            logger = logger_;
        }

        if (isReturn) {
            assembleErrorLogDto(ErrorType.WARN, returnCode, format, arguments);
        }

        logger.warn(logHeader + format, arguments);
    }

    public static void debug(String format, Object... arguments) {
        debug(null, null, format, arguments);
    }

    protected static void debug(Logger logger, String clazz, String format, Object... arguments) {
        StackTraceElement s = extract(clazz);

        String logHeader = assembleLogHeader(s);
        if (logger == null) {
            logger = logger_;
        }
        logger.debug(logHeader + format, arguments);
    }

    public static void trace(String format, Object... arguments) {
        trace(null, null, format, arguments);
    }

    protected static void trace(Logger logger, String clazz, String format, Object... arguments) {
        StackTraceElement s = extract(clazz);

        String logHeader = assembleLogHeader(s);
        if (logger == null) {
            logger = logger_;
        }
        logger.trace(logHeader + format, arguments);
    }

    /**
     * 用于提取调用方法所在的栈帧
     * 可创建调用封装的新类，需传入新类的类名，以区分调用方式。否则用现有的CLAZZ_用于判断方法的调用者
     *
     * @return 紧接在clazz最后一个栈帧之后的栈帧，即调用者所在的类和方法
     */
    private static StackTraceElement extract(String clazz) {
        // With no wrapper name, frames of this class are skipped, which covers calls made through
        // the public methods.
        if (clazz == null) {
            clazz = CLAZZ_;
        }
        // the index of the stack trace element
        int desiredDepth = LINE_NA;

        Throwable throwable = new Throwable();
        StackTraceElement[] stackTrace = throwable.getStackTrace();

        // Finds the first run of frames whose class equals clazz, ignoring case, and stops at the
        // frame right after it. For LogConsumer.info called from Foo.run, the frames are extract,
        // LoggerProxy.info, LogConsumer.info, Foo.run; index 2 sets depth 3, index 3 breaks, so
        // Foo.run is returned.
        for (int i = 0; i < stackTrace.length; i++) {
            if (clazz.equalsIgnoreCase(stackTrace[i].getClassName())) {
                desiredDepth = (i + 1);
            } else if (desiredDepth != LINE_NA) {
                break;
            }
        }

        // Callers must pass a class whose frames are on the current stack, so that desiredDepth is
        // set before this lookup.
        return stackTrace[desiredDepth];
    }

    /**
     * 获取所需的log消息头部信息
     *
     * @param s
     * @return
     */
    private static String assembleLogHeader(StackTraceElement s) {
        return assembleLogHeader(s, null);
    }

    private static String assembleLogHeader(StackTraceElement s, Level level) {
        StringBuilder sb = new StringBuilder();
        String className = s.getClassName();
        // lastIndexOf gives -1 for a class with no package, and substring(0) then keeps the whole
        // name.
        int lastDotIndex = className.lastIndexOf(".");
        String classNameWithoutPath = className.substring(lastDotIndex + 1);
        if (level == null) {
            sb.append("[")
                    .append(s.getMethodName()).append("] ").append(classNameWithoutPath).append(".java:").append(s.getLineNumber()).append(" - ");
        } else {
            sb.append("[")
                    .append(s.getMethodName()).append("] ").append(className).append(".java:").append(s.getLineNumber()).append(" - ");
        }

        return sb.toString();
    }

    private static void assembleErrorLogDto(ErrorType errorType, ReturnCode returnCode, String format, Object... arguments) {
        ErrorLogDto errorLogDto = new ErrorLogDto();
        try {
            // Fills {} placeholders in order, e.g. ("status is:{}", 500) gives status is:500.
            String formattedMessage = MessageFormatter.arrayFormat(format, arguments).getMessage();

            Throwable t = null;

            StackTraceElement stackTraceElement = null;
            // Only a Throwable in the last argument is used, and only its topmost frame is
            // recorded; otherwise the stack-trace field is an empty string.
            if (arguments != null && arguments.length > 0) {
                Object lastEntry = arguments[arguments.length - 1];

                if (lastEntry instanceof Throwable) {
                    t = (Throwable) lastEntry;
                    StackTraceElement[] stackTrace = t.getStackTrace();
                    if (stackTrace != null && stackTrace.length > 0) {
                        stackTraceElement = stackTrace[0];
                    }
                }
            }

            String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");

            errorLogDto.setEndPoint(endpoint);
            errorLogDto.setErrorCode(returnCode.getCode());
            errorLogDto.setErrorDesc(formattedMessage);
            errorLogDto.setErrorStackTrace(stackTraceElement != null ? stackTraceElement.toString() : "");
            errorLogDto.setErrorType(errorType.name());
            errorLogDto.setOperateTime(new Date());

            // 队列积压时等待消费
            while (SdkDataBaseContainer.ERROR_LOG_QUEUE.size() > 50) {
                // Blocks the calling thread, rechecking once a second, until the queue size drops
                // to 50 or fewer; with 51 queued it keeps sleeping.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting, so the record is still
                    // offered below even though the queue is over the limit.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // The result of offer is ignored, so a record the queue refuses is dropped without
            // notice.
            SdkDataBaseContainer.ERROR_LOG_QUEUE.offer(errorLogDto);
        } catch (Exception e) {
            // 错误信息收集失败不影响日志输出
        }
    }
}
