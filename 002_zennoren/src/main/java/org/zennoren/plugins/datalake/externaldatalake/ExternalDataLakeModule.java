/*
 * Guice module that wires the external data lake features into the server when search over them is
 * enabled. It registers the SQL builder, a named eager query service, the Trino and Athena
 * datasource modules, a fields provider keyed by data lake type and a REST resource. It also
 * registers a message input with its transport, codec and checkpoint subtype. With the flag off,
 * only the jOOQ system properties and the executor provider take effect.
 */
package org.zennoren.plugins.datalake.externaldatalake;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import jakarta.inject.Named;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeFieldsProvider;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeType;
import org.zennoren.plugins.datalake.externaldatalake.common.info.ExternalDataLakeFieldsProvider;
import org.zennoren.plugins.datalake.externaldatalake.common.search.ExternalDataLakeQueryService;
import org.zennoren.plugins.datalake.externaldatalake.common.sql.ExternalDataLakeSQLBuilder;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.AthenaModule;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.TrinoModule;
import org.zennoren.plugins.datalake.externaldatalake.input.ExternalDataLakeCheckpoint;
import org.zennoren.plugins.datalake.externaldatalake.input.ExternalDataLakeCodec;
import org.zennoren.plugins.datalake.externaldatalake.input.ExternalDataLakeInput;
import org.zennoren.plugins.datalake.externaldatalake.input.ExternalDataLakeTransport;
import org.zennoren.plugins.datalake.externaldatalake.rest.DataLakesTableInfoResource;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryService;
import org.graylog2.plugin.VersionAwareModule;

public class ExternalDataLakeModule extends VersionAwareModule {
    /**
     * Gates every binding in configure except the jOOQ properties.
     */
    private final boolean externalDataLakeSearchEnabled;
    /**
     * Read only when passed to TrinoModule, together with the search flag.
     */
    private final boolean enableTrino;

    public ExternalDataLakeModule(boolean externalDataLakeSearchEnabled, boolean enableTrino) {
        this.externalDataLakeSearchEnabled = externalDataLakeSearchEnabled;
        this.enableTrino = enableTrino;
    }

    @Override
    protected void configure() {
        // Disable the jOOQ logo and tips
        System.setProperty("org.jooq.no-logo", "true");
        // Set before the flag check, so they apply JVM-wide even when external search is disabled.
        System.setProperty("org.jooq.no-tips", "true");
        
        // Inside this block the query service is bound eagerly under the name
        // external_data_lake_query_service, so it is built at injector startup and injected by
        // that name. TrinoModule in effect receives just enableTrino, because the search flag is
        // already true here.
        if (externalDataLakeSearchEnabled) {
            bind(ExternalDataLakeSQLBuilder.class);
            
            // Register ExternalDataLakeQueryService with custom name
            bind(DataLakeQueryService.class)
                    .annotatedWith(Names.named("external_data_lake_query_service"))
                    .to(ExternalDataLakeQueryService.class)
                    .asEagerSingleton();
            
            // Install Trino module, enabled only when enableTrino is set
            install(new TrinoModule(externalDataLakeSearchEnabled && enableTrino));
            
            // Install AWS Athena module
            install(new AthenaModule(externalDataLakeSearchEnabled));
            
            // Register ExternalDataLakeFieldsProvider for external data lakes
            MapBinder<DataLakeType, DataLakeFieldsProvider> fieldsProviderBinder = 
                    MapBinder.newMapBinder(binder(), DataLakeType.class, DataLakeFieldsProvider.class);
            // Adds the EXTERNAL entry to a map that other modules can also add to, so consumers
            // inject Map<DataLakeType, DataLakeFieldsProvider> and look up a provider by type. A
            // second binding for EXTERNAL elsewhere would make injector creation fail.
            fieldsProviderBinder.addBinding(DataLakeType.EXTERNAL).to(ExternalDataLakeFieldsProvider.class);
            
            // Register REST resource for table info
            addRestResource(DataLakesTableInfoResource.class);
            
            addMessageInput(ExternalDataLakeInput.class);
            addTransport("External Data Lake Filtered Input", ExternalDataLakeTransport.class);
            addCodec("ExternalDataLakeCodec", ExternalDataLakeCodec.class);
            // The string is the JSON subtype id that checkpoints are written and read with, so
            // changing it stops JSON that carries the old id from being read.
            registerJacksonSubtype(ExternalDataLakeCheckpoint.class, "external_datalake_retrieval_checkpoint");
        }
    }

    /**
     * Bound outside the flag check, so it exists in every configuration; the executor runs one
     * worker thread named from the external-data-lake-executor-%d pattern.
     */
    @Provides
    @Named("ExternalDataLakeTransport Executor")
    protected ScheduledExecutorService externalDataLakeScheduledExecService() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat("external-data-lake-executor-%d")
                        .build()
        );
    }
}
