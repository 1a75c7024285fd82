/*
 * Defines access to the Data Lake configuration, its enabled state and the stored backend
 * configurations. Backends are listed, saved, looked up by ID or title, and deleted by ID. Lookups
 * and deletion return an `Optional`. `COLLECTION_NAME` names the Mongo collection for the
 * backends.
 */
package org.zennoren.plugins.datalake;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.datalake.backend.DataLakeBackendConfig;

public interface DataLakeBackendService {
    String COLLECTION_NAME = "data_lake_backends";

    DataLakeConfig getConfig();

    boolean isEnabled();

    boolean isEnabled(final DataLakeConfig config);

    DataLakeConfig writeConfig(@NotNull final DataLakeConfig config);

    List<DataLakeBackendConfig> allBackends();

    DataLakeBackendConfig saveBackend(DataLakeBackendConfig backendConfig);

    Optional<DataLakeBackendConfig> getBackend(final String backendId);

    Optional<DataLakeBackendConfig> findBackendByTitle(final String title);

    Optional<DataLakeBackendConfig> deleteBackend(final String backendId);
}
