/*
 * Supplies two log names, one for the producer side and one for the consumer side, each equal to
 * its constant name.
 */
package com.dranovik.esb.constants;

/**
 * @description SDK日志名称
 */
public enum LogFileName {

    ESB_PRODUCER("ESB_PRODUCER"),
    ESB_CONSUMER("ESB_CONSUMER"),
    ;
    private final String logFileName;

    LogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public String getLogFileName() {
        return logFileName;
    }
}
