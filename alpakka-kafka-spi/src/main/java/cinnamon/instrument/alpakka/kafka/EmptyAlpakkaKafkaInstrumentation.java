/*
 * Supplies no-op versions of every hook: start hooks return EMPTY_CONTEXT, completion hooks do
 * nothing, and records pass through unchanged. Subclasses override only the hooks they need.
 */
package cinnamon.instrument.alpakka.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public abstract class EmptyAlpakkaKafkaInstrumentation extends AlpakkaKafkaInstrumentation {

    @Override
    public Object producerSent(ProducerRecord<?, ?> returnableRecord) {
        return EMPTY_CONTEXT;
    }

    @Override
    public <K, V> ProducerRecord<K, V> producerModifyRecord(ProducerRecord<K, V> returnableRecord,
                                                            Object context) {
        // Returns the same record instance, so in an ensemble chain the next member sees it
        // unchanged.
        return returnableRecord;
    }

    @Override
    public Object producerCallbackStarted(RecordMetadata metadata, Exception exception, Object context) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void producerCallbackCompleted(RecordMetadata metadata, Exception exception, Object context) {
    }

    @Override
    public Object consumerReceived(ConsumerRecord<?, ?> record) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void consumerCompleted(ConsumerRecord<?, ?> record, Object context) {
    }
}
