package org.zennoren.plugins.cloud.messageq.kafka;

import jakarta.inject.Singleton;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * Makes Kafka consumers from client properties; a seam so that a consumer can be replaced where
 * no broker is at hand.
 */
@Singleton
public class KafkaConsumerFactory {
    public <K, V> Consumer<K, V> createConsumer(Properties properties) {
        return new KafkaConsumer<>(properties);
    }
}
