package com.jaltatia.cas.logger;

/**
 * Hands out the loggers of the library, one per name.
 */
public final class LoggerManager {

    private LoggerManager() {
    }

    public static Logger getLogger(final String name) {
        // Builds a new wrapper on every call. java.util.logging still hands back the same
        // underlying logger for the same name.
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
