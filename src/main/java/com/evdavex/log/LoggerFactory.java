/*
 * Hands out one Logger, created once when the class loads and shared by every caller.
 */
package com.evdavex.log;

public final class LoggerFactory {
    private static final Logger LOGGER = new Logger();

    private LoggerFactory() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
