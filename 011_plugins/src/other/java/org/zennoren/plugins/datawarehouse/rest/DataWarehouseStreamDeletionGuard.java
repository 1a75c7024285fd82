/*
 * Blocks deletion of a stream while it still routes data into the data warehouse. checkGuard looks
 * up the stream's archiving configuration and throws StreamGuardException to refuse; returning
 * normally lets the deletion go ahead.
 */
package org.zennoren.plugins.datawarehouse.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.graylog2.streams.StreamDeletionGuard;
import org.graylog2.streams.StreamGuardException;

@Singleton
public class DataWarehouseStreamDeletionGuard implements StreamDeletionGuard {

    private final DataWarehouseConfigurationService dataWarehouseConfigurationService;

    @Inject
    public DataWarehouseStreamDeletionGuard(DataWarehouseConfigurationService dataWarehouseConfigurationService) {
        this.dataWarehouseConfigurationService = dataWarehouseConfigurationService;
    }

    @Override
    public void checkGuard(String streamId) throws StreamGuardException {
        // When the stream has no configuration, there is nothing to protect, and the method
        // returns without throwing.
        final Optional<DataWarehouseArchivingConfiguration> dwhConfig = dataWarehouseConfigurationService.getByStreamId(streamId);

        if (dwhConfig.isPresent()) {
            final DataWarehouseArchivingConfiguration config = dwhConfig.get();

            // A configuration that exists but is disabled also allows deletion. The message uses
            // the stored last known title, not a fresh lookup.
            if (config.enabled()) {
                throw new StreamGuardException("Can't delete! Stream " + config.lastKnownStreamTitle() + ", is routing data into the data warehouse. Please delete the data warehouse archive first.");
            }
        }
    }
}
