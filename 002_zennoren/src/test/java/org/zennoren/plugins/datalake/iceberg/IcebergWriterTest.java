/*
 * Writes stream messages through IcebergWriter into a MongoDBCatalog. The catalog stores its table
 * files under a temporary directory and its table and namespace records in MongoDB collections.
 * Writes go into per-stream tables, but nothing shows as a snapshot until flush commits it. Reads
 * go through the read helper, which refreshes the table and applies a DataLakeFilter expression.
 * The tests cover visibility after flush, a failed commit on one table, two handles committing to
 * the same table, and namespace removal when the last table is dropped.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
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
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilterFactory;
import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.iceberg.io.local.LocalFileIOWithMetrics;
import org.zennoren.plugins.datalake.output.DataLakeJournalRecordV2;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Writing stream messages into the Data Lake on a local file-system backend: one Iceberg table
 * per stream in a catalog kept in MongoDB, visible after the writer's flush and readable with the
 * retrieval filters.
 */
class IcebergWriterTest {
    /**
     * 2026-01-01T12:00:00Z, the message timestamp used throughout; the filters take a window of
     * one hour either side of it.
     */
    private static final Instant NOON = Instant.parse("2026-01-01T12:00:00Z");

    @TempDir
    Path dataLakeDir;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private MongoConnection mongoConnection;
    private DefaultIcebergCatalog catalog;
    private IcebergTableProvider tableProvider;

    @BeforeEach
    void setUp() {
        // Opened per test and closed after the catalog in tearDown.
        mongoConnection = new MongoConnection(null);
        final MongoCollections mongoCollections = new MongoCollections(objectMapper, mongoConnection);
        // The catalog is named data_lake and rooted at the temporary directory. Tables and
        // namespaces go to two separate collections, and a parquet page-size property is passed to
        // the tables.
        final MongoDBCatalog mongoDBCatalog = new MongoDBCatalog("data_lake", dataLakeDir.toString(),
                new LocalFileIOWithMetrics(new MetricRegistry()),
                mongoCollections.collection("data_lake_catalog_tables", MongoDBCatalogTableDTO.class),
                mongoCollections.collection("data_lake_catalog_namespaces", MongoDBCatalogTableNamespacePropertiesDTO.class),
                Map.of("write.parquet.page-size-bytes", "65536"));
        // backend-1 is the value the namespace metadata is expected to carry after a flush.
        catalog = new DefaultIcebergCatalog(mongoDBCatalog, "backend-1", objectMapper);
        final ConcurrentHashMap<String, String> locks = new ConcurrentHashMap<>();
        // The lock service keeps its locks in a map owned by this test, with a 60-second duration.
        tableProvider = new IcebergTableProvider(() -> new RefreshingLockService(locks), Duration.ofSeconds(60));
    }

    @AfterEach
    void tearDown() throws Exception {
        // The catalog is closed before the Mongo connection it writes through.
        catalog.close();
        mongoConnection.close();
    }

    /**
     * Builds a journal record whose document carries the id, source, a message text, the stream
     * list and a mixed-case user_name.
     */
    private static DataLakeJournalRecordV2 message(String streamId, String id, Instant timestamp, String source) {
        return new DataLakeJournalRecordV2(streamId, id, timestamp, false, new IndexDocument(Map.of(
                "_id", id, "source", source, "message", "hello " + id, "streams", List.of(streamId),
                "user_name", "Alice")));
    }

    /**
     * refresh() is needed because the Table handle may have been loaded before the commits that
     * the test wants to see.
     */
    private static List<Record> read(Table table, DataLakeFilter filter) throws Exception {
        table.refresh();
        final List<Record> rows = new ArrayList<>();
        // The iterable is closed by try-with-resources once all rows are copied into the list.
        try (CloseableIterable<Record> records = IcebergGenerics.read(table).where(filter.icebergFilter().toExpression()).build()) {
            records.forEach(rows::add);
        }
        return rows;
    }

    @Test
    void messagesLandInTheirStreamsTableWhenTheWriterFlushes() throws Exception {
        // One writer buffers all three messages. They go into two streams, so flush has to commit
        // to two tables.
        final IcebergWriter writer = new IcebergWriter(catalog, tableProvider, objectMapper, 1024 * 1024);
        writer.write(message("stream-a", "m1", NOON, "Web-01"));
        writer.write(message("stream-a", "m2", NOON.plusSeconds(60), "db-01"));
        writer.write(message("stream-b", "m3", NOON, "web-01"));

        final Table tableA = catalog.loadTable(IcebergCatalog.streamsTableIdentifier("stream-a"));
        // The table already loads after write, but it has no snapshot yet; the rows become visible
        // only after flush.
        assertThat(tableA.currentSnapshot()).isNull();

        writer.flush();

        assertThat(catalog.listTables()).containsExactlyInAnyOrder(
                IcebergCatalog.streamsTableIdentifier("stream-a"), IcebergCatalog.streamsTableIdentifier("stream-b"));
        assertThat(tableA.schema().schemaId()).isEqualTo(IcebergSchemaRegistry.getLatestSchema().schemaId());
        assertThat(catalog.loadMetadata(IcebergCatalog.STREAMS_NAMESPACE)).contains(new NamespaceMetadata("backend-1"));

        // The filter value WEB-01 matches the stored web-01. m2 is filtered out by its source
        // db-01, and m3 lives in stream-b's table, so only m1 remains.
        final DataLakeFilter bySource = DataLakeFilterFactory.create(NOON.minusSeconds(3600), NOON.plusSeconds(3600),
                IcebergFilter.InclusionType.BOTH, Set.of(new RetrievalFilter("source", "WEB-01")));
        final List<Record> rows = read(tableA, bySource);
        assertThat(rows).extracting(r -> r.getField("id")).containsExactly("m1");
        // The stored source and user_name are lowercase, although the message had Web-01 and
        // Alice.
        assertThat(rows.getFirst().getField("source")).isEqualTo("web-01");
        assertThat(rows.getFirst().getField("user_name")).isEqualTo("alice");
        assertThat(rows.getFirst().getField("streams")).isEqualTo(List.of("stream-a"));
    }

    @Test
    void aTableWhoseCommitFailsLeavesTheOtherTablesCommittedAndWritable() throws Exception {
        final IcebergWriter writer = new IcebergWriter(catalog, tableProvider, objectMapper, 1024 * 1024);
        writer.write(message("stream-a", "m1", NOON, "web-01"));
        writer.write(message("stream-b", "m2", NOON, "web-01"));
        // stream-a's storage fails: its metadata folder can no longer take the commit's files
        final Path metadataA = Path.of(catalog.loadTable(IcebergCatalog.streamsTableIdentifier("stream-a")).location(), "metadata");
        FileUtils.deleteDirectory(metadataA.toFile());
        Files.writeString(metadataA, "");

        // flush reports stream-a's failure by throwing a RuntimeException.
        assertThatThrownBy(writer::flush).isInstanceOf(RuntimeException.class);

        // stream-b still takes writes and flushes after the failure, and both m2 and m3 end up
        // readable from it.
        writer.write(message("stream-b", "m3", NOON, "web-01"));
        writer.flush();
        final DataLakeFilter all = DataLakeFilterFactory.create(NOON.minusSeconds(3600), NOON.plusSeconds(3600),
                IcebergFilter.InclusionType.BOTH, Set.of());
        assertThat(read(catalog.loadTable(IcebergCatalog.streamsTableIdentifier("stream-b")), all))
                .extracting(r -> r.getField("id")).containsExactlyInAnyOrder("m2", "m3");
    }

    @Test
    void concurrentCommitsToOneTableKeepBothAppends() throws Exception {
        // Two handles to one table: the first is created through the table provider, and the
        // second is loaded before either commit happens.
        final TableIdentifier id = IcebergCatalog.streamsTableIdentifier("stream-a");
        final Table first = tableProvider.get(catalog, id, new NamespaceMetadata("backend-1"));
        final Table second = catalog.loadTable(id);

        first.newAppend().appendFile(dataFile(first, "a.parquet")).commit();
        // This commit starts from metadata that the first commit has already replaced. It must
        // still succeed, and it must keep a.parquet.
        second.newAppend().appendFile(dataFile(second, "b.parquet")).commit();

        final Table reloaded = catalog.loadTable(id);
        // Each append adds one snapshot, giving two in the history.
        assertThat(reloaded.history()).hasSize(2);
        final List<String> files = new ArrayList<>();
        try (var tasks = reloaded.newScan().planFiles()) {
            tasks.forEach(t -> files.add(t.file().location()));
        }
        // Both appended files are planned, at the data paths that dataFile built.
        assertThat(files).containsExactlyInAnyOrder(first.location() + "/data/a.parquet", first.location() + "/data/b.parquet");
    }

    @Test
    void droppingTheLastTableOfTheNamespaceRemovesTheNamespace() {
        final IcebergWriter writer = new IcebergWriter(catalog, tableProvider, objectMapper, 1024 * 1024);
        writer.write(message("stream-a", "m1", NOON, "web-01"));
        writer.write(message("stream-b", "m2", NOON, "web-01"));
        writer.flush();

        // stream-b's table is still there, so the namespace has to stay.
        catalog.dropTable(IcebergCatalog.streamsTableIdentifier("stream-a"));
        assertThat(catalog.namespaceExists(IcebergCatalog.STREAMS_NAMESPACE)).isTrue();

        catalog.dropTable(IcebergCatalog.streamsTableIdentifier("stream-b"));
        // Once the last table is dropped, the namespace is removed too.
        assertThat(catalog.listTables()).isEmpty();
        assertThat(catalog.namespaceExists(IcebergCatalog.STREAMS_NAMESPACE)).isFalse();
    }

    /**
     * Builds only the manifest entry: a 10-byte, one-record parquet file in the NOON hour
     * partition. NOON is 1767268800 seconds, which divided by 3600 gives hour 490908. No file is
     * written at the path, and the scan above only plans files without reading them.
     */
    private static DataFile dataFile(Table table, String name) {
        return DataFiles.builder(table.spec())
                .withPath(table.location() + "/data/" + name)
                .withFormat(FileFormat.PARQUET)
                .withFileSizeInBytes(10)
                .withRecordCount(1)
                .withPartitionPath("timestamp_hour=" + NOON.getEpochSecond() / 3600)
                .build();
    }
}
