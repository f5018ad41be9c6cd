/*
 * Static wrappers that pass every message to one commons-logging logger named com.cytaza, so all
 * of the library's output shares that category and its configured level.
 */
package com.cytaza.base;

import org.apache.commons.logging.LogFactory;

/**
 * Logging for the library, written through commons-logging.
 */
public class Log {

    private static final org.apache.commons.logging.Log log = LogFactory.getLog("com.cytaza");

    private Log() {
    }

    /**
     * Callers can check this before building a debug message that would otherwise be dropped.
     */
    public static boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public static void debug(String message) {
        log.debug(message);
    }

    public static void debug(String message, Throwable throwable) {
        log.debug(message, throwable);
    }

    public static void error(String message) {
        log.error(message);
    }

    /**
     * The throwable's own message becomes the log text, so a throwable without a message is logged
     * with a null message and its stack trace.
     */
    public static void error(Throwable throwable) {
        log.error(throwable.getMessage(), throwable);
    }

    public static void error(String message, Throwable throwable) {
        log.error(message, throwable);
    }

    public static void fatal(String message, Throwable throwable) {
        log.fatal(message, throwable);
    }
}
