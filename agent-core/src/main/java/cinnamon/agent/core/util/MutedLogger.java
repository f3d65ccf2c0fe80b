/*
 * Supplies one shared logger that reports every level as disabled and drops each message, with or
 * without a cause.
 */
package cinnamon.agent.core.util;

import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;

/**
 * A logger that prints nothing.
 */
public final class MutedLogger implements Logger {

    /**
     * The private constructor leaves this as the only instance.
     */
    public static final MutedLogger INSTANCE = new MutedLogger();

    private MutedLogger() {
    }

    @Override
    public boolean isTraceEnabled() {
        // Each is*Enabled returns false, so callers that check first skip building the message.
        return false;
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return false;
    }

    @Override
    public boolean isWarnEnabled() {
        return false;
    }

    @Override
    public boolean isErrorEnabled() {
        return false;
    }

    @Override
    public void output(final LogLevel logLevel, final String message) {
    }

    @Override
    public void output(final LogLevel logLevel, final String message, final Throwable cause) {
    }
}
