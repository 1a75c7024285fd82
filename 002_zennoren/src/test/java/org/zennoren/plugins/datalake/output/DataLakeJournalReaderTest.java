/*
 * Tests the Data Lake journal pipeline in two halves, run against an in-memory `ListJournal`.
 * `DataLakeJournalWriter` serialises records into the journal and releases a permit on a shared
 * semaphore for each write. `DataLakeJournalReader` reads entries into an `IcebergWriter` backed
 * by a MongoDB catalog over a temporary directory. Only `commit()` makes rows visible in the
 * "stream-a" table and moves the journal's committed offset. The tests also cover skipping an
 * unreadable entry, when a commit falls due, and a reader service that drains a large write after
 * a single signal.
 */
package org.zennoren.plugins.datalake.output;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import org.apache.iceberg.Table;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.shared.journal.Journal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.iceberg.DefaultIcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datalake.iceberg.IcebergWriter;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalog;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalogTableDTO;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalogTableNamespacePropertiesDTO;
import org.zennoren.plugins.datalake.iceberg.io.local.LocalFileIOWithMetrics;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Records the writer puts into the Data Lake journal are moved by the reader into the stream
 * tables; the journal offsets are marked committed only once the tables' data is committed.
 */
class DataLakeJournalReaderTest {
    @TempDir
    Path dataLakeDir;

    /**
     * The `JavaTimeModule` lets the mapper handle the `Instant` timestamps of the journal records.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
    private final ListJournal journal = new ListJournal();
    /**
     * Starts with no permits. The writer releases a permit on each write, and the reader waits on
     * it.
     */
    private final Semaphore journalSignal = new Semaphore(0);
    private final DataLakeJournalWriter journalWriter = new DataLakeJournalWriter(journal, journalSignal, objectMapper, new MetricRegistry());
    private MongoConnection mongoConnection;
    private DefaultIcebergCatalog catalog;
    private IcebergWriter writer;
    private DataLakeJournalReader reader;

    @BeforeEach
    void setUp() {
        // A fresh connection is opened for each test and closed in `tearDown` after the catalog.
        mongoConnection = new MongoConnection(null);
        final MongoCollections mongoCollections = new MongoCollections(objectMapper, mongoConnection);
        catalog = new DefaultIcebergCatalog(new MongoDBCatalog("data_lake", dataLakeDir.toString(),
                new LocalFileIOWithMetrics(new MetricRegistry()),
                mongoCollections.collection("data_lake_catalog_tables", MongoDBCatalogTableDTO.class),
                mongoCollections.collection("data_lake_catalog_namespaces", MongoDBCatalogTableNamespacePropertiesDTO.class),
                Map.of()), "backend-1", objectMapper);
        // The lock service uses this map as its lock store. It is local to this test instance.
        final ConcurrentHashMap<String, String> locks = new ConcurrentHashMap<>();
        writer = new IcebergWriter(catalog, new IcebergTableProvider(() -> new RefreshingLockService(locks), Duration.ofSeconds(60)),
                objectMapper, 1024 * 1024);
        // Reader and writer share `journal` and `journalSignal`, so whatever `journalWriter`
        // writes is what the reader sees.
        reader = new DataLakeJournalReader(writer, new DataLakeConfig("backend-1"), journal, journalSignal, objectMapper);
    }

    @AfterEach
    void tearDown() throws Exception {
        catalog.close();
        mongoConnection.close();
    }

    /**
     * Writes raw bytes straight into the journal and skips `journalWriter`. This is how the
     * unreadable entry is made, and it releases no permit.
     */
    private void append(String payload) {
        journal.write(List.of(journal.createEntry(new byte[0], payload.getBytes(StandardCharsets.UTF_8))));
    }

    private void appendRecord(String id) throws Exception {
        // Every record goes to "stream-a" with the same timestamp. Only the id and the document's
        // `_id` and message differ.
        journalWriter.write(List.of(new DataLakeJournalRecordV2("stream-a", id, Instant.parse("2026-01-01T10:00:00Z"), true,
                new IndexDocument(Map.of("_id", id, "source", "web-01", "message", "m " + id)))));
    }

    /**
     * Reads the `id` column of every row in the "stream-a" table.
     */
    private List<Object> ids() throws Exception {
        // The table does not exist until the first commit. In that case the list is empty instead
        // of an error.
        if (!catalog.tableExists(IcebergCatalog.streamsTableIdentifier("stream-a"))) {
            return List.of();
        }
        final Table table = catalog.loadTable(IcebergCatalog.streamsTableIdentifier("stream-a"));
        final List<Object> ids = new ArrayList<>();
        // Try-with-resources closes the Iceberg reader and its open files.
        try (CloseableIterable<Record> records = IcebergGenerics.read(table).build()) {
            records.forEach(r -> ids.add(r.getField("id")));
        }
        return ids;
    }

    @Test
    void recordsBecomeVisibleAndOffsetsCommittedOnlyAtTheCommit() throws Exception {
        appendRecord("m1");
        appendRecord("m2");
        // each write wakes the reader
        assertThat(journalSignal.availablePermits()).isEqualTo(2);

        // After reading, the rows are held but not yet committed. The table stays empty and the
        // offset stays at `ListJournal`'s initial `Long.MIN_VALUE`.
        reader.readBatch();
        assertThat(ids()).isEmpty();
        assertThat(journal.getCommittedOffset()).isEqualTo(Long.MIN_VALUE);

        reader.commit();
        assertThat(ids()).containsExactlyInAnyOrder("m1", "m2");
        // The two records sit at offsets 0 and 1, so 1 marks both as committed.
        assertThat(journal.getCommittedOffset()).isEqualTo(1);
    }

    @Test
    void anUnreadableEntryIsSkippedAndItsOffsetStillCommitted() throws Exception {
        appendRecord("m1");
        // Lands at offset 1, between two valid records.
        append("not json");
        appendRecord("m3");

        reader.readBatch();
        reader.commit();

        assertThat(ids()).containsExactlyInAnyOrder("m1", "m3");
        // Offset 2 is the last entry. The commit still covers the skipped entry at offset 1, so it
        // will not be read again.
        assertThat(journal.getCommittedOffset()).isEqualTo(2);
    }

    @Test
    void theCommitIsDueOnlyWithPendingRecordsAndAfterTheInterval() throws Exception {
        // Equals now plus the default commit interval plus one second, so the interval has surely
        // passed by then.
        final Instant afterInterval = Instant.now().plus(DataLakeConfig.DEFAULT_ICEBERG_COMMIT_INTERVAL).plusSeconds(1);
        // Nothing has been read, so no commit is due even after the interval.
        assertThat(reader.commitDue(afterInterval)).isFalse();

        appendRecord("m1");
        reader.readBatch();

        // Records are pending, but the interval has not passed yet.
        assertThat(reader.commitDue(Instant.now())).isFalse();
        assertThat(reader.commitDue(afterInterval)).isTrue();
    }

    @Test
    void aWriteOfMoreRecordsThanOneBatchIsReadOnWithoutWaitingForAnotherSignal() throws Exception {
        // Set if the reader ever waits for a permit while unread entries remain and no permit is
        // there. Waiting in that state would mean the rest of a large write is left until the next
        // signal.
        final AtomicBoolean waitedWithRecordsLeft = new AtomicBoolean(false);
        final CountDownLatch drained = new CountDownLatch(1);
        // Observes every wait of the reader. When entries remain, it notes whether none are
        // signalled. When all entries are read, it counts `drained` down. It then waits as usual.
        final Semaphore signal = new Semaphore(0) {
            @Override
            public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
                // Reads the journal's state straight from its fields, with no locking.
                if (journal.getNextReadOffset() < journal.payloads.size()) {
                    if (availablePermits() == 0) {
                        waitedWithRecordsLeft.set(true);
                    }
                } else {
                    drained.countDown();
                }
                return super.tryAcquire(timeout, unit);
            }
        };
        // one write of two batches of records releases one permit
        new DataLakeJournalWriter(journal, signal, objectMapper, new MetricRegistry()).write(IntStream.range(0, 1000)
                .mapToObj(i -> new DataLakeJournalRecordV2("stream-a", "m" + i, Instant.parse("2026-01-01T10:00:00Z"), true,
                        new IndexDocument(Map.of("_id", "m" + i, "message", "m " + i))))
                .toList());
        final DataLakeJournalReader signalledReader = new DataLakeJournalReader(writer, new DataLakeConfig("backend-1"), journal, signal, objectMapper);

        // The reader is a service that runs its own read loop. `awaitRunning` returns once that
        // loop has started.
        signalledReader.startAsync().awaitRunning();
        assertThat(drained.await(30, TimeUnit.SECONDS)).isTrue();
        signalledReader.stopAsync().awaitTerminated();

        assertThat(waitedWithRecordsLeft).isFalse();
        // The 1000 records take offsets 0 to 999, so 999 means all of them were committed.
        assertThat(journal.getCommittedOffset()).isEqualTo(999);
    }

    /** A journal in memory, read from the front. */
    private static class ListJournal implements Journal {
        /**
         * Entries are never removed. The offset of an entry is its index in this list.
         */
        private final List<byte[]> payloads = new ArrayList<>();
        /**
         * The read cursor. `read` moves it forward, and it never moves back.
         */
        private long nextRead = 0;
        /**
         * `Long.MIN_VALUE` stands for nothing committed yet.
         */
        private long committed = Long.MIN_VALUE;

        @Override
        public Entry createEntry(byte[] idBytes, byte[] messageBytes) {
            return new Entry(idBytes, messageBytes);
        }

        @Override
        public long write(List<Entry> entries) {
            entries.forEach(e -> payloads.add(e.getMessageBytes()));
            // Returns the offset of the last entry written. An empty `entries` list returns the
            // previous last offset, or -1 when the journal is empty.
            return payloads.size() - 1;
        }

        @Override
        public List<JournalReadEntry> read(long requestedMaximumCount) {
            final List<JournalReadEntry> entries = new ArrayList<>();
            // Returns at most `requestedMaximumCount` entries, and none when the cursor has
            // reached the end.
            while (nextRead < payloads.size() && entries.size() < requestedMaximumCount) {
                // Uses the list index as the entry's offset.
                entries.add(new JournalReadEntry(new byte[0], payloads.get((int) nextRead), nextRead));
                nextRead++;
            }
            return entries;
        }

        @Override
        public void markJournalOffsetCommitted(long offset) {
            committed = offset;
        }

        @Override
        public void flush() {
        }

        @Override
        public long getNextReadOffset() {
            return nextRead;
        }

        @Override
        public long getCommittedOffset() {
            return committed;
        }

        @Override
        public Optional<Double> getJournalUtilization() {
            return Optional.empty();
        }
    }
}
