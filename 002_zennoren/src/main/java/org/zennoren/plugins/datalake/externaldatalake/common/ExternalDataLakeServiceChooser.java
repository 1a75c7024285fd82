/*
 * Resolves, for a data lake id, which schema service, type mapper or SQL query service handles it.
 * Each choose method walks the injected info providers in the Set's iteration order and asks each
 * for its list of data lake info. The first entry whose id matches decides the storage type, and
 * that type is the key into the matching service map. All three methods share this lookup, so a
 * maintainer adding a service kind should copy the same loop.
 */
package org.zennoren.plugins.datalake.externaldatalake.common;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.externaldatalake.api.SqlQueryService;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.DataLakeTypeMapper;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;

public class ExternalDataLakeServiceChooser {

    /**
     * The three service maps are keyed by storage type, so one storage type maps to at most one
     * implementation of each kind.
     */
    private final Map<DataLakeStorageType, SchemaService> schemaServices;
    private final Map<DataLakeStorageType, DataLakeTypeMapper> typeMappers;
    private final Set<DataLakeInfoProvider> dataLakeInfoProviders;
    private final Map<DataLakeStorageType, SqlQueryService> sqlQueryServices;

    @Inject
    public ExternalDataLakeServiceChooser(Map<DataLakeStorageType, SchemaService> schemaServices,
                                          Map<DataLakeStorageType, DataLakeTypeMapper> typeMappers,
                                          Map<DataLakeStorageType, SqlQueryService> sqlQueryServices,
                                          Set<DataLakeInfoProvider> dataLakeInfoProviders) {
        // Nulls fail here at construction rather than later inside a lookup.
        this.schemaServices = Objects.requireNonNull(schemaServices);
        this.typeMappers = Objects.requireNonNull(typeMappers);
        this.sqlQueryServices = Objects.requireNonNull(sqlQueryServices);
        this.dataLakeInfoProviders = Objects.requireNonNull(dataLakeInfoProviders);
    }

    public Optional<DataLakeTypeMapper> chooseTypeMapperFor(String dataLakeId) {
        for (DataLakeInfoProvider dataLakeInfoProvider : dataLakeInfoProviders) {
            Optional<DataLakeInfo> dataLakeInfo = getDataLakeInfoFromProvider(dataLakeId, dataLakeInfoProvider);
            if (dataLakeInfo.isPresent()) {
                // The search stops at the first provider that knows the id. If the map has no
                // entry for its storage type, the result is empty even when a later provider would
                // also match.
                return Optional.ofNullable(typeMappers.get(dataLakeInfo.get().storageType()));
            }
        }
        return Optional.empty();
    }

    public Optional<SchemaService> chooseSchemaServiceFor(String dataLakeId) {
        for (DataLakeInfoProvider dataLakeInfoProvider : dataLakeInfoProviders) {
            Optional<DataLakeInfo> dataLakeInfo = getDataLakeInfoFromProvider(dataLakeId, dataLakeInfoProvider);
            if (dataLakeInfo.isPresent()) {
                return Optional.ofNullable(schemaServices.get(dataLakeInfo.get().storageType()));
            }
        }
        return Optional.empty();
    }

    public Optional<SqlQueryService> chooseSqlQueryServiceFor(String dataLakeId) {
        for (DataLakeInfoProvider dataLakeInfoProvider : dataLakeInfoProviders) {
            Optional<DataLakeInfo> dataLakeInfo = getDataLakeInfoFromProvider(dataLakeId, dataLakeInfoProvider);
            if (dataLakeInfo.isPresent()) {
                return Optional.ofNullable(sqlQueryServices.get(dataLakeInfo.get().storageType()));
            }
        }
        return Optional.empty();
    }

    private Optional<DataLakeInfo> getDataLakeInfoFromProvider(String dataLakeId,
                                                               DataLakeInfoProvider dataLakeInfoProvider) {
        // A provider returning null counts as knowing no data lakes, so the caller moves on to the
        // next provider.
        List<DataLakeInfo> dataLakesInfo = dataLakeInfoProvider.getDataLakesInfo();
        if (dataLakesInfo != null) {
            // If a provider lists the same id twice, findFirst keeps the earlier entry.
            return dataLakesInfo.stream()
                    .filter(info -> info.id().equals(dataLakeId))
                    .findFirst();
        }
        return Optional.empty();
    }
}
