/*
 * Registers the lookup plugin's parts with the server's dependency injection. It installs a
 * MongoDB-backed lookup data adapter along with its service and REST resource, adds the audit
 * event types for lookups and search filters, and then wires a CSV-upload data adapter through a
 * helper method. Each adapter is installed under its NAME constant, with its factory and config
 * classes.
 */
package org.zennoren.plugins.lookup;

import org.zennoren.plugins.lookup.adapters.MongoDBDataAdapter;
import org.zennoren.plugins.lookup.adapters.UploadCSVFileDataAdapter;
import org.zennoren.plugins.lookup.audit.LookupAuditEventTypes;
import org.zennoren.plugins.lookup.rest.MongoDBDataAdapterResource;
import org.zennoren.plugins.lookup.rest.UploadCSVFileResource;
import org.zennoren.plugins.lookup.service.MongoDBDataAdapterService;
import org.zennoren.plugins.lookup.service.UploadCSVFileAuditEventTypes;
import org.zennoren.plugins.lookup.service.UploadCSVFileDataAdapterEventHandler;
import org.zennoren.plugins.migrations.V20210810120000_MigrateExistingCSVFileMetadata;
import org.zennoren.plugins.searchfilters.audit.SearchFiltersAuditEventTypes;
import org.graylog2.plugin.PluginModule;

public class EnterpriseLookupModule extends PluginModule {
    @Override
    protected void configure() {
        installLookupDataAdapter2(MongoDBDataAdapter.NAME,
                MongoDBDataAdapter.class,
                MongoDBDataAdapter.Factory.class,
                MongoDBDataAdapter.Config.class);
        // Eager singleton, so the injector builds the service at startup instead of on first
        // injection.
        bind(MongoDBDataAdapterService.class).asEagerSingleton();
        addRestResource(MongoDBDataAdapterResource.class);

        addAuditEventTypes(LookupAuditEventTypes.class);
        addAuditEventTypes(SearchFiltersAuditEventTypes.class);

        // Keeps the CSV adapter wiring in one place. It still runs inside configure, so it shares
        // this module's bindings.
        addCSVAdapterBindings();
    }

    private void addCSVAdapterBindings() {
        installLookupDataAdapter(UploadCSVFileDataAdapter.NAME,
                UploadCSVFileDataAdapter.class,
                UploadCSVFileDataAdapter.Factory.class,
                UploadCSVFileDataAdapter.Config.class);

        // Bound eagerly so the handler exists from startup, even though nothing in this module
        // injects it.
        bind(UploadCSVFileDataAdapterEventHandler.class).asEagerSingleton();
        addMigration(V20210810120000_MigrateExistingCSVFileMetadata.class);
        addAuditEventTypes(UploadCSVFileAuditEventTypes.class);
        addRestResource(UploadCSVFileResource.class);
    }
}
