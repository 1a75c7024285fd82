/*
 * Estimates how many rows, bytes and files a time range covers in each stream's Iceberg table,
 * ahead of a restore. The per-stream method looks up the stream's catalog entry through
 * DataWarehouseCatalogService, then gets the estimate from the active Iceberg catalog using a
 * reader built by the injected factory. The set method calls it once per stream and sums the
 * results into one overview.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimate;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.TimeRangeFilterExpression;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataWarehouseEstimationService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseEstimationService.class);

    private final DataWarehouseRuntimeService runtimeService;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseReader.Factory readerFactory;

    @Inject
    public DataWarehouseEstimationService(DataWarehouseRuntimeService runtimeService,
                                          DataWarehouseCatalogService catalogService,
                                          DataWarehouseReader.Factory readerFactory) {
        this.runtimeService = runtimeService;
        this.catalogService = catalogService;
        this.readerFactory = readerFactory;
    }

    /**
     * The counters are AtomicLong because the forEach lambda can only capture effectively final
     * locals. For example, streams estimated at 100 rows, 1,000 bytes, 2 files and 50 rows, 500
     * bytes, 1 file give totals of 150, 1,500 and 3. An empty set yields an empty map and zero
     * totals, and an exception for any stream aborts the whole overview.
     */
    public SizeEstimatesOverview estimateSize(final Set<String> streamIds, final TimeRangeFilterExpression timeRangeFilterExpression) {
        final Map<String, SizeEstimate> sizeEstimatesById = new HashMap<>();
        final var totalRowCount = new AtomicLong(0);
        final var totalSizeBytes = new AtomicLong(0);
        final var totalFilesCount = new AtomicLong(0);
        streamIds.forEach(streamId -> {
            final var estimatedSize = this.estimateSize(streamId, timeRangeFilterExpression);
            totalRowCount.addAndGet(estimatedSize.rowCount());
            totalSizeBytes.addAndGet(estimatedSize.sizeBytes());
            totalFilesCount.addAndGet(estimatedSize.filesCount());
            sizeEstimatesById.put(streamId, estimatedSize);
        });
        return new SizeEstimatesOverview(
                timeRangeFilterExpression.from(),
                timeRangeFilterExpression.to(),
                sizeEstimatesById,
                totalRowCount.get(),
                totalSizeBytes.get(),
                totalFilesCount.get()
        );
    }

    /**
     * Throws IllegalArgumentException when the stream has no catalog entry; that check sits
     * outside the try, so it is not wrapped. Returns zero estimates, keeping the last known title,
     * when the entry has no table identifier or no catalog is active.
     */
    @VisibleForTesting
    SizeEstimate estimateSize(final String streamId, final TimeRangeFilterExpression timeRangeFilterExpression) {
        final var catalogEntry = this.catalogService.findByStreamId(streamId)
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Could not find archive with id %s", streamId)));
        final TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
        if (tableIdentifier == null) {
            return new SizeEstimate(catalogEntry.lastKnownStreamTitle(), null, 0L, 0L, 0);
        }
        try {
            final Optional<IcebergCatalog> optionalActiveCatalog = this.runtimeService.activeCatalog();
            if (optionalActiveCatalog.isEmpty()) {
                LOG.warn("No active Data Warehouse catalog");
                return new SizeEstimate(catalogEntry.lastKnownStreamTitle(), tableIdentifier, 0L, 0L, 0);
            } else {
                final IcebergCatalog catalog = optionalActiveCatalog.get();
                // A new reader is created for every estimate, from whichever catalog is active at
                // that moment.
                final DataWarehouseReader dataWarehouseReader = this.readerFactory.create(catalog);
                return dataWarehouseReader.estimateTimeRange(catalogEntry.lastKnownStreamTitle(), tableIdentifier, timeRangeFilterExpression);
            }
        } catch (Exception e) {
            // The exception is passed last, after the values for the placeholders, so SLF4J logs
            // it with its stack trace; it is then rethrown wrapped in a RuntimeException.
            LOG.error("Unable to estimate document count for restoring range [{}, {}] from iceberg table \"{}\"",
                    timeRangeFilterExpression.from(), timeRangeFilterExpression.to(), tableIdentifier,  e);
            throw new RuntimeException(e);
        }
    }
}
