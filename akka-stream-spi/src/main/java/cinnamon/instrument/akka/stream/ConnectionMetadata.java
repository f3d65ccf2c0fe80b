package cinnamon.instrument.akka.stream;

/**
 * What an instrumentation keeps about one connection between two stage logics. It is returned by
 * {@link AkkaStreamInstrumentation#connectionCreated}, kept on the connection and handed back to
 * every hook about a signal on that connection.
 */
public interface ConnectionMetadata {
}
