/*
 * Turns data lake settings into a MongoDBCatalog each time create is called. create asks the
 * IcebergIOFactory for a FileIO, initializes it with the settings' Iceberg properties before the
 * catalog receives it, and pairs it with the table and namespace collections and a map of default
 * table properties. Every catalog built here gets the same name and the same two collections,
 * whatever settings it was built from.
 */
package org.zennoren.plugins.datalake.iceberg;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.apache.iceberg.TableProperties;
import org.apache.iceberg.io.FileIO;
import org.graylog2.database.MongoCollections;
import org.zennoren.plugins.datalake.iceberg.io.IcebergIOFactory;

/**
 * Builds the MongoDB catalog for the active backend: the backend's FileIO set up with the
 * backend's Iceberg properties, the data lake location as warehouse, and the Parquet sizes of the
 * settings as the properties every table gets.
 */
@Singleton
public class MongoDBCatalogFactory {
    public static final String CATALOG_NAME = "data_lake";
    public static final String TABLES_COLLECTION_NAME = "data_lake_catalog_tables";
    public static final String NAMESPACES_COLLECTION_NAME = "data_lake_catalog_namespaces";

    private final MongoCollections mongoCollections;
    private final IcebergIOFactory ioFactory;

    @Inject
    public MongoDBCatalogFactory(MongoCollections mongoCollections, IcebergIOFactory ioFactory) {
        this.mongoCollections = mongoCollections;
        this.ioFactory = ioFactory;
    }

    public MongoDBCatalog create(DataLakeIcebergSettings settings) {
        final FileIO io = ioFactory.create(settings);
        // Iceberg expects initialize to run once on a new FileIO before use; doing it here means
        // the catalog is only ever handed a configured one.
        io.initialize(settings.icebergProperties());
        return new MongoDBCatalog(CATALOG_NAME,
                settings.dataLakeLocation(),
                io,
                mongoCollections.collection(TABLES_COLLECTION_NAME, MongoDBCatalogTableDTO.class),
                mongoCollections.collection(NAMESPACES_COLLECTION_NAME, MongoDBCatalogTableNamespacePropertiesDTO.class),
                tableProperties(settings));
    }

    private static Map<String, String> tableProperties(DataLakeIcebergSettings settings) {
        final Map<String, String> properties = new HashMap<>();
        // Only positive sizes become table properties; zero or a negative value leaves the key
        // out, so Iceberg's default applies. For example a size of 1048576 is stored as the string
        // "1048576".
        if (settings.parquetRowGroupSize() > 0) {
            properties.put(TableProperties.PARQUET_ROW_GROUP_SIZE_BYTES, String.valueOf(settings.parquetRowGroupSize()));
        }
        if (settings.parquetPageSize() > 0) {
            properties.put(TableProperties.PARQUET_PAGE_SIZE_BYTES, String.valueOf(settings.parquetPageSize()));
        }
        return properties;
    }
}
