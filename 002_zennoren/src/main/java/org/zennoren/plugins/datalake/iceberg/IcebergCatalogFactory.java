/*
 * Builds an IcebergCatalog for a settings object by getting a MongoDBCatalog from the injected
 * factory and wrapping it in a DefaultIcebergCatalog. The catalog also receives the settings'
 * backend id and the shared ObjectMapper.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

@Singleton
public class IcebergCatalogFactory {

    private final MongoDBCatalogFactory dbCatalogFactory;
    private final ObjectMapper objectMapper;

    @Inject
    public IcebergCatalogFactory(MongoDBCatalogFactory mongoDBCatalogFactory, ObjectMapper objectMapper) {
        this.dbCatalogFactory = mongoDBCatalogFactory;
        this.objectMapper = objectMapper;
    }

    /**
     * Each call creates a new catalog, which the caller then owns and closes.
     */
    public IcebergCatalog create(DataLakeIcebergSettings settings) {
        final MongoDBCatalog dbCatalog = dbCatalogFactory.create(settings);
        return new DefaultIcebergCatalog(dbCatalog, settings.backendId(), objectMapper);
    }
}
