/*
 * Hands out StandardOutLogger instances that share one log level and one pair of print streams,
 * defaulting to the process's standard output and error when none are given.
 */
package cinnamon.shaded.logging;

import java.io.PrintStream;

public class DefaultStandardOutLoggingProvider implements LoggingProvider{

    private final LogLevel logLevel;

    private final PrintStream out;

    private final PrintStream err;

    public DefaultStandardOutLoggingProvider(final LogLevel logLevel) {
        this.logLevel = logLevel;
        this.out = System.out;
        this.err = System.err;
    }

    public DefaultStandardOutLoggingProvider(final LogLevel logLevel, final PrintStream out, final PrintStream err) {
        this.logLevel = logLevel;
        this.out = out;
        this.err = err;
    }

    /**
     * Names the logger by the class's fully qualified name, so a null class throws.
     */
    @Override
    public Logger get(final Class clazz) {
        return new StandardOutLogger(logLevel, clazz.getName(), out, err);
    }

    @Override
    public Logger get(final String name) {
        return new StandardOutLogger(logLevel, name, out, err);
    }
}
