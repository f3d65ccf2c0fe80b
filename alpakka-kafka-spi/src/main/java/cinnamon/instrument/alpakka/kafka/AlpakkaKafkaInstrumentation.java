/*
 * Defines the hooks an instrumentation implements around Kafka producer sends and callbacks and
 * consumer record handling, and a reflective factory that builds implementations by class name.
 * Hooks that start work return a context object that is handed back to the matching later hooks.
 * The configuration lists class names; createFor loads each class and calls its static create
 * method with the ActorSystem. Any failure falls back to NoAlpakkaKafkaInstrumentation. Static
 * helpers look up the instrumentation attached to a Materializer by class.
 */
package cinnamon.instrument.alpakka.kafka;

import akka.actor.ActorSystem;
import akka.event.BusLogging;
import akka.stream.Materializer;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public abstract class AlpakkaKafkaInstrumentation {
    /**
     * Null, so a null context means no instrumentation state was recorded.
     */
    public final static Object EMPTY_CONTEXT = null;
    public final static String INSTRUMENTATIONS_SETTING = "akka.kafka.instrumentations";

    /**
     * Returns an empty list when the setting is missing, so no instrumentation is configured.
     */
    public static List<String> configuredInstrumentations(Config config) {
        return config.hasPath(INSTRUMENTATIONS_SETTING) ?
                config.getStringList(INSTRUMENTATIONS_SETTING) :
                Collections.emptyList();
    }

    public static AlpakkaKafkaInstrumentation createFor(ActorSystem system) {
        return createFor(configuredInstrumentations(system.settings().config()), system);
    }

    /**
     * Chooses by count: none gives the disabled instrumentation, one gives that class, several
     * give the ensemble. In the ensemble case the list argument is not forwarded, because the
     * ensemble's create reads the list again from the system config.
     */
    public static AlpakkaKafkaInstrumentation createFor(List<String> instrumentations, ActorSystem system) {
        switch (instrumentations.size()) {
            case 0:
                return createFor("cinnamon.instrument.alpakka.kafka.NoAlpakkaKafkaInstrumentation", system);
            case 1:
                return createFor(instrumentations.get(0), system);
            default:
                return createFor("cinnamon.instrument.alpakka.kafka.AlpakkaKafkaEnsemble", system);
        }
    }

    public static AlpakkaKafkaInstrumentation createFor(String instrumentationClassName, ActorSystem system) {
        // The ActorSystem, keyed by its class, is the only argument offered to a create method.
        List<Pair<Class<?>, Object>> args = Arrays.asList(Pair.of(ActorSystem.class, system));

        ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();

        BusLogging logging = new BusLogging(system.eventStream(), instrumentationClassName, AlpakkaKafkaInstrumentation.class);

        // Messages from the reflective lookup are logged only at debug level.
        Consumer<String> log = message -> logging.debug(message);

        AlpakkaKafkaInstrumentation instrumentation = null;
        try {
            try {
                instrumentation = createInstrumentation(loader, instrumentationClassName, args, log);
            } catch (DisabledException e) { // this is not an error so logging is enough
                String message = e.getMessage();
                // An empty message, as sent by the ensemble when no member is enabled, suppresses
                // the info log.
                if (message.length() > 0)
                    logging.info("Alpakka Kafka instrumentation is disabled. {}", message);
                instrumentation = createNoInstrumentation(loader, log);
            } catch (Throwable e) { // something went wrong. logging as a warning but not failing
                logging.warning("Cannot create Alpakka Kafka instrumentation. {}", e.getMessage());
                instrumentation = createNoInstrumentation(loader, log);
            }
        } catch (Throwable e) { // even the fallback could not be created
            logging.error("Unable to create any Alpakka Kafka instrumentation. {}", e.getMessage());
        }

        return instrumentation;
    }

    private static AlpakkaKafkaInstrumentation createInstrumentation(ClassLoader loader,
                                                                 String className,
                                                                 List<Pair<Class<?>, Object>> args,
                                                                 Consumer<String> log) throws Throwable
    {
        // Looks up a static method named create on the class that accepts these arguments and
        // returns an AlpakkaKafkaInstrumentation. An empty result becomes a NoSuchMethodException
        // so the caller's catch logs it.
        Optional<AlpakkaKafkaInstrumentation> result = Reflective.callFirstStaticMethod(loader,
                className,
                "create",
                args,
                AlpakkaKafkaInstrumentation.class,
                log);

        if (result.isPresent()) {
            return result.get();
        } else {
            throw new NoSuchMethodException(
                    String.format("Cannot create AlpakkaKafkaInstrumentation with method [%s.create]",
                    className));
        }
    }

    /**
     * NoAlpakkaKafkaInstrumentation's create takes no arguments, hence the empty argument list.
     */
    private static AlpakkaKafkaInstrumentation createNoInstrumentation(ClassLoader loader, Consumer<String> log) throws Throwable {
        return createInstrumentation(loader,
                "cinnamon.instrument.alpakka.kafka.NoAlpakkaKafkaInstrumentation",
                Collections.emptyList(),
                log);
    }

    /**
     * Signals a deliberate disable rather than a failure: it is logged at info level, not as a
     * warning.
     */
    public static final class DisabledException extends Exception {
        public DisabledException(String message) {
            super(message);
        }
    }

    /**
     * Returns null when the materializer has no instrumentation or nothing attached matches the
     * class.
     */
    public static <T> T access(Materializer materializer, Class<T> clazz) {
        AlpakkaKafkaInstrumentation instrumentation = materializer.cnmAlpakkaKafkaInstrumentation();
        if (instrumentation != null) {
            return instrumentation.accessByClass(clazz);
        } else {
            return null;
        }
    }

    public static<T> boolean exists(Materializer materializer, Class<T> clazz) {
        return access(materializer, clazz) != null;
    }

    /**
     * Fails with IllegalArgumentException, naming the class's simple name, instead of returning
     * null.
     */
    public static <T> T get(Materializer materializer, Class<T> clazz) {
        T result = access(materializer, clazz);
        if (result != null) {
            return result;
        } else {
            throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + clazz.getSimpleName() + "]");
        }
    }

    /**
     * False when nothing is attached or the attached instrumentation reports itself disabled.
     */
    public static boolean isEnabled(Materializer materializer) {
        AlpakkaKafkaInstrumentation instrumentation = access(materializer, AlpakkaKafkaInstrumentation.class);
        return instrumentation != null && instrumentation.isEnabled();
    }


    /**
     * Matches only this object; the ensemble overrides this to search its members too.
     */
    public <T> T accessByClass(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            return (T)this;
        }
        return null;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Names used by the ensemble to order its members; empty means no ordering constraint.
     */
    public List<String> dependencies() {
        return Collections.emptyList();
    }

    public abstract Object producerSent(ProducerRecord<?, ?> returnableRecord);

    public abstract <K, V> ProducerRecord<K, V> producerModifyRecord(ProducerRecord<K, V> returnableRecord,
                                                                     Object context);

    public abstract Object producerCallbackStarted(RecordMetadata metadata, Exception exception, Object context);

    public abstract void producerCallbackCompleted(RecordMetadata metadata, Exception exception, Object context);

    public abstract Object consumerReceived(ConsumerRecord<?, ?> record);

    public abstract void consumerCompleted(ConsumerRecord<?, ?> record, Object context);
}
