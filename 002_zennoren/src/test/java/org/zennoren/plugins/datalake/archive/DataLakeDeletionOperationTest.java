/*
 * Tests DataLakeDeletionOperation.deleteArchive against an Iceberg catalog that keeps its table
 * records in two Mongo collections and its data files under a temporary directory created for each
 * test. Every test starts from the same stream-a table: setUp writes two records in the 10:00 hour
 * and one in the 11:00 hour, then flushes them, so ids() can read back what a deletion left
 * behind. Each progress value the operation reports goes into a list that the assertions inspect.
 * tearDown closes the catalog before the Mongo connection.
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
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datalake.iceberg.IcebergWriter;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalog;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalogTableDTO;
import org.zennoren.plugins.datalake.iceberg.MongoDBCatalogTableNamespacePropertiesDTO;
import org.zennoren.plugins.datalake.iceberg.io.local.LocalFileIOWithMetrics;
import org.zennoren.plugins.datalake.output.DataLakeJournalRecordV2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Deleting a stream's Data Lake data on a local file-system backend: a whole table, or the hours
 * of a time range.
 */
class DataLakeDeletionOperationTest {
    /**
     * Table of stream-a, which every test targets except the missing-table case, which builds its
     * own identifier.
     */
    private static final TableIdentifier TABLE_ID = IcebergCatalog.streamsTableIdentifier("stream-a");
    /**
     * TEN and ELEVEN are the starts of consecutive hours, so the range from one to the other
     * separates the m10 records from m11.
     */
    private static final Instant TEN = Instant.parse("2026-01-01T10:00:00Z");
    private static final Instant ELEVEN = Instant.parse("2026-01-01T11:00:00Z");

    @TempDir
    Path dataLakeDir;

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * JUnit creates a new test instance for each test method, so this operation and the progress
     * list start fresh in every test.
     */
    private final DataLakeDeletionOperation operation = new DataLakeDeletionOperation();
    /**
     * Receives every percentage passed to the progress callback, in order, so a test can check the
     * last value or the whole sequence.
     */
    private final List<Integer> progress = new ArrayList<>();
    private MongoConnection mongoConnection;
    private DefaultIcebergCatalog catalog;
    private IcebergWriter writer;

    @BeforeEach
    void setUp() {
        mongoConnection = new MongoConnection(null);
        final MongoCollections mongoCollections = new MongoCollections(objectMapper, mongoConnection);
        // The catalog's table metadata goes into the two named Mongo collections, while its files
        // are written under dataLakeDir through LocalFileIOWithMetrics.
        catalog = new DefaultIcebergCatalog(new MongoDBCatalog("data_lake", dataLakeDir.toString(),
                new LocalFileIOWithMetrics(new MetricRegistry()),
                mongoCollections.collection("data_lake_catalog_tables", MongoDBCatalogTableDTO.class),
                mongoCollections.collection("data_lake_catalog_namespaces", MongoDBCatalogTableNamespacePropertiesDTO.class),
                Map.of()), "backend-1", objectMapper);
        // The table provider's lock service is backed by this map, so locks taken while writing
        // stay inside one test.
        final ConcurrentHashMap<String, String> locks = new ConcurrentHashMap<>();
        writer = new IcebergWriter(catalog, new IcebergTableProvider(() -> new RefreshingLockService(locks), Duration.ofSeconds(60)),
                objectMapper, 1024 * 1024);
        // m10 is one minute after 10:00 and m10b is 3000 seconds (50 minutes) after it, so both
        // fall in the 10:00 hour, while m11 is one minute into the 11:00 hour.
        write("m10", TEN.plusSeconds(60));
        write("m10b", TEN.plusSeconds(3000));
        write("m11", ELEVEN.plusSeconds(60));
        // Each test depends on all three records being in the table before it starts, and this
        // single flush after the writes provides that.
        writer.flush();
    }

    @AfterEach
    void tearDown() throws Exception {
        catalog.close();
        mongoConnection.close();
    }

    /**
     * Every record has the same source and a message built from its id, so only the id and the
     * timestamp differ, and the timestamp alone decides a record's hour.
     */
    private void write(String id, Instant timestamp) {
        writer.write(new DataLakeJournalRecordV2("stream-a", id, timestamp, false,
                new IndexDocument(Map.of("_id", id, "source", "web-01", "message", "m " + id))));
    }

    /**
     * Loads the table fresh from the catalog on each call, reads all its records through Iceberg
     * generics and returns each record's id field.
     */
    private List<Object> ids() throws Exception {
        final Table table = catalog.loadTable(TABLE_ID);
        final List<Object> ids = new ArrayList<>();
        try (CloseableIterable<Record> records = IcebergGenerics.read(table).build()) {
            records.forEach(r -> ids.add(r.getField("id")));
        }
        return ids;
    }

    @Test
    void rangedDeleteRemovesTheHoursOfTheRangeOnly() throws Exception {
        // The range runs from TEN to ELEVEN with fullDelete false. m10 (10:01) and m10b (10:50)
        // both fall in the 10:00 hour, so that hour goes, and m11 at 11:01 stays.
        operation.deleteArchive(catalog, List.of(TABLE_ID), TEN, ELEVEN, false, progress::add);

        assertThat(ids()).containsExactly("m11");
        // Only the final progress value is fixed at 100, and the values before it are not checked.
        assertThat(progress).endsWith(100);
    }

    @Test
    void fullDeleteDropsTheTable() {
        // A full delete takes no time bounds, so both are null here.
        operation.deleteArchive(catalog, List.of(TABLE_ID), null, null, true, progress::add);

        assertThat(catalog.tableExists(TABLE_ID)).isFalse();
        // For this one table, progress is reported in exactly two calls, both with 100.
        assertThat(progress).containsExactly(100, 100);
    }

    @Test
    void missingTableOrRangeThatSplitsFilesIsRefused() throws Exception {
        // An identifier the catalog doesn't know is rejected with an IllegalArgumentException.
        assertThatThrownBy(() -> operation.deleteArchive(catalog, List.of(IcebergCatalog.streamsTableIdentifier("nope")),
                TEN, ELEVEN, false, progress::add))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("doesn't exist");

        // The range ends at 10:01:30, which takes in m10 but not m10b at 10:50, although both are
        // in the same hour's file. A range that would split that file is refused.
        assertThatThrownBy(() -> operation.deleteArchive(catalog, List.of(TABLE_ID),
                TEN, TEN.plusSeconds(90), false, progress::add))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Archive deletion failed");
        // Neither refused call changes the table, because all three records are still read back.
        assertThat(ids()).containsExactlyInAnyOrder("m10", "m10b", "m11");
    }
}
