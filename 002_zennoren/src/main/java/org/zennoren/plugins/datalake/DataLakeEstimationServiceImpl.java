/*
 * Builds a size overview for a set of streams by estimating each stream separately and summing
 * their row, byte and file counts. For each stream it looks up the data lake's storage type across
 * all registered info providers, then delegates to the estimation function bound for that type.
 * The overview carries the filter's from/to range, the per-stream estimates keyed by stream id,
 * and the totals.
 */
package org.zennoren.plugins.datalake;

import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.zennoren.plugins.datalake.archive.SizeEstimate;
import org.zennoren.plugins.datalake.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataLakeEstimationServiceImpl implements DataLakeEstimationService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeEstimationServiceImpl.class);

    private final Set<DataLakeInfoProvider> dataLakeInfoProviders;
    /**
     * Keyed by storage type; a type with no entry yields a default estimate rather than an error.
     */
    private final Map<DataLakeStorageType, DataLakeEstimationFunction> estimationFunctions;

    @Inject
    public DataLakeEstimationServiceImpl(Set<DataLakeInfoProvider> dataLakeInfoProviders, Map<DataLakeStorageType, DataLakeEstimationFunction> estimationFunctions) {
        this.dataLakeInfoProviders = dataLakeInfoProviders;
        this.estimationFunctions = estimationFunctions;
    }

    @Override
    public SizeEstimatesOverview estimateSize(String dataLakeId, Set<String> streamIds, DataLakeFilter dataLakeFilter) {

        final Map<String, SizeEstimate> sizeEstimatesById = new HashMap<>();

        // AtomicLong is used because locals captured by the lambda must be effectively final;
        // forEach on the set runs sequentially.
        final AtomicLong totalRowCount = new AtomicLong(0L);
        final AtomicLong totalSizeBytes = new AtomicLong(0L);
        final AtomicLong totalFilesCount = new AtomicLong(0L);

        // Example: two streams with 100 and 50 rows give totalRowCount 150. An empty set gives an
        // empty map and zero totals.
        streamIds.forEach(streamId -> {
            SizeEstimate estimatedSize = estimateSize(dataLakeId, streamId, dataLakeFilter);

            totalRowCount.addAndGet(estimatedSize.rowCount());
            totalSizeBytes.addAndGet(estimatedSize.sizeBytes());
            totalFilesCount.addAndGet(estimatedSize.filesCount());

            sizeEstimatesById.put(streamId, estimatedSize);
        });
        return new SizeEstimatesOverview(
                dataLakeFilter.from(),
                dataLakeFilter.to(),
                sizeEstimatesById,
                totalRowCount.get(),
                totalSizeBytes.get(),
                totalFilesCount.get()
        );
    }

    @VisibleForTesting
    SizeEstimate estimateSize(String dataLakeId, String streamId, DataLakeFilter dataLakeFilter) {

        // Asks every provider for its data lakes on each call, so once per stream; the first info
        // with a matching id wins.
        final DataLakeStorageType storageType = dataLakeInfoProviders.stream()
                .flatMap(provider -> provider.getDataLakesInfo().stream())
                .filter(dataLakeInfo -> dataLakeInfo.id().equals(dataLakeId))
                .findFirst()
                .map(DataLakeInfo::storageType)
                .orElse(DataLakeStorageType.ICEBERG); // defaulting to ICEBERG when the data lake is unknown

        final DataLakeEstimationFunction estimationFunction = estimationFunctions.get(storageType);
        // A missing function logs a warning and returns a fixed default estimate, so one
        // unsupported type does not fail the whole overview.
        if (estimationFunction == null) {
            LOG.warn("No estimation function found for storage type {}", storageType);
            return new SizeEstimate("", null, 0L, 0L, 0);
        }

        return estimationFunction.estimateSizeForStream(dataLakeId, streamId, dataLakeFilter);
    }
}
