/*
 * Gives an implementor logging methods that all delegate to the single logger it returns, so a
 * class only has to supply getLogger.
 */
package com.company.util.logger;

import org.slf4j.Logger;

/**
 * Logging shortcuts over the implementor's logger, with slf4j "{}" placeholders.
 */
public interface LoggerService {

    Logger getLogger();

    default void debug(String format, Object... args) {
        getLogger().debug(format, args);
    }

    default void info(String format, Object... args) {
        getLogger().info(format, args);
    }

    default void warn(String format, Object... args) {
        getLogger().warn(format, args);
    }

    default void error(String format, Object... args) {
        getLogger().error(format, args);
    }

    default void error(String message, Throwable th) {
        getLogger().error(message, th);
    }

    default void error(Throwable th) {
        // String.valueOf turns a null message into the text "null"; the stack trace is logged
        // either way.
        getLogger().error(String.valueOf(th.getMessage()), th);
    }
}
