/*
 * Tests DataLakeOptimizeOperation, which gets its IcebergActionRunner instances from a supplier,
 * on the same Mongo-backed catalog with files in a temporary directory. Unlike the deletion test,
 * setUp writes nothing. Each test writes its own records through writeAndFlush, which commits
 * after every record, so five calls produce five data files. dataFiles and ids refresh the Table
 * before scanning, because the operation commits its changes while the test holds a Table loaded
 * earlier, and without the refresh that object would still show its old metadata.
 */
package org.zennoren.plugins.datalake.archive;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.datalake.iceberg.DefaultIcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.IcebergActionRunner;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datalake.iceberg.IcebergWriter;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalog;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalogTableDTO;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalogTableNamespacePropertiesDTO;
import org.zennoren.plugins.datalake.iceberg.actions.IcebergActionCancelledException;
import org.zennoren.plugins.datalake.iceberg.io.local.LocalFileIOWithMetrics;
import org.zennoren.plugins.datalake.output.DataLakeJournalRecordV2;
import org.zennoren.scheduler.JobExecutionContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Optimizing a stream's Data Lake table on a local file-system backend: compacting the small files
 * of past hours into one and expiring old snapshots, without losing records.
 */
class DataLakeOptimizeOperationTest {
    private static final TableIdentifier TABLE_ID = IcebergCatalog.streamsTableIdentifier("stream-a");
    /**
     * A fixed hour in the past, so records stamped with it can be compacted, unlike those stamped
     * with Instant.now().
     */
    private static final Instant PAST_HOUR = Instant.parse("2026-01-01T10:00:00Z");

    @TempDir
    Path dataLakeDir;

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The operation receives its runners from this supplier rather than from one shared instance.
     */
    private final DataLakeOptimizeOperation operation = new DataLakeOptimizeOperation(() -> new IcebergActionRunner(60_000));
    private MongoConnection mongoConnection;
    private DefaultIcebergCatalog catalog;
    private IcebergWriter writer;

    @BeforeEach
    void setUp() {
        mongoConnection = new MongoConnection(null);
        final MongoCollections mongoCollections = new MongoCollections(objectMapper, mongoConnection);
        catalog = new DefaultIcebergCatalog(new MongoDBCatalog("data_lake", dataLakeDir.toString(),
                new LocalFileIOWithMetrics(new MetricRegistry()),
                mongoCollections.collection("data_lake_catalog_tables", MongoDBCatalogTableDTO.class),
                mongoCollections.collection("data_lake_catalog_namespaces", MongoDBCatalogTableNamespacePropertiesDTO.class),
                Map.of()), "backend-1", objectMapper);
        final ConcurrentHashMap<String, String> locks = new ConcurrentHashMap<>();
        writer = new IcebergWriter(catalog, new IcebergTableProvider(() -> new RefreshingLockService(locks), Duration.ofSeconds(60)),
                objectMapper, 1024 * 1024);
    }

    @AfterEach
    void tearDown() throws Exception {
        catalog.close();
        mongoConnection.close();
    }

    /**
     * The flush after every single write makes each call commit its own data file, and the
     * compaction test counts on this to start from five files.
     */
    private void writeAndFlush(String id, Instant timestamp) {
        writer.write(new DataLakeJournalRecordV2("stream-a", id, timestamp, false,
                new IndexDocument(Map.of("_id", id, "source", "web-01", "message", "m " + id))));
        writer.flush();
    }

    /**
     * A context with no trigger, definition or updates; the tests use it only for its progress
     * value and its cancel flag.
     */
    private static JobExecutionContext jobContext() {
        return new JobExecutionContext(null, null, null);
    }

    /**
     * Plans a scan of the refreshed table and collects the location of each data file the scan
     * would read.
     */
    private List<String> dataFiles(Table table) throws Exception {
        table.refresh();
        final List<String> files = new ArrayList<>();
        // The iterable of planned tasks is closed through try-with-resources once the locations
        // are collected.
        try (var tasks = table.newScan().planFiles()) {
            tasks.forEach(task -> files.add(task.file().location()));
        }
        return files;
    }

    /**
     * Uses the same refresh-then-read approach as dataFiles, but returns the id of every record.
     */
    private List<Object> ids(Table table) throws Exception {
        table.refresh();
        final List<Object> ids = new ArrayList<>();
        try (CloseableIterable<Record> records = IcebergGenerics.read(table).build()) {
            records.forEach(r -> ids.add(r.getField("id")));
        }
        return ids;
    }

    @Test
    void compactionJoinsTheFilesOfPastHoursAndKeepsEveryRecord() throws Exception {
        // Three records fall within the first two minutes of the past hour, and the next two fall
        // in the current hour, one file each.
        writeAndFlush("m1", PAST_HOUR);
        writeAndFlush("m2", PAST_HOUR.plusSeconds(60));
        writeAndFlush("m3", PAST_HOUR.plusSeconds(120));
        writeAndFlush("now-1", Instant.now());
        writeAndFlush("now-2", Instant.now());
        final Table table = catalog.loadTable(TABLE_ID);
        // Five write-and-flush calls gave five files.
        assertThat(dataFiles(table)).hasSize(5);
        final JobExecutionContext ctx = jobContext();

        // The size argument is 128 * 1024 * 1024 = 134,217,728 bytes, far larger than three
        // single-record files.
        operation.compactDataFiles(ctx, table, 128 * 1024 * 1024, Optional.of(1));

        // the three files of the past hour became one; the current hour is left alone
        assertThat(dataFiles(table)).hasSize(3);
        // Compaction only rewrote files, since every id, past and current, is still read back.
        assertThat(ids(table)).containsExactlyInAnyOrder("m1", "m2", "m3", "now-1", "now-2");
        // The operation leaves the context's progress at 100 once compaction is done.
        assertThat(ctx.progress()).isEqualTo(100);
    }

    @Test
    void cancelledCompactionCommitsNothing() throws Exception {
        writeAndFlush("m1", PAST_HOUR);
        writeAndFlush("m2", PAST_HOUR);
        final Table table = catalog.loadTable(TABLE_ID);
        // Records the file locations before the cancelled run so they can be compared afterwards.
        final List<String> before = dataFiles(table);
        final JobExecutionContext ctx = jobContext();
        // Because the context is already cancelled, compaction has to stop with
        // IcebergActionCancelledException.
        ctx.cancel();

        assertThatThrownBy(() -> operation.compactDataFiles(ctx, table, 128 * 1024 * 1024, Optional.of(1)))
                .isInstanceOf(IcebergActionCancelledException.class);
        // The same file locations as before show that no rewrite was committed.
        assertThat(dataFiles(table)).containsExactlyInAnyOrderElementsOf(before);
    }

    @Test
    void snapshotExpirationKeepsTheLastSnapshotsAndTheData() throws Exception {
        writeAndFlush("m1", PAST_HOUR);
        writeAndFlush("m2", PAST_HOUR);
        writeAndFlush("m3", PAST_HOUR);
        final JobExecutionContext ctx = jobContext();

        // Three flushes made three snapshots; with a zero duration and a count of 1, all snapshots
        // except the newest are expired.
        operation.expireSnapshots(ctx, catalog, TABLE_ID, Duration.ZERO, 1);

        // The table is loaded after the call, so it shows the state the expiration committed.
        final Table table = catalog.loadTable(TABLE_ID);
        assertThat(table.snapshots()).hasSize(1);
        // Expiring snapshots removes old table states but not records, because the newest snapshot
        // still holds all three.
        assertThat(ids(table)).containsExactlyInAnyOrder("m1", "m2", "m3");
        assertThat(ctx.progress()).isEqualTo(100);
    }
}
