/*
 * Builds Iceberg settings on demand from the currently active data-warehouse backend. Each call to
 * get reads the backend service afresh: it looks up the active backend id, loads that backend, and
 * maps its settings DTO into a settings record. The DTO turns its own values into Iceberg catalog
 * properties, using the encrypted-value service and the data directory. When there is no active
 * backend, or it cannot be found, the empty, disabled settings are returned.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.zennoren.plugins.datawarehouse.DataWarehouseBackendConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.graylog2.Configuration;
import org.graylog2.security.encryption.EncryptedValueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseIcebergSettingsProvider implements Provider<DataWarehouseIcebergSettings> {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseIcebergSettingsProvider.class);

    private final DataWarehouseBackendService backendService;
    private final EncryptedValueService encryptedValueService;

    private final String dataDir;

    @Inject
    public DataWarehouseIcebergSettingsProvider(DataWarehouseBackendService backendService, EncryptedValueService encryptedValueService, Configuration graylogConfig) {
        this.encryptedValueService = encryptedValueService;
        // The data directory is read once at construction; later changes to the configuration are
        // not seen.
        this.dataDir = graylogConfig.getDataDir().toString();
        this.backendService = backendService;
    }

    /**
     * Resolves the full settings each time, including the backend lookup, just to read the flag.
     */
    public boolean isEnabled() {
        return get().enabled();
    }

    @Override
    public DataWarehouseIcebergSettings get() {
        final DataWarehouseConfig config = backendService.getConfig();
        // No active backend means the data warehouse is off, so the disabled empty settings are
        // returned.
        if (config.activeBackend() == null) {
            return DataWarehouseIcebergSettings.empty();
        }
        final Optional<DataWarehouseBackendConfig> backend = backendService.getBackend(config.activeBackend());
        if (backend.isEmpty()) {
            return DataWarehouseIcebergSettings.empty();
        }
        final DataWarehouseBackendSettingsDTO backendSettingsDTO = backend.get().settings();
        // Enabled is true whenever an active backend was found, even if its type string maps to
        // UNKNOWN.
        return new DataWarehouseIcebergSettings(
                DataWarehouseIcebergSettings.Type.fromString(backendSettingsDTO.type()),
                true,
                backendSettingsDTO.warehouseLocation(),
                backend.get().id(),
                backendSettingsDTO.toIcebergProperties(encryptedValueService, dataDir)
        );
    }
}
