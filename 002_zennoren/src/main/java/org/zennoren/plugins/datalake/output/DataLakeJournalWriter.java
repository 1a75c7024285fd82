/*
 * Serializes a batch of journal records to JSON bytes, appends them to the Data Lake journal in a
 * single write, updates three meters and releases one permit on the semaphore shared with
 * DataLakeJournalReader. That reader waits up to a second for a permit before each read, so a
 * successful write wakes it early. A failed write is counted, logged and rethrown, and releases no
 * permit, so the reader only sees whatever reached the journal on its next timed poll.
 */
package org.zennoren.plugins.datalake.output;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.zennoren.plugins.datalake.DataLakeJournal;
import org.zennoren.plugins.datalake.DataLakeJournalSignal;
import org.graylog2.shared.journal.Journal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends the records for the Data Lake to its journal and signals the journal reader, which
 * writes them into the streams' tables.
 */
@Singleton
public class DataLakeJournalWriter {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeJournalWriter.class);

    /**
     * Injected under the same qualifiers that DataLakeJournalReader uses for its journal and its
     * signal.
     */
    private final Journal journal;
    private final Semaphore journalSignal;
    private final ObjectMapper objectMapper;
    private final Meter writtenMessages;
    private final Meter writtenBytes;
    private final Meter failedWriteAttempts;

    @Inject
    public DataLakeJournalWriter(@DataLakeJournal Journal journal,
                                 @DataLakeJournalSignal Semaphore journalSignal,
                                 ObjectMapper objectMapper,
                                 MetricRegistry metricRegistry) {
        this.journal = journal;
        this.journalSignal = journalSignal;
        this.objectMapper = objectMapper;
        // MetricRegistry.name joins the class name and the suffix with dots, giving names such as
        // "org.zennoren.plugins.datalake.output.DataLakeJournalWriter.written-messages".
        this.writtenMessages = metricRegistry.meter(MetricRegistry.name(DataLakeJournalWriter.class, "written-messages"));
        this.writtenBytes = metricRegistry.meter(MetricRegistry.name(DataLakeJournalWriter.class, "written-bytes"));
        this.failedWriteAttempts = metricRegistry.meter(MetricRegistry.name(DataLakeJournalWriter.class, "failed-write-attempts"));
    }

    /**
     * Writes all records in one journal write; the message id is the entry's key.
     *
     * @throws JsonProcessingException when a record can't be serialized; nothing is written then
     */
    public void write(List<? extends JournalRecord> records) throws JsonProcessingException {
        // An empty list leaves the meters and the semaphore untouched, so the reader is not woken.
        if (records.isEmpty()) {
            return;
        }
        final List<Journal.Entry> entries = new ArrayList<>(records.size());
        // Only payload sizes are counted, not keys: two records of 120 and 80 bytes mark 200.
        long bytes = 0;
        for (JournalRecord record : records) {
            final byte[] payload = objectMapper.writeValueAsBytes(record);
            bytes += payload.length;
            // A message sent to several streams yields one record per stream, so several entries
            // can share the same key.
            entries.add(journal.createEntry(record.messageId().getBytes(StandardCharsets.UTF_8), payload));
        }
        try {
            journal.write(entries);
        } catch (RuntimeException e) {
            // The success meters and the signal below are skipped, and the caller gets the same
            // exception.
            failedWriteAttempts.mark();
            LOG.error("Couldn't write {} record(s) to the Data Lake journal", entries.size(), e);
            throw e;
        }
        writtenMessages.mark(entries.size());
        writtenBytes.mark(bytes);
        // One permit per call, not per record. The reader takes at most one permit per loop, so
        // leftover permits let its next loops start reading without waiting.
        journalSignal.release();
    }
}
