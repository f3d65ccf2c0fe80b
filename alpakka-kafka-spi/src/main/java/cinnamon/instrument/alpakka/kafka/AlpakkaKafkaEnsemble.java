/*
 * Combines several instrumentations into one by calling every hook on each member, in the order
 * produced by sorting on their dependencies. The hooks that start work (producerSent,
 * producerCallbackStarted, consumerReceived) return an Object array with one context per member at
 * that member's index. Later hooks split that array back out so each member gets only its own
 * context. Completion hooks run the members in reverse order, so the member started last finishes
 * first. producerModifyRecord instead passes the record through the members one after another.
 */
package cinnamon.instrument.alpakka.kafka;

import akka.actor.ActorSystem;

import cinnamon.shaded.datastructure.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public final class AlpakkaKafkaEnsemble extends AlpakkaKafkaInstrumentation {
    private final AlpakkaKafkaInstrumentation[] instrumentations;
    private final int length;
    private final Object[] emptyContexts;

    /**
     * Builds each configured class by name and keeps only the enabled ones, so a class that falls
     * back to NoAlpakkaKafkaInstrumentation is dropped. An empty result throws DisabledException
     * with an empty message, which createFor treats as a quiet disable. A single survivor is
     * returned unwrapped, so its contexts are not boxed in arrays.
     */
    public static AlpakkaKafkaInstrumentation create(ActorSystem system) throws DisabledException {
        List<String> instrumentationClasses = AlpakkaKafkaInstrumentation.configuredInstrumentations(system.settings().config());
        List<AlpakkaKafkaInstrumentation> instrumentations = new LinkedList<>();
        for (String instrumentationClass : instrumentationClasses) {
            AlpakkaKafkaInstrumentation instrumentation = AlpakkaKafkaInstrumentation.createFor(instrumentationClass, system);
            if (instrumentation.isEnabled()) {
                instrumentations.add(instrumentation);
            }
        }
        // Orders the members using each one's dependencies(); every later loop relies on this
        // order.
        List<AlpakkaKafkaInstrumentation> sorted = Lists.topologicalSortByClassName(instrumentations,
                instrumentation -> instrumentation.dependencies());
        if (sorted.isEmpty()) {
            throw new DisabledException("");
        } else if (sorted.size() == 1) {
            return sorted.get(0);
        } else {
            return new AlpakkaKafkaEnsemble(sorted);
        }
    }

    public AlpakkaKafkaEnsemble(List<AlpakkaKafkaInstrumentation> instrumentations) {
        this.length = instrumentations.size();
        this.instrumentations = new AlpakkaKafkaInstrumentation[length];
        instrumentations.toArray(this.instrumentations);
        // Prefilled with EMPTY_CONTEXT so a null incoming context can still be indexed per member.
        this.emptyContexts = new Object[length];
        Arrays.fill(emptyContexts, AlpakkaKafkaInstrumentation.EMPTY_CONTEXT);
    }

    @Override
    public <T> T accessByClass(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            return (T)this;
        }
        for (int i = 0; i < length; i++) {
            T result = instrumentations[i].accessByClass(clazz);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Unlike accessByClass, this collects every matching member and never includes the ensemble
     * itself.
     */
    public <T> List<T> getAll(Class<T> clazz) {
        List<T> result = new LinkedList<T>();
        for (int i = 0; i < length; i++) {
            T instrumentation = instrumentations[i].accessByClass(clazz);
            if (instrumentation != null) {
                result.add(instrumentation);
            }
        }
        return result;
    }


    /**
     * A non-empty context must be an array produced by this ensemble's start hooks, with one slot
     * per member. The shared emptyContexts array is only read, never written.
     */
    private final Object[] getContexts(Object context) {
        if (context == AlpakkaKafkaInstrumentation.EMPTY_CONTEXT) {
            return emptyContexts;
        } else {
            return (Object[])context;
        }
    }

    @Override
    public Object producerSent(ProducerRecord<?, ?> record) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].producerSent(record);
        }
        return contexts;
    }

    @Override
    public <K, V> ProducerRecord<K, V> producerModifyRecord(ProducerRecord<K, V> record, Object context) {
        Object[] contexts = getContexts(context);
        ProducerRecord<K, V> newRecord = record;
        // Each member receives the record returned by the previous one; with members A and B, B
        // modifies A's output.
        for (int i = 0; i < length; i++) {
            newRecord = instrumentations[i].producerModifyRecord(newRecord, contexts[i]);
        }
        return newRecord;
    }

    @Override
    public Object producerCallbackStarted(RecordMetadata metadata, Exception exception, Object context) {
        Object[] contexts    = getContexts(context);
        // Builds a fresh array rather than overwriting the incoming contexts.
        Object[] newContexts = new Object[length];
        for (int i = 0; i < length; i++) {
            newContexts[i] = instrumentations[i].producerCallbackStarted(metadata, exception, contexts[i]);
        }
        return newContexts;
    }

    @Override
    public void producerCallbackCompleted(RecordMetadata metadata, Exception exception, Object context) {
        Object[] contexts    = getContexts(context);
        // Runs in reverse: with three members the order is index 2, then 1, then 0.
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].producerCallbackCompleted(metadata, exception, contexts[i]);
        }
    }

    @Override
    public Object consumerReceived(ConsumerRecord<?, ?> record) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i++) {
            contexts[i] = instrumentations[i].consumerReceived(record);
        }
        return contexts;
    }

    @Override
    public void consumerCompleted(ConsumerRecord<?, ?> record, Object context) {
        Object[] contexts    = getContexts(context);
        for (int i = length - 1; i >= 0; i--) {
            instrumentations[i].consumerCompleted(record, contexts[i]);
        }
    }
}
