/*
 * Blocks deleting a stream that the data lake catalog still links to data: checkGuard looks up the
 * stream's catalog entry and throws StreamGuardException if any of its checks fails.
 */
package org.zennoren.plugins.datalake.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.zennoren.plugins.datalake.CatalogEntry;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.graylog2.streams.StreamDeletionGuard;
import org.graylog2.streams.StreamGuardException;

@Singleton
public class DataLakeStreamDeletionGuard implements StreamDeletionGuard {

    private final DataLakeCatalogService catalogService;

    @Inject
    public DataLakeStreamDeletionGuard(DataLakeCatalogService catalogService) {
        this.catalogService = catalogService;
    }

    @Override
    public void checkGuard(final String streamId) throws StreamGuardException {
        final Optional<CatalogEntry> optionalCatalogEntry = catalogService.findByStreamId(streamId);
        if (optionalCatalogEntry.isPresent()) {
            final CatalogEntry catalogEntry = optionalCatalogEntry.get();
            // Any one of the three checks blocks deletion. A null record count counts as zero, so
            // deletion goes ahead when the entry has routing off, no table identifier and a null
            // or zero count, or when there is no entry at all.
            if (catalogEntry.dataLakeEnabled() ||
                    catalogEntry.icebergTableIdentifier() != null ||
                    (catalogEntry.recordCount() != null && catalogEntry.recordCount() > 0L)
            ) {
                throw new StreamGuardException("Not able to delete " + streamId + ". Stream is routing data into the data lake. Please disable data lake and delete the complete archive");
            }
        }
    }
}
