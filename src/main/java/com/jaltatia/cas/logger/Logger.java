/*
 * Each instance wraps one java.util.logging logger, and the plain calls pass straight through,
 * with warn mapped to WARNING and error to SEVERE. The logBuilder and logException calls all go
 * through one private method, which checks the level before joining parts. This lets callers pass
 * objects whose toString is costly without guarding the call themselves.
 */
package com.jaltatia.cas.logger;

import java.util.logging.Level;

/**
 * A thin layer over java.util.logging. The logBuilderXxx calls join their parts into one message only when the
 * level is on.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    /**
     * Package-private: LoggerManager builds a new wrapper on each call.
     */
    Logger(final java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isFineEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public boolean isErrorEnabled() {
        return delegate.isLoggable(Level.SEVERE);
    }

    public void finest(final String msg) {
        delegate.finest(msg);
    }

    public void fine(final String msg) {
        delegate.fine(msg);
    }

    public void info(final String msg) {
        delegate.info(msg);
    }

    public void warn(final String msg) {
        delegate.warning(msg);
    }

    public void error(final String msg, final Throwable throwable) {
        delegate.log(Level.SEVERE, msg, throwable);
    }

    public void logBuilderFinest(final Object... parts) {
        logBuilder(Level.FINEST, null, parts);
    }

    public void logBuilderFiner(final Object... parts) {
        logBuilder(Level.FINER, null, parts);
    }

    public void logBuilderFine(final Object... parts) {
        logBuilder(Level.FINE, null, parts);
    }

    public void logBuilderInfo(final Object... parts) {
        logBuilder(Level.INFO, null, parts);
    }

    public void logBuilderWarn(final Object... parts) {
        logBuilder(Level.WARNING, null, parts);
    }

    public void logBuilderError(final Object... parts) {
        logBuilder(Level.SEVERE, null, parts);
    }

    public void logException(final Throwable throwable, final Object... parts) {
        logBuilder(Level.SEVERE, throwable, parts);
    }

    private void logBuilder(final Level level, final Throwable throwable, final Object... parts) {
        // Returning here means no part's toString runs while the level is off.
        if (!delegate.isLoggable(level)) {
            return;
        }
        final StringBuilder message = new StringBuilder();
        for (final Object part : parts) {
            // Parts are joined with no separator, and a null part appends as the text null.
            message.append(part);
        }
        if (throwable == null) {
            delegate.log(level, message.toString());
        } else {
            // With no parts, the throwable's own text becomes the message, so logException(e)
            // alone never logs an empty line.
            delegate.log(level, message.length() == 0 ? String.valueOf(throwable) : message.toString(), throwable);
        }
    }
}
