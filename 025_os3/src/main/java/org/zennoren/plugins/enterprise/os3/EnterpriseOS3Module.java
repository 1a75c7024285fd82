/*
 * Guice module adding OpenSearch 3 snapshot and security app metrics implementations to the
 * SearchVersion-keyed MapBinders, one entry each under the version given to the constructor.
 */
package org.zennoren.plugins.enterprise.os3;

import com.google.inject.multibindings.MapBinder;

import org.graylog2.plugin.PluginModule;
import org.graylog2.storage.SearchVersion;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.enterprise.os3.securityapp.metrics.SecurityAppMetricsIndexerOS;
import org.zennoren.plugins.enterprise.os3.snapshots.SnapshotsAdapterOS;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;

/**
 * Binds the OpenSearch 3 adapters under the given search version: snapshots and the security app
 * metrics indexer.
 */
public class EnterpriseOS3Module extends PluginModule {
    private final SearchVersion searchVersion;

    /**
     * EnterpriseOS3Plugin builds one instance per supported version, so each instance binds under
     * a different key.
     */
    public EnterpriseOS3Module(SearchVersion searchVersion) {
        this.searchVersion = searchVersion;
    }

    @Override
    protected void configure() {
        // These are the same map types the OpenSearch 2 module fills, and entries coexist there
        // only because the version keys differ.
        MapBinder.newMapBinder(binder(), SearchVersion.class, SnapshotsAdapter.class)
                .addBinding(searchVersion).to(SnapshotsAdapterOS.class);
        MapBinder.newMapBinder(binder(), SearchVersion.class, SecurityAppMetricsIndexer.class)
                .addBinding(searchVersion).to(SecurityAppMetricsIndexerOS.class);
    }
}
