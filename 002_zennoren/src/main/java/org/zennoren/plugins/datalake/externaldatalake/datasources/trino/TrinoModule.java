/*
 * Registers the Trino implementations with Guice, but only when the constructor flag is true; with
 * false, configure binds nothing. Each MapBinder entry is keyed by DataLakeStorageType.TRINO, so
 * code that looks up query, schema, type-mapping, retrieval or estimation services by storage type
 * gets the Trino classes. Other modules can add entries under other keys to the same maps. The
 * Multibinder adds the Trino info provider to a shared set of DataLakeInfoProvider instances.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino;

import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import org.zennoren.plugins.datalake.DataLakeEstimationFunction;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.externaldatalake.ExternalDataLakeEstimationFunction;
import org.zennoren.plugins.datalake.externaldatalake.api.SqlQueryService;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.DataLakeTypeMapper;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.config.TrinoDataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.connection.TrinoConnectionProvider;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema.JdbcMetadataTrinoSchemaService;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema.JooqDataLakeTypeMapper;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.schema.RowColumnTypeParser;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOperation;
import org.graylog2.plugin.VersionAwareModule;

public class TrinoModule extends VersionAwareModule {

    /**
     * Set once at construction and only read in configure.
     */
    private final boolean enableTrino;

    public TrinoModule(final boolean enableTrino) {
        this.enableTrino = enableTrino;
    }

    @Override
    protected void configure() {

        // When this is false, none of the Trino map entries or set members exist, so lookups by
        // TRINO find nothing.
        if (enableTrino) {

            // These bindings are explicit because the schema services and the query service have
            // them injected.
            bind(RowColumnTypeParser.class);
            bind(TrinoConnectionProvider.class);

            MapBinder<DataLakeStorageType, SqlQueryService> sqlQueryServiceProvider = MapBinder.newMapBinder(binder(), DataLakeStorageType.class, SqlQueryService.class);
            // Guice MapBinder rejects a second binding for the same key unless duplicates are
            // permitted, so TRINO can map to only one query service.
            sqlQueryServiceProvider.addBinding(DataLakeStorageType.TRINO).to(SimpleExternalTrinoService.class);

            MapBinder<DataLakeStorageType, SchemaService> schemaServiceProvider = MapBinder.newMapBinder(binder(), DataLakeStorageType.class, SchemaService.class);
            schemaServiceProvider.addBinding(DataLakeStorageType.TRINO).to(JdbcMetadataTrinoSchemaService.class);

            MapBinder<DataLakeStorageType, DataLakeTypeMapper> typeMapperProvider = MapBinder.newMapBinder(binder(), DataLakeStorageType.class, DataLakeTypeMapper.class);
            typeMapperProvider.addBinding(DataLakeStorageType.TRINO).to(JooqDataLakeTypeMapper.class);

            Multibinder<DataLakeInfoProvider> dataLakeInfoProvidersBinder = Multibinder.newSetBinder(binder(), DataLakeInfoProvider.class);
            dataLakeInfoProvidersBinder.addBinding().to(TrinoDataLakeInfoProvider.class);

            // The binder is not kept in a local, because this map gets only the TRINO entry in
            // this module.
            MapBinder.newMapBinder(binder(),
                    DataLakeStorageType.class,
                    DataLakeRetrievalOperation.class
            ).addBinding(DataLakeStorageType.TRINO).to(TrinoRetrievalOperation.class);

            // Trino reuses the generic external data lake estimation function rather than a
            // Trino-specific one.
            MapBinder<DataLakeStorageType, DataLakeEstimationFunction> estimationFunctionMapBinder = MapBinder.newMapBinder(binder(), DataLakeStorageType.class, DataLakeEstimationFunction.class);
            estimationFunctionMapBinder.addBinding(DataLakeStorageType.TRINO).to(ExternalDataLakeEstimationFunction.class);
        }
    }
}
