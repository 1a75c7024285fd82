/*
 * Tests DataLakeReader on a stream-a table that setUp fills with three records: m1 and m2 from
 * web-01 in the 10:00 hour, and m3 from db-01 two hours later, with m1 and m3 also listing
 * stream-x among their streams. readArchive runs with filters that DataLakeFilterFactory builds
 * from a time range, an inclusion type and retrieval filters. estimateTimeRange and
 * getTableStatistics are checked against the same three records. The writer exists only inside
 * setUp, because once the records are flushed the reader needs only the catalog.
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
import java.util.Set;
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
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilterFactory;
import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.iceberg.filter.TimeRangeFilterExpression;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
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

/**
 * Reading a stream's Data Lake table on a local file-system backend: the records a retrieval or a
 * preview gets for its filters, and the estimate and statistics the catalog keeps.
 */
class DataLakeReaderTest {
    private static final TableIdentifier TABLE_ID = IcebergCatalog.streamsTableIdentifier("stream-a");
    /**
     * Start of the hour that holds m1 and m2, and the base from which every timestamp and range in
     * the tests is offset.
     */
    private static final Instant TEN = Instant.parse("2026-01-01T10:00:00Z");

    @TempDir
    Path dataLakeDir;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private MongoConnection mongoConnection;
    private DefaultIcebergCatalog catalog;
    private DataLakeReader reader;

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
        final IcebergWriter writer = new IcebergWriter(catalog,
                new IcebergTableProvider(() -> new RefreshingLockService(locks), Duration.ofSeconds(60)), objectMapper, 1024 * 1024);
        // m1 is at 10:01, m2 at 10:02 and m3 at 7200 seconds, that is 12:00, outside the first
        // hour but inside a three-hour range.
        write(writer, "m1", TEN.plusSeconds(60), "web-01", List.of("stream-a", "stream-x"));
        write(writer, "m2", TEN.plusSeconds(120), "web-01", List.of("stream-a"));
        write(writer, "m3", TEN.plusSeconds(7200), "db-01", List.of("stream-a", "stream-x"));
        // One flush after all three writes, so the estimate test finds the first hour's two
        // records in one file.
        writer.flush();
        reader = new DataLakeReader(catalog);
    }

    @AfterEach
    void tearDown() throws Exception {
        catalog.close();
        mongoConnection.close();
    }

    /**
     * Unlike the helpers in the other tests, this one also stores a streams list in each document,
     * which the streams filter matches against.
     */
    private static void write(IcebergWriter writer, String id, Instant timestamp, String source, List<String> streams) {
        writer.write(new DataLakeJournalRecordV2("stream-a", id, timestamp, false,
                new IndexDocument(Map.of("_id", id, "source", source, "message", "m " + id, "streams", streams))));
    }

    @Test
    void readingAppliesTheColumnAndTheInMemoryFilters() throws Exception {
        // The range from 10:00 to 13:00 (10800 s) covers all three records, and the streams filter
        // keeps the ones whose list contains stream-x, which are m1 and m3.
        final var filter = DataLakeFilterFactory.create(TEN, TEN.plusSeconds(10800), IcebergFilter.InclusionType.BOTH,
                Set.of(new RetrievalFilter("streams", List.of("stream-x"))));
        final List<Object> ids = new ArrayList<>();
        // The returned iterable is closed through try-with-resources after reading.
        try (CloseableIterable<Record> records = reader.readArchive(TABLE_ID, filter)) {
            records.forEach(r -> ids.add(r.getField("id")));
        }
        assertThat(ids).containsExactlyInAnyOrder("m1", "m3");

        // The range from 10:00 to 11:00 drops m3 by time. The upper-case WEB-01 still matches
        // web-01 on m1 and m2, so this source match ignores case.
        final var bySource = DataLakeFilterFactory.create(TEN, TEN.plusSeconds(3600), IcebergFilter.InclusionType.BOTH,
                Set.of(new RetrievalFilter("source", "WEB-01")));
        // The same list is reused, so it is emptied before the second read.
        ids.clear();
        try (CloseableIterable<Record> records = reader.readArchive(TABLE_ID, bySource)) {
            records.forEach(r -> ids.add(r.getField("id")));
        }
        assertThat(ids).containsExactlyInAnyOrder("m1", "m2");
    }

    @Test
    void estimateAndStatisticsDescribeTheStoredRecords() throws Exception {
        // The first hour holds m1 and m2, which were written in one flush, so the estimate counts
        // two rows in one file.
        final SizeEstimate firstHour = reader.estimateTimeRange("stream-a", TABLE_ID, TimeRangeFilterExpression.of(TEN, TEN.plusSeconds(3600)));
        assertThat(firstHour.rowCount()).isEqualTo(2);
        assertThat(firstHour.filesCount()).isEqualTo(1);
        assertThat(firstHour.sizeBytes()).isPositive();

        final TableStatistics statistics = reader.getTableStatistics(TABLE_ID);
        // The statistics give the earliest timestamp (m1 at 10:01), the latest (m3 at 12:00) and
        // the record count, 3.
        assertThat(statistics).isEqualTo(new TableStatistics(TEN.plusSeconds(60), TEN.plusSeconds(7200), 3));

        // A table that was never written gives null bounds and a count of 0 rather than an error.
        assertThat(reader.getTableStatistics(IcebergCatalog.streamsTableIdentifier("none")))
                .isEqualTo(new TableStatistics(null, null, 0));
    }
}
