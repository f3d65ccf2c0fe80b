/*
 * Builds the default standard-out provider, reading its level from a system property on each call.
 */
package cinnamon.shaded.logging;

public class StandardOutLoggingProvider {

    private final static String PROPERTY_NAME = "cinnamon.logging.stdout-loglevel";

    public static LoggingProvider getDefault() {
        return new DefaultStandardOutLoggingProvider(LogLevel.fromString(System.getProperty(PROPERTY_NAME)));
    }
}
