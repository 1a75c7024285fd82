/*
 * Guice module that registers the Athena data lake implementations, but only when external data
 * lake search is enabled; otherwise configure binds nothing. Athena's query service, schema
 * service, type mapper, retrieval operation and estimation function are contributed to shared maps
 * keyed by DataLakeStorageType.ATHENA, so shared code can look up the implementation by storage
 * type. It also adds an info provider to a shared set and binds the page size, credentials REST
 * resource and repository, telemetry supplier and connection provider.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena;

import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import org.zennoren.plugins.datalake.DataLakeEstimationFunction;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.externaldatalake.ExternalDataLakeEstimationFunction;
import org.zennoren.plugins.datalake.externaldatalake.api.SqlQueryService;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.DataLakeTypeMapper;
import org.zennoren.plugins.datalake.externaldatalake.api.schema.SchemaService;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.config.AthenaDataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaConnectionProvider;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaCredentialsRepository;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaCredentialsRepositoryImpl;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.rest.AthenaCredentialsResource;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema.AthenaClientDataLakeTypeMapper;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema.AthenaSqlSchemaService;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema.CachedAthenaSqlSchemaService;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema.StructColumnTypeParser;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOperation;
import org.zennoren.plugins.telemetry.suppliers.ExternalDataLakeConnectorsMetricsSupplier;
import org.graylog2.plugin.VersionAwareModule;

public class AthenaModule extends VersionAwareModule {

    /**
     * Injected into AthenaAwsSdkSqlQueryExecutor as the number of rows requested per results page.
     */
    private final Integer resultsPerPage = 1000;
    private final boolean externalDataLakeSearchEnabled;

    public AthenaModule(boolean externalDataLakeSearchEnabled) {
        this.externalDataLakeSearchEnabled = externalDataLakeSearchEnabled;
    }

    @Override
    protected void configure() {
        if (externalDataLakeSearchEnabled) {
            // The name must match the @Named qualifier on the executor's constructor, or injection
            // of the executor fails.
            bind(Integer.class).annotatedWith(Names.named("athena_results_per_page")).toInstance(resultsPerPage);
            bind(StructColumnTypeParser.class);

            // The named binding uses the uncached AthenaSqlSchemaService, while the storage-type
            // map below uses CachedAthenaSqlSchemaService.
            bind(SchemaService.class).annotatedWith(Names.named("athena_schema_service"))
                    .to(AthenaSqlSchemaService.class);
            // Each MapBinder merges entries from every module that binds the same key and value
            // types, so other storage types can share these maps; a second binding for ATHENA in
            // the same map would fail when the injector is created.
            MapBinder<DataLakeStorageType, SqlQueryService> sqlQueryServiceProvider = MapBinder.newMapBinder(
                    binder(), DataLakeStorageType.class, SqlQueryService.class);
            sqlQueryServiceProvider.addBinding(DataLakeStorageType.ATHENA).to(AthenaAwsSdkQueryService.class);

            MapBinder<DataLakeStorageType, SchemaService> schemaServiceProvider = MapBinder.newMapBinder(binder(),
                    DataLakeStorageType.class, SchemaService.class);
            schemaServiceProvider.addBinding(DataLakeStorageType.ATHENA)
                    .to(CachedAthenaSqlSchemaService.class);

            MapBinder<DataLakeStorageType, DataLakeTypeMapper> typeMapperProvider = MapBinder.newMapBinder(binder(),
                    DataLakeStorageType.class, DataLakeTypeMapper.class);
            typeMapperProvider.addBinding(DataLakeStorageType.ATHENA).to(AthenaClientDataLakeTypeMapper.class);

            Multibinder<DataLakeInfoProvider> dataLakeInfoProvidersBinder = Multibinder.newSetBinder(
                    binder(), DataLakeInfoProvider.class);
            dataLakeInfoProvidersBinder.addBinding().to(AthenaDataLakeInfoProvider.class);

            // AthenaRetrievalOperation reports ATHENA from getDataLakeStorageType, matching the
            // key it is registered under here.
            MapBinder.newMapBinder(binder(), DataLakeStorageType.class, DataLakeRetrievalOperation.class)
                    .addBinding(DataLakeStorageType.ATHENA).to(AthenaRetrievalOperation.class);

            final MapBinder<DataLakeStorageType, DataLakeEstimationFunction> estimationFunctionMapBinder =
                    MapBinder.newMapBinder(binder(), DataLakeStorageType.class, DataLakeEstimationFunction.class);
            // Athena reuses the shared external data lake estimation function rather than an
            // Athena-specific one.
            estimationFunctionMapBinder.addBinding(DataLakeStorageType.ATHENA).to(ExternalDataLakeEstimationFunction.class);

            addRestResource(AthenaCredentialsResource.class);
            bind(AthenaCredentialsRepository.class).to(AthenaCredentialsRepositoryImpl.class);

            // Registered only when search is enabled, together with the rest of the Athena
            // bindings.
            addTelemetryMetricProvider("External Data Lake Connectors Metrics", ExternalDataLakeConnectorsMetricsSupplier.class);

            bind(AthenaConnectionProvider.class);
        }
    }
}
