package org.zennoren.plugins.datalake.rest;

import jakarta.inject.Inject;

import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.graylog2.streams.StreamDeletionGuard;
import org.graylog2.streams.StreamGuardException;

/**
 * Keeps a stream that still sends messages to the Data Lake, or whose Data Lake table still holds
 * data, from being deleted: its data would be left without a stream to find or delete it by.
 */
public class DataLakeStreamDeletionGuard implements StreamDeletionGuard {
    private final DataLakeConfigurationService configurationService;
    private final DataLakeCatalogService catalogService;

    @Inject
    public DataLakeStreamDeletionGuard(DataLakeConfigurationService configurationService, DataLakeCatalogService catalogService) {
        this.configurationService = configurationService;
        this.catalogService = catalogService;
    }

    @Override
    public void checkGuard(String streamId) throws StreamGuardException {
        if (configurationService.getByStreamId(streamId).map(DataLakeArchivingConfiguration::enabled).orElse(false)) {
            throw new StreamGuardException("The stream sends messages to the Data Lake. Disable the Data Lake for the stream first.");
        }
        final boolean hasData = catalogService.findByStreamId(streamId)
                .filter(entry -> entry.icebergTableIdentifier() != null)
                .map(entry -> entry.recordCount() == null || entry.recordCount() > 0)
                .orElse(false);
        if (hasData) {
            throw new StreamGuardException("The stream has data in the Data Lake. Delete its Data Lake data first.");
        }
    }
}
