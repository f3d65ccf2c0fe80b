/*
 * Factory contract for loggers looked up by class or by name.
 */
package cinnamon.shaded.logging;

public interface LoggingProvider {

    Logger get(final Class clazz);

    Logger get(final String name);

}
