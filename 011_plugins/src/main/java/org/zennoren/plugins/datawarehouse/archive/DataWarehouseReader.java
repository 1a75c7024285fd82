/*
 * Reads archived messages back out of Iceberg tables in the catalog given at construction. It
 * filters a table by an inclusive timestamp range, estimates how much a range holds from scan
 * planning alone, and computes the minimum and maximum timestamp and the row count from file
 * column statistics. Each record's "raw" column holds JSON, which toIndexable and streamIds parse
 * into IndexDocument with the archive object mapper. Factory supplies the catalog for each
 * instance, and the mapper and message factory are injected.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.iceberg.CombinedScanTask;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.StructLike;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.expressions.AggregateEvaluator;
import org.apache.iceberg.expressions.Expressions;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.util.DateTimeUtil;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogSchema;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.plugin.MessageFactory;

public class DataWarehouseReader {

    private final IcebergCatalog catalog;

    private final ObjectMapper objectMapper;

    private final MessageFactory messageFactory;

    @Inject
    public DataWarehouseReader(@Assisted IcebergCatalog catalog,
                               ArchiveObjectMapperProvider objectMapperProvider,
                               MessageFactory messageFactory) {
        this.catalog = catalog;
        this.objectMapper = objectMapperProvider.get();
        this.messageFactory = messageFactory;
    }

    public boolean hasTable(TableIdentifier tableIdentifier) {
        return catalog.tableExists(tableIdentifier);
    }

    /**
     * Both bounds are inclusive and are given as the Instant's string form. No existence check is
     * made here, as hasTable is the separate check. The returned iterable is read lazily and must
     * be closed by the caller.
     */
    public CloseableIterable<Record> readArchive(TableIdentifier tableIdentifier, Instant from, Instant to) {
        final Table table = catalog.loadTable(tableIdentifier);

        return IcebergGenerics.read(table)
                .where(Expressions.and(
                        Expressions.greaterThanOrEqual("timestamp", from.toString()),
                        Expressions.lessThanOrEqual("timestamp", to.toString())
                ))
                .build();
    }

    /**
     * Returns an all-zero estimate when the catalog is null or the table is absent. Otherwise it
     * adds up the planner's per-task figures without reading any rows, so two tasks estimating 100
     * and 250 rows give messageCount 350.
     */
    public SizeEstimate estimateTimeRange(TableIdentifier tableIdentifier, Instant from, Instant to) throws IOException {
        if (!Objects.isNull(this.catalog) && catalog.tableExists(tableIdentifier)) {
            Table table = catalog.loadTable(tableIdentifier);

            var scan = table.newScan()
                    .filter(Expressions.and(
                            Expressions.greaterThanOrEqual("timestamp", from.toString()),
                            Expressions.lessThanOrEqual("timestamp", to.toString())));

            var messageCount = 0L;
            var sizeBytes = 0L;
            var filesCount = 0;
            // try-with-resources closes the planning iterable once the loop ends or throws.
            try (CloseableIterable<CombinedScanTask> combinedScanTaskCloseableIterable = scan.planTasks()) {
                for (var combinedScanTask : combinedScanTaskCloseableIterable) {
                    messageCount += combinedScanTask.estimatedRowsCount();
                    sizeBytes += combinedScanTask.sizeBytes();
                    filesCount += combinedScanTask.filesCount();
                }
            }
            return new SizeEstimate(tableIdentifier, from, to, messageCount, sizeBytes, filesCount);
        } else {
            return new SizeEstimate(tableIdentifier, from, to, 0L, 0L, 0);
        }
    }

    public Indexable toIndexable(Record record) throws IOException {
        // Parses the JSON bytes of the raw column as an IndexDocument and turns it into a message
        // with the injected factory; malformed JSON surfaces as an IOException.
        final byte[] raw = ((ByteBuffer) record.getField("raw")).array();
        return objectMapper.readValue(raw, IndexDocument.class).toMessage(messageFactory);
    }

    /**
     * The ids of the streams that the record's message was stored for.
     */
    public List<String> streamIds(Record record) throws IOException {
        final byte[] raw = ((ByteBuffer) record.getField("raw")).array();
        return objectMapper.readValue(raw, IndexDocument.class).getStreams();
    }

    /**
     * For an absent table, returns null bounds and a count of 0. Otherwise it evaluates min and
     * max of timestamp and count(*) over each data file's statistics, without reading the data.
     */
    public TableStatistics getTableStatistics(TableIdentifier tableIdentifier) throws IOException {
        if (!catalog.tableExists(tableIdentifier)) {
            return new TableStatistics(null, null, 0L);
        }

        // The aggregates are bound against the fixed IcebergCatalogSchema.SCHEMA, and result
        // positions 0, 1 and 2 follow the order of this list.
        final AggregateEvaluator aggregateEvaluator = AggregateEvaluator.create(
                IcebergCatalogSchema.SCHEMA,
                List.of(Expressions.min("timestamp"), Expressions.max("timestamp"), Expressions.countStar())
        );

        final Table table = this.catalog.loadTable(tableIdentifier);
        // includeColumnStats makes the planned files carry the bounds and counts that the
        // evaluator consumes.
        try (final CloseableIterable<FileScanTask> tasks = table.newScan().includeColumnStats().planFiles()) {
            tasks.forEach(task -> aggregateEvaluator.update(task.file()));
        }

        final StructLike result = aggregateEvaluator.result();
        // The aggregate holds microseconds since the epoch, so 1,500,000 becomes an Instant 1.5
        // seconds past the epoch; a null aggregate stays null.
        final Instant minTimestamp = Optional.ofNullable(result.get(0, Long.class))
                .map(DateTimeUtil::timestamptzFromMicros)
                .map(OffsetDateTime::toInstant)
                .orElse(null);
        final Instant maxTimestamp = Optional.ofNullable(result.get(1, Long.class))
                .map(DateTimeUtil::timestamptzFromMicros)
                .map(OffsetDateTime::toInstant)
                .orElse(null);
        final Long recordCount = result.get(2, Long.class);

        return new TableStatistics(minTimestamp, maxTimestamp, recordCount);
    }

    /**
     * Assisted-injection factory in which the caller passes the catalog and the injector fills in
     * the other constructor arguments.
     */
    public interface Factory {
        @Nonnull
        DataWarehouseReader create(IcebergCatalog catalog);
    }
}
