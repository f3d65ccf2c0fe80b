/*
 * Implementations supply five level predicates and two output methods, and the default methods
 * turn each level's calls into output calls. Every default method checks its level's predicate
 * and, when true, makes one output call with the fixed LogLevel constant and the message, plus the
 * cause when one is given. The static appendError helper turns a throwable into plain text. That
 * lets the cause-taking output delegate to the two-argument one.
 */
package cinnamon.shaded.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Supplier;

/**
 * Level checks live only in the default methods; output writes unconditionally, whatever the
 * level.
 */
public interface Logger {

    /**
     * The five predicates are separate abstract methods. The interface imposes no ordering between
     * them, so each implementation decides whether enabling one level implies the others.
     */
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    /**
     * Each level has four variants: a plain string or a supplier, each with or without a cause.
     * They differ only in whether the message is built first and whether a cause is passed along.
     */
    default void trace(final String message) {
        if (isTraceEnabled()) {
            output(LogLevel.TRACE, message);
        }
    }

    /**
     * The supplier is called only when the level is enabled, so costly messages are never built
     * when they are filtered out.
     */
    default void trace(final Supplier<String> messageSupplier) {
        if (isTraceEnabled()) {
            output(LogLevel.TRACE, messageSupplier.get());
        }
    }

    /**
     * The cause is passed on as an object and is not formatted here. How its stack trace appears
     * is left to the output implementation.
     */
    default void trace(final String message, final Throwable cause) {
        if (isTraceEnabled()) {
            output(LogLevel.TRACE, message, cause);
        }
    }

    default void trace(final Supplier<String> messageSupplier, final Throwable cause) {
        if (isTraceEnabled()) {
            output(LogLevel.TRACE, messageSupplier.get(), cause);
        }
    }

    default void debug(final String message) {
        if (isDebugEnabled()) {
            output(LogLevel.DEBUG, message);
        }
    }

    default void debug(final Supplier<String> messageSupplier) {
        if (isDebugEnabled()) {
            output(LogLevel.DEBUG, messageSupplier.get());
        }
    }

    default void debug(final String message, final Throwable cause) {
        if (isDebugEnabled()) {
            output(LogLevel.DEBUG, message, cause);
        }
    }

    default void debug(final Supplier<String> messageSupplier, final Throwable cause) {
        if (isDebugEnabled()) {
            output(LogLevel.DEBUG, messageSupplier.get(), cause);
        }
    }
    default void info(final String message) {
        if (isInfoEnabled()) {
            output(LogLevel.INFO, message);
        }
    }

    default void info(final Supplier<String> messageSupplier) {
        if (isInfoEnabled()) {
            output(LogLevel.INFO, messageSupplier.get());
        }
    }

    default void info(final String message, final Throwable cause) {
        if (isInfoEnabled()) {
            output(LogLevel.INFO, message, cause);
        }
    }

    default void info(final Supplier<String> messageSupplier, final Throwable cause) {
        if (isInfoEnabled()) {
            output(LogLevel.INFO, messageSupplier.get(), cause);
        }
    }

    default void warn(final String message) {
        if (isWarnEnabled()) {
            output(LogLevel.WARN, message);
        }
    }

    default void warn(final Supplier<String> messageSupplier) {
        if (isWarnEnabled()) {
            output(LogLevel.WARN, messageSupplier.get());
        }
    }

    default void warn(final String message, final Throwable cause) {
        if (isWarnEnabled()) {
            output(LogLevel.WARN, message, cause);
        }
    }

    default void warn(final Supplier<String> messageSupplier, final Throwable cause) {
        if (isWarnEnabled()) {
            output(LogLevel.WARN, messageSupplier.get(), cause);
        }
    }

    /**
     * Errors go through isErrorEnabled like every other level, so an implementation can filter
     * even ERROR messages out.
     */
    default void error(final String message) {
        if (isErrorEnabled()) {
            output(LogLevel.ERROR, message);
        }
    }

    default void error(final Supplier<String> messageSupplier) {
        if (isErrorEnabled()) {
            output(LogLevel.ERROR, messageSupplier.get());
        }
    }

    default void error(final String message, final Throwable cause) {
        if (isErrorEnabled()) {
            output(LogLevel.ERROR, message, cause);
        }
    }

    default void error(final Supplier<String> messageSupplier, final Throwable cause) {
        if (isErrorEnabled()) {
            output(LogLevel.ERROR, messageSupplier.get(), cause);
        }
    }

    /**
     * A caller that invokes output directly skips the level predicates entirely.
     */
    void output(final LogLevel logLevel, final String message);

    /**
     * An implementation can build this overload on the two-argument one by passing appendError's
     * result, which keeps one formatting path.
     */
    void output(final LogLevel logLevel, final String message, final Throwable cause);

    /**
     * The result is the message, a newline, then the full stack trace. For example, "Failed" gives
     * "Failed\njava.lang.IllegalStateException: ...\n\tat ...".
     */
    static String appendError(final String message, final Throwable error) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter pw = new PrintWriter(stringWriter);
        // The newline is written first, so the stack trace starts on its own line after the
        // message that is inserted later.
        pw.append('\n');
        // printStackTrace writes the throwable's description, its frames and any causes into the
        // StringWriter. getBuffer then returns that same StringBuffer, so the insert below edits
        // the text directly.
        error.printStackTrace(pw);
        final StringBuffer sb = stringWriter.getBuffer();
        // The message is inserted at position 0 after the trace is written, so it comes before the
        // newline.
        sb.insert(0, message);
        return sb.toString();
    }
}
