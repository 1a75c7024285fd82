/*
 * Turns the stored Athena connections into external data lake entries, reading the whole
 * repository on every call. Connections added or deleted therefore show up at once. Inactive
 * connections are not filtered out; they are listed with their active flag.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.config;

import jakarta.inject.Inject;

import java.util.List;

import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeType;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaCredentialsRepository;

/**
 * Lists every stored Athena connection as an external data lake; its id is the connection's id.
 */
public class AthenaDataLakeInfoProvider implements DataLakeInfoProvider {
    private final AthenaCredentialsRepository credentialsRepository;

    @Inject
    public AthenaDataLakeInfoProvider(AthenaCredentialsRepository credentialsRepository) {
        this.credentialsRepository = credentialsRepository;
    }

    @Override
    public List<DataLakeInfo> getDataLakesInfo() {
        // Produces one entry per stored connection, typed EXTERNAL with ATHENA storage and
        // carrying the connection's stream. An empty repository gives an empty list.
        return credentialsRepository.findAll().stream()
                .map(credentials -> new DataLakeInfo(credentials.id(), DataLakeType.EXTERNAL, credentials.title(),
                        credentials.active(), DataLakeStorageType.ATHENA, credentials.streamId()))
                .toList();
    }
}
