/*
 * Writes log lines to one of two print streams, sending only the ERROR level to the error stream
 * and all other levels to the output stream. Each line carries level, timestamp, thread and logger
 * name in bracketed fields.
 */
package cinnamon.shaded.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StandardOutLogger implements Logger {

    private final LogLevel logLevel;

    private final String name;

    private final PrintStream out;

    private final PrintStream err;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS"));

    private static final String LEFT_BLOCK = "[";

    private static final String MIDDLE_BLOCK = "] [";

    private static final String RIGHT_BLOCK = "] ";

    public StandardOutLogger(final LogLevel logLevel, final String name, final PrintStream out,
                             final PrintStream err) {
        this.logLevel = logLevel;
        this.name = name;
        this.out = out;
        this.err = err;
    }

    @Override
    public boolean isTraceEnabled() {
        // Enabled when the configured level's value is at least the threshold's; output itself
        // prints without checking, so callers must gate on these methods.
        return logLevel.getValue() >= LogLevel.TRACE.getValue();
    }

    @Override
    public boolean isDebugEnabled() {
        return logLevel.getValue() >= LogLevel.DEBUG.getValue();
    }

    @Override
    public boolean isInfoEnabled() {
        return logLevel.getValue() >= LogLevel.INFO.getValue();
    }

    @Override
    public boolean isWarnEnabled() {
        return logLevel.getValue() >= LogLevel.WARN.getValue();
    }

    @Override
    public boolean isErrorEnabled() {
        return logLevel.getValue() >= LogLevel.ERROR.getValue();
    }

    @Override
    public void output(final LogLevel logLevel, final String message) {
        final Date date = new Date();
        final Thread thread = Thread.currentThread();
        // Adding the id keeps same-named threads apart: a thread named worker with id 12 gives
        // worker-12.
        final String threadName = thread.getName() + "-" + thread.getId();

        (logLevel == LogLevel.ERROR ? err : out).println(LEFT_BLOCK + logLevel + MIDDLE_BLOCK +
                SIMPLE_DATE_FORMAT.get().format(date) + MIDDLE_BLOCK + threadName + MIDDLE_BLOCK + name + RIGHT_BLOCK + message);
    }

    @Override
    public void output(final LogLevel logLevel, final String message, final Throwable cause) {
        // Folds the cause into the message text, then prints as usual.
        output(logLevel, Logger.appendError(message, cause));
    }
}
