/*
 * Adds the Trino-backed external data lake search to dependency injection only when the
 * constructor flag is true; otherwise configure binds nothing. When it is enabled, it binds the
 * SQL builder, maps the query service interface to the JDBC implementation, and binds a named data
 * lake query service.
 */
package org.zennoren.plugins.datawarehouse.trino;

import com.google.inject.name.Names;

import org.zennoren.plugins.datawarehouse.externaldatalake.search.ExternalDataLakeQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeQueryService;
import org.zennoren.plugins.datawarehouse.trino.sql.TrinoSQLBuilder;
import org.graylog2.plugin.VersionAwareModule;

public class TrinoModule extends VersionAwareModule {

    private final boolean externalDataLakeSearchEnabled;

    public TrinoModule(boolean externalDataLakeSearchEnabled) {
        this.externalDataLakeSearchEnabled = externalDataLakeSearchEnabled;
    }
    
    @Override
    protected void configure() {
        if (externalDataLakeSearchEnabled) {
            // suppress the jOOQ logo printout
            System.setProperty("org.jooq.no-logo","true");
            bind(TrinoSQLBuilder.class);
            bind(TrinoQueryService.class).to(SimpleExternalTrinoService.class);
            // As an eager singleton this is built when the injector starts, not on first use.
            // Consumers must request it with the same name annotation.
            bind(DataLakeQueryService.class).annotatedWith(Names.named("external_data_lake_query_service")).to(ExternalDataLakeQueryService.class).asEagerSingleton();
        }
    }
}
