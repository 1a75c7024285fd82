/*
 * Runs as a Guava service thread that reads one Kafka topic and writes each record into Iceberg
 * through the shared writer. startUp creates and subscribes the consumer, run polls in a loop, and
 * shutDown closes the consumer and then the writer. All three run on the service's single thread.
 * Offsets are committed by hand, and only after the writer has been flushed. The commit happens
 * once the commit interval has elapsed since the first record of the current batch, or when
 * partitions are revoked. Records marked as canaries are skipped, and each record's failure is
 * logged and counted without stopping the loop.
 */
package org.zennoren.plugins.storage.archiver.kafka;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractExecutionThreadService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.zennoren.plugins.cloud.messageq.kafka.KafkaConsumerFactory;
import org.zennoren.plugins.common.KafkaCommonConfiguration;
import org.zennoren.plugins.storage.archiver.iceberg.IcebergWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ArchiverKafkaConsumer extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiverKafkaConsumer.class);
    private final KafkaConsumerFactory kafkaConsumerFactory;
    private final String kafkaTopic;
    private final IcebergWriter icebergWriter;
    private final MetricRegistry metricRegistry;
    private final Properties kafkaProperties;
    /**
     * Stays null until startUp runs.
     */
    private Consumer<String, byte[]> consumer;
    /**
     * Started by the first archived record after a commit, then reset (stopped and zeroed) by
     * commit().
     */
    private Stopwatch commitStopwatch;
    private final Duration commitInterval;
    private boolean committingBlocked = false; // Set once the run loop has ended, so the rebalance listener no longer commits.

    private Meter readMessages;
    private Meter readBytes;
    private Meter consumerErrors;

    @Inject
    public ArchiverKafkaConsumer(KafkaConsumerFactory kafkaConsumerFactory,
                                 KafkaArchiverCommandConfiguration kafkaArchiverConfiguration,
                                 IcebergWriter icebergWriter,
                                 MetricRegistry metricRegistry) {
        this.kafkaConsumerFactory = kafkaConsumerFactory;
        // Throws NoSuchElementException when no topic is configured, so the service cannot be
        // created.
        this.kafkaTopic = kafkaArchiverConfiguration.getKafkaTopic().orElseThrow();
        this.icebergWriter = icebergWriter;
        this.commitInterval = kafkaArchiverConfiguration.getKafkaCommitInterval();
        this.metricRegistry = metricRegistry;
        this.commitStopwatch = Stopwatch.createUnstarted();
        this.readMessages = metricRegistry.meter(MetricRegistry.name(ArchiverKafkaConsumer.class, "read-messages"));
        this.readBytes = metricRegistry.meter(MetricRegistry.name(ArchiverKafkaConsumer.class, "read-bytes"));
        this.consumerErrors = metricRegistry.meter(MetricRegistry.name(ArchiverKafkaConsumer.class, "consume-errors"));

        final KafkaCommonConfiguration.Builder kafkaConfig = kafkaArchiverConfiguration.builder();
        // Consumers of the same topic share one group and split its partitions between them.
        kafkaConfig.put("group.id", "archiver-" + kafkaTopic);
        // With auto-commit off, offsets advance only in commit(), after the writer has flushed;
        // records read since the last commit are delivered again after a crash.
        kafkaConfig.put("enable.auto.commit", "false");
        kafkaConfig.put("session.timeout.ms", "30000");
        kafkaConfig.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        kafkaConfig.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        // A new group with no committed offset starts at the beginning of the topic.
        kafkaConfig.put("auto.offset.reset", "earliest");
        kafkaProperties = kafkaConfig.build();
    }

    @VisibleForTesting
    ArchiverKafkaConsumer(KafkaConsumerFactory kafkaConsumerFactory,
                          KafkaArchiverCommandConfiguration kafkaArchiverConfiguration,
                          IcebergWriter icebergWriter,
                          Properties testProperties,
                          MetricRegistry metricRegistry) {
        this(kafkaConsumerFactory, kafkaArchiverConfiguration, icebergWriter, metricRegistry);
        // Applied after the properties have been built, so the test values override the defaults
        // above.
        kafkaProperties.putAll(testProperties);
    }

    @Override
    public void run() {
        try {
            while (isRunning()) {
                try {
                    // Null means the poll failed and has already been logged.
                    final ConsumerRecords<String, byte[]> records = read(consumer);
                    if (records != null) {
                        records.forEach(record -> {
                            if (!isCanaryRecord(record)) {
                                try {
                                    // A failed record is logged and counted but not retried; the
                                    // next commit still moves its offset past it.
                                    archive(record);
                                    readBytes.mark(record.value().length);
                                    readMessages.mark();
                                } catch (Exception e) {
                                    LOG.error("Error archiving record with offset <{}>", record.offset(), e);
                                    consumerErrors.mark();
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // Ends the loop without a commit; the finally block then blocks further
                    // commits.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    LOG.error("Error in Kafka consumer", e);
                    consumerErrors.mark();
                }
                // A flush or commit failure is rethrown, which ends run() and fails the service;
                // the run command then exits the process.
                try {
                    if (shouldCommit()) {
                        commit();
                    }
                } catch (Exception e) {
                    LOG.error("Critical error: Unable to commit to Iceberg/Kafka. Terminating.");
                    throw e;
                }
            }
        } finally {
            committingBlocked = true; // Ensure we block outside the loop to get an extra layer of protection against
                                        // unwanted triggering of a commit.
        }
    }

    @Override
    protected void startUp() throws Exception {
        LOG.info("Starting Kafka consumer");
        // Created here instead of in the constructor, so the consumer is built on the same thread
        // that later polls and closes it.
        consumer = kafkaConsumerFactory.createConsumer(kafkaProperties);
        consumer.subscribe(List.of(kafkaTopic), new ConsumerRebalanceListener() {
            @Override
            public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                // Commit on partition revoke, unless committing was blocked because the run loop has ended.
                if (!committingBlocked) {
                    // Flushing and committing before partitions move lets the next owner resume
                    // after the last archived record.
                    LOG.info("Partitions revoked: {}. Performing unscheduled commit.", partitions);
                    commit();
                }
            }

            @Override
            public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                LOG.info("Partitions assigned: {}", partitions);
            }
        });
    }

    @Override
    protected void shutDown() throws Exception {
        LOG.info("Shutting down Kafka consumer");
        // Null if startUp failed before creating the consumer.
        if (consumer != null) {
            consumer.close();
        }

        // Closed after the consumer, so no further records can reach the writer.
        icebergWriter.close();

        LOG.info("Kafka consumer has shut down");
    }

    private ConsumerRecords<String, byte[]> read(Consumer<String, byte[]> consumer) throws InterruptedException {
        try {
            // Waits up to one second and can return an empty batch; the rebalance callbacks also
            // run inside this call.
            return consumer.poll(Duration.ofSeconds(1));
        } catch (Exception e) {
            LOG.error("Exception during poll", e);
            // Pauses after a failure so that a broken connection does not spin the loop; an
            // interrupt here propagates to run().
            Thread.sleep(2_000);
        }
        return null;
    }

    private boolean shouldCommit() {
        // An unstarted stopwatch reports zero, so nothing is committed while idle. With a 10 s
        // interval, for example, the first commit comes on the first loop pass at least 10 s after
        // a record started the clock; with a zero interval, every pass commits.
        return commitStopwatch.elapsed().compareTo(commitInterval) >= 0;
    }

    private void commit() {
        // Commit the last batch of messages
        icebergWriter.flush();
        // Commits the positions of everything polled so far, so the flush must come first or
        // unwritten records would be acknowledged.
        consumer.commitSync();
        commitStopwatch.reset();
    }

    private void archive(ConsumerRecord<String, byte[]> record) {
        final Optional<String> archiveName = extractHeader(record, "archive-name", true);
        final Optional<String> archiveConfigId = extractHeader(record, "archive-config-id", true);
        final Optional<String> id = extractHeader(record, "message-id", true);
        final Optional<String> streamIds = extractHeader(record, "stream-ids", true);
        // The value is epoch milliseconds, e.g. "1500" is 1.5 s after the epoch. A non-numeric
        // value throws NumberFormatException, which run() catches for this record.
        final Optional<Instant> timestamp = extractHeader(record, "message-timestamp", true)
                .map(ts -> Instant.ofEpochMilli(Long.parseLong(ts)));
        final Optional<String> ingestedIndexNameOptional = extractHeader(record, "ingested-index-name", false);

        // Started before the header check, so a skipped record also starts the commit clock.
        if (!commitStopwatch.isRunning()) {
            commitStopwatch.start();
        }

        // Incomplete records are dropped rather than failed, and are not counted as errors.
        if (archiveName.isEmpty() || archiveConfigId.isEmpty() || id.isEmpty() || timestamp.isEmpty() || streamIds.isEmpty()) {
            LOG.error("Message with offset <{}> is missing required headers. Skipping", record.offset());
            return;
        }
        LOG.debug("Consumed with offset {}: {}", record.offset(), archiveName.get());

        // The writer receives null when this optional header is absent.
        final String ingestedIndexName = ingestedIndexNameOptional.orElse(null);
        // Splitting "a,b,a" gives {a, b}; a trailing comma adds no empty entry, but an empty
        // header value gives {""}.
        Set<String> streamIdsSet = Arrays.stream(streamIds.get().split(",")).collect(Collectors.toSet());
        icebergWriter.archive(archiveName.get(), archiveConfigId.get(), ingestedIndexName,
                id.get(), timestamp.get(), streamIdsSet, record.value());
    }

    private Optional<String> extractHeader(ConsumerRecord<String, byte[]> record, String headerName, boolean required) {
        // When a header name repeats, only the last value counts.
        final Header header = record.headers().lastHeader(headerName);
        if (required && header == null) {
            LOG.warn("Record has null <{}> header", headerName);
        }
        return Optional.ofNullable(header).map(Header::value).map(value -> new String(value, StandardCharsets.UTF_8));
    }

    private boolean isCanaryRecord(ConsumerRecord<String, byte[]> record) {
        // We use "CANARY" as a record header
        return record.headers().lastHeader("CANARY") != null;
    }
}
