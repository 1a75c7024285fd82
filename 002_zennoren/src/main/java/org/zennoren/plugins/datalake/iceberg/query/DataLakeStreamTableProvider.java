/*
 * Resolves a stream id to its Iceberg Table. It looks up the stream's catalog entry, takes that
 * entry's Iceberg table identifier, and loads the table from whichever catalog the runtime service
 * reports as active. A stream with no catalog entry, or no active catalog, ends in
 * NotFoundException with a message naming which step failed.
 */
package org.zennoren.plugins.datalake.iceberg.query;

import jakarta.inject.Inject;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.CatalogEntry;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.DataLakeRuntimeService;
import org.graylog2.database.NotFoundException;

public class DataLakeStreamTableProvider {
    private final DataLakeRuntimeService runtimeService;
    private final DataLakeCatalogService catalogService;

    @Inject
    public DataLakeStreamTableProvider(DataLakeRuntimeService runtimeService, DataLakeCatalogService catalogService) {
        this.runtimeService = runtimeService;
        this.catalogService = catalogService;
    }

    public Table getTableFor(String streamId) throws NotFoundException {
        final TableIdentifier tableIdentifier = catalogService.findByStreamId(streamId)
                .map(CatalogEntry::icebergTableIdentifier)
                .orElseThrow(() -> new NotFoundException("Could not find archive for stream : " + streamId));
        if (tableIdentifier == null) {
            throw new NotFoundException("Could not find Data Lake table identifier for stream : " + streamId);
        }
        // The table is loaded from the active catalog on every call; this class keeps no cache, so
        // each query sees the catalog's current table.
        return runtimeService.activeCatalog()
                .map(catalog -> catalog.loadTable(tableIdentifier))
                .orElseThrow(() -> new NotFoundException("Active catalog not present"));
    }
}
