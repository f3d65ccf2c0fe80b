package cinnamon.instrument.akka.stream;

/**
 * What an instrumentation keeps about one stage logic of a materialized graph. It is returned by
 * {@link AkkaStreamInstrumentation#stageCreated}, kept on the logic and handed back to every hook
 * about that stage.
 */
public interface StageMetadata {
}
