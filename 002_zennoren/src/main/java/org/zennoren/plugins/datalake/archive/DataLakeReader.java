/*
 * Reads archived records and statistics from Iceberg tables of a single IcebergCatalog given
 * through an assisted factory. readArchive pushes the Iceberg filter into the table read and, when
 * present, wraps the result with in-memory filters combined by AND or by any-match.
 * estimateTimeRange sums planner estimates for a filtered scan without reading rows, and
 * getTableStatistics computes min/max timestamp and record count from data file column statistics.
 * The iterables returned by readArchive are CloseableIterable and must be closed by the caller.
 */
package org.zennoren.plugins.datalake.archive;

import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.iceberg.CombinedScanTask;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableScan;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.expressions.AggregateEvaluator;
import org.apache.iceberg.expressions.Expressions;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.util.DateTimeUtil;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;

public class DataLakeReader {

    private final IcebergCatalog catalog;

    @Inject
    public DataLakeReader(@Assisted final IcebergCatalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Reads records from an Iceberg table applying an Iceberg filter at read time.
     */
    public CloseableIterable<Record> readArchive(final TableIdentifier tableIdentifier, final IcebergFilter icebergFilter) {
        final var table = catalog.loadTable(tableIdentifier);
        // The filter expression is applied by the Iceberg reader itself, so non-matching data can
        // be skipped before records are produced.
        return IcebergGenerics.read(table).where(icebergFilter.toExpression()).build();
    }

    /**
     * Reads records from an Iceberg table applying Iceberg and in-memory Data Lake filters, if needed.
     * With the AND operator all in-memory filters must match, otherwise any of them.
     */
    public CloseableIterable<Record> readArchive(final TableIdentifier tableIdentifier, final DataLakeFilter dataLakeFilter) {
        // The Iceberg filter runs first; in-memory filters then check each record that passed it,
        // e.g. with AND and two filters a record must satisfy both.
        final var records = readArchive(tableIdentifier, dataLakeFilter.icebergFilter());
        final var inMemoryFilters = dataLakeFilter.inMemoryFilters();
        if (inMemoryFilters.isEmpty()) {
            return records;
        } else if (dataLakeFilter.operator() == RetrievalFilter.Operator.AND) {
            Predicate<Record> inMemoryPredicate = (Record record) -> inMemoryFilters.stream().allMatch(inMemoryFilter -> inMemoryFilter.filter(record));
            return CloseableIterable.filter(records, inMemoryPredicate);
        } else {
            Predicate<Record> inMemoryPredicate = (Record record) -> inMemoryFilters.stream().anyMatch(inMemoryFilter -> inMemoryFilter.filter(record));
            return CloseableIterable.filter(records, inMemoryPredicate);
        }
    }

    /**
     * Sums row, byte and file estimates over the planned scan tasks; with a null catalog or a
     * missing table all three are zero.
     */
    public SizeEstimate estimateTimeRange(final String name, final TableIdentifier tableIdentifier, final IcebergFilter icebergFilter) throws IOException {
        if (!Objects.isNull(catalog) && catalog.tableExists(tableIdentifier)) {
            final Table table = catalog.loadTable(tableIdentifier);

            TableScan scan = table.newScan()
                    .filter(icebergFilter.toExpression());

            long messageCount = 0L;
            long sizeBytes = 0L;
            int filesCount = 0;

            // planTasks returns a CloseableIterable, so try-with-resources releases planning
            // resources even when summing fails.
            try (final CloseableIterable<CombinedScanTask> iterable = scan.planTasks()) {
                for (final CombinedScanTask task : iterable) {
                    // These are planner estimates from file metadata, not counts from reading
                    // records.
                    messageCount += task.estimatedRowsCount();
                    sizeBytes += task.sizeBytes();
                    filesCount += task.filesCount();
                }
            }

            return new SizeEstimate(name, tableIdentifier, messageCount, sizeBytes, filesCount);
        }

        return new SizeEstimate(name, tableIdentifier, 0L, 0L, 0);
    }

    /**
     * A missing table yields null timestamps and a count of 0 instead of an exception.
     */
    public TableStatistics getTableStatistics(final TableIdentifier tableIdentifier) throws IOException {

        if (!catalog.tableExists(tableIdentifier)) {
            return new TableStatistics(null, null, 0L);
        }

        final Table table = catalog.loadTable(tableIdentifier);

        // Compute min/max timestamps and the record count from the data files of a scan with column stats.
        final var aggregateEvaluator = AggregateEvaluator.create(table.schema(),
                List.of(Expressions.min("timestamp"), Expressions.max("timestamp"), Expressions.countStar()));

        try (final CloseableIterable<FileScanTask> tasks = table.newScan()
                .includeColumnStats()
                .planFiles()) {
            // Each data file updates the aggregates from its column statistics only, which is why
            // includeColumnStats is requested.
            tasks.forEach(task -> aggregateEvaluator.update(task.file()));
        }

        final var result = aggregateEvaluator.result();
        // The timestamp column is held in microseconds, e.g. 1_700_000_000_000_000 becomes the
        // Instant at epoch second 1_700_000_000; a null aggregate becomes null.
        final var minTimestamp = Optional.ofNullable(result.get(0, Long.class)).map(DateTimeUtil::timestamptzFromMicros).map(OffsetDateTime::toInstant).orElse(null);
        final var maxTimestamp = Optional.ofNullable(result.get(1, Long.class)).map(DateTimeUtil::timestamptzFromMicros).map(OffsetDateTime::toInstant).orElse(null);
        final var recordCount = result.get(2, Long.class);

        return new TableStatistics(minTimestamp, maxTimestamp, recordCount);
    }

    /**
     * Assisted-injection factory that binds the reader to the given catalog.
     */
    public interface Factory {
        @Nonnull
        DataLakeReader create(IcebergCatalog catalog);
    }

}
