package org.zennoren.plugins.datalake.output;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.DataLakeJournal;
import org.zennoren.plugins.datalake.DataLakeJournalSignal;
import org.zennoren.plugins.datalake.iceberg.IcebergWriter;
import org.graylog2.shared.journal.Journal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the records of the Data Lake journal into the streams' Iceberg tables. Records are read in
 * batches of journal_reader_batch_size and written into the tables' writers; every
 * iceberg_commit_interval the writers are flushed, which commits the data, and only then the
 * journal offsets are marked as committed. Uncommitted records are read again after a restart.
 */
public class DataLakeJournalReader extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeJournalReader.class);
    private static final long SIGNAL_WAIT_MILLIS = 1000;

    public interface Factory {
        DataLakeJournalReader create(IcebergWriter icebergWriter, DataLakeConfig dataLakeConfig);
    }

    private final IcebergWriter icebergWriter;
    private final Journal journal;
    private final Semaphore journalSignal;
    private final ObjectMapper objectMapper;
    private final long batchSize;
    private final Duration commitInterval;

    private long uncommittedOffset = Long.MIN_VALUE;
    private boolean backlog = false;
    private Instant lastCommit = Instant.now();

    @Inject
    public DataLakeJournalReader(@Assisted IcebergWriter icebergWriter,
                                 @Assisted DataLakeConfig dataLakeConfig,
                                 @DataLakeJournal Journal journal,
                                 @DataLakeJournalSignal Semaphore journalSignal,
                                 ObjectMapper objectMapper) {
        this.icebergWriter = icebergWriter;
        this.journal = journal;
        this.journalSignal = journalSignal;
        this.objectMapper = objectMapper;
        this.batchSize = Math.max(1, dataLakeConfig.journalReaderBatchSize());
        this.commitInterval = dataLakeConfig.icebergCommitInterval();
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            // The writer releases a permit for each write; without one, the journal is still
            // polled once a second so the commit interval is kept.
            try {
                if (!backlog) {
                    journalSignal.tryAcquire(SIGNAL_WAIT_MILLIS, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                break;
            }
            readBatch();
            if (commitDue(Instant.now())) {
                commit();
            }
        }
    }

    /**
     * Pending records are committed on the way out, so a regular stop loses nothing.
     */
    @Override
    protected void shutDown() {
        readBatch();
        commit();
    }

    void readBatch() {
        final List<Journal.JournalReadEntry> entries = journal.read(batchSize);
        backlog = entries.size() >= batchSize;
        for (Journal.JournalReadEntry entry : entries) {
            try {
                icebergWriter.write(toRecord(entry.getPayload()));
            } catch (IOException | RuntimeException e) {
                // A record that can't be read or written is skipped; blocking on it would stop the
                // whole journal.
                LOG.error("Skipping Data Lake journal entry at offset <{}>", entry.getOffset(), e);
            }
            uncommittedOffset = Math.max(uncommittedOffset, entry.getOffset());
        }
    }

    boolean commitDue(Instant now) {
        return uncommittedOffset != Long.MIN_VALUE && !now.isBefore(lastCommit.plus(commitInterval));
    }

    void commit() {
        if (uncommittedOffset == Long.MIN_VALUE) {
            return;
        }
        try {
            icebergWriter.flush();
            journal.markJournalOffsetCommitted(uncommittedOffset);
            uncommittedOffset = Long.MIN_VALUE;
        } catch (RuntimeException e) {
            // The offsets stay uncommitted, so the records are read again after a restart.
            LOG.error("Couldn't commit Data Lake records up to journal offset <{}>", uncommittedOffset, e);
        } finally {
            lastCommit = Instant.now();
        }
    }

    /**
     * The current form carries the indexed document; the first form only the raw message bytes.
     */
    JournalRecord toRecord(byte[] payload) throws IOException {
        final JsonNode node = objectMapper.readTree(payload);
        if (node.has("index_document")) {
            return objectMapper.treeToValue(node, DataLakeJournalRecordV2.class);
        }
        return objectMapper.treeToValue(node, DataLakeJournalRecord.class);
    }
}
