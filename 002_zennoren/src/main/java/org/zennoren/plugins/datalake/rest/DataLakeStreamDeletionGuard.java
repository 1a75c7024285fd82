package org.zennoren.plugins.datawarehouse.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;
import org.graylog2.streams.StreamDeletionGuard;
import org.graylog2.streams.StreamGuardException;

@Singleton
public class DataWarehouseStreamDeletionGuard implements StreamDeletionGuard {

    private final DataWarehouseCatalogService catalogService;

    @Inject
    public DataWarehouseStreamDeletionGuard(DataWarehouseCatalogService catalogService) {
        this.catalogService = catalogService;
    }

    @Override
    public void checkGuard(final String streamId) throws StreamGuardException {
        final Optional<CatalogEntry> optionalCatalogEntry = catalogService.findByStreamId(streamId);
        // A stream with no catalog entry is never blocked from deletion.
        if (optionalCatalogEntry.isPresent()) {
            final CatalogEntry catalogEntry = optionalCatalogEntry.get();
            // Deletion is refused if warehousing is on, an Iceberg table exists, or any records
            // were stored. A null record count counts as no records.
            if (catalogEntry.dataWareHouseEnabled() ||
                    catalogEntry.icebergTableIdentifier() != null ||
                    (catalogEntry.recordCount() != null && catalogEntry.recordCount() > 0L)
            ) {
                // The message uses the last known title, which may differ from the stream's
                // current title.
                throw new StreamGuardException("Not able to delete " + catalogEntry.lastKnownStreamTitle() + ". Stream is routing data into the data warehouse. Please disable data warehouse and delete the complete archive");
            }
        }
    }
}
