/*
 * Estimates the size of a stream's Iceberg table for a filter. It resolves the stream to its
 * catalog entry, takes the active Iceberg catalog from the runtime service, and asks a
 * DataLakeReader built on that catalog. A stream whose entry has no table, or a runtime without an
 * active catalog, yields an all-zero SizeEstimate instead of an error.
 */
package org.zennoren.plugins.datalake;

import jakarta.inject.Inject;

import java.util.Optional;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.archive.DataLakeReader;
import org.zennoren.plugins.datalake.archive.SizeEstimate;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalDataLakeEstimationFunction implements DataLakeEstimationFunction {

    private static final Logger LOG = LoggerFactory.getLogger(InternalDataLakeEstimationFunction.class);

    private final DataLakeRuntimeService runtimeService;

    private final DataLakeCatalogService catalogService;

    private final DataLakeReader.Factory readerFactory;

    @Inject
    public InternalDataLakeEstimationFunction(final DataLakeRuntimeService dataLakeRuntimeService,
                                              final DataLakeCatalogService dataLakeCatalogService,
                                              final DataLakeReader.Factory readerFactory) {
        this.runtimeService = dataLakeRuntimeService;
        this.catalogService = dataLakeCatalogService;
        this.readerFactory = readerFactory;
    }

    @Override
    public SizeEstimate estimateSizeForStream(final String dataLakeId,
                                              final String streamId,
                                              final DataLakeFilter dataLakeFilter) {
        // This lookup runs before the try block, so its IllegalArgumentException reaches the
        // caller unwrapped and unlogged. The message reports the stream id as the archive id.
        final CatalogEntry catalogEntry = catalogService.findByStreamId(streamId)
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Could not find archive with id %s", streamId)));

        TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
        String streamTitle = catalogService.getStreamTitle(streamId);

        // An entry without a table identifier leaves nothing to read, so the result is zero counts
        // with a null identifier.
        if (tableIdentifier == null) {
            return new SizeEstimate(streamTitle, null, 0, 0, 0);
        }

        try {
            final Optional<IcebergCatalog> optionalActiveCatalog = runtimeService.activeCatalog();
            if (optionalActiveCatalog.isEmpty()) {
                LOG.warn("No active Data Lake catalog");
                return new SizeEstimate(streamTitle, tableIdentifier, 0, 0, 0);
            }

            final IcebergCatalog catalog = optionalActiveCatalog.get();
            // A new reader is made on every call from whichever catalog is active now, so a
            // catalog change applies to the next estimate.
            final DataLakeReader dataLakeReader = readerFactory.create(catalog);

            return dataLakeReader.estimateTimeRange(streamTitle,
                    tableIdentifier,
                    dataLakeFilter.icebergFilter());
        } catch (Exception e) {
            LOG.error("Unable to estimate document count for restoring range [{}, {}] from iceberg table \"{}\"", dataLakeFilter.from(), dataLakeFilter.to(), tableIdentifier, e);
            throw new RuntimeException(e);
        }
    }

}
