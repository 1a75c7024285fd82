/*
 * Builds DataLakeIcebergSettings on demand from the data lake backend currently marked active.
 * Each get() call reads the data lake config from DataLakeBackendService and looks up the active
 * backend by id. If either step comes up empty it falls back to the disabled settings. Otherwise
 * it combines the backend's type, location, id and derived Iceberg properties with the Parquet
 * sizes from the shared config.
 */
package org.zennoren.plugins.datalake.iceberg;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datalake.backend.DataLakeBackendSettingsDTO;
import org.graylog2.Configuration;
import org.graylog2.security.encryption.EncryptedValueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime settings for Iceberg based on the active data lake backend configuration.
 * <p>
 * The settings are retrieved every time {@link #get()} is called.
 */
public class DataLakeIcebergSettingsProvider implements Provider<DataLakeIcebergSettings> {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeIcebergSettingsProvider.class);

    private final DataLakeBackendService backendService;
    private final EncryptedValueService encryptedValueService;
    private final String dataDir;

    @Inject
    public DataLakeIcebergSettingsProvider(DataLakeBackendService backendService, EncryptedValueService encryptedValueService, Configuration graylogConfig) {
        this.encryptedValueService = encryptedValueService;
        // The data directory is read once at construction and then passed to every
        // toIcebergProperties call.
        this.dataDir = graylogConfig.getDataDir().toString();
        this.backendService= backendService;
    }

    /**
     * Runs the full lookup in get() on every call, so the result follows changes to the active
     * backend.
     */
    public boolean isEnabled() {
        return get().enabled();
    }

    @Override
    public DataLakeIcebergSettings get() {
        final DataLakeConfig config = backendService.getConfig();
        // With no active backend configured, the result is the disabled settings and not an error.
        if (config.activeBackend() == null) {
            return DataLakeIcebergSettings.empty();
        }

        final Optional<DataLakeBackendConfig> backend = backendService.getBackend(config.activeBackend());
        // The active id may name a backend that the service no longer returns, which also yields
        // the disabled settings.
        if (backend.isEmpty()) {
            return DataLakeIcebergSettings.empty();
        }

        final DataLakeBackendSettingsDTO backendSettingsDTO = backend.get().settings();
        // Any resolved backend is reported as enabled, even when its type string maps to UNKNOWN.
        return new DataLakeIcebergSettings(DataLakeIcebergSettings.Type.fromString(backendSettingsDTO.type()),
                true,
                backendSettingsDTO.dataLakeLocation(),
                backend.get().id(),
                config.parquetRowGroupSize(),
                config.parquetPageSize(),
                backendSettingsDTO.toIcebergProperties(encryptedValueService, dataDir));
    }
}
