/*
 * Guice module contributing OpenSearch 2 implementations of five adapter interfaces. Each
 * interface has its own MapBinder keyed by SearchVersion, and this module adds one entry to each
 * under the version passed to the constructor, so lookups find these classes only by that exact
 * key. Other modules can add entries for other versions to the same maps, because Guice merges
 * MapBinder contributions that share key and value types.
 */
package org.zennoren.plugins.enterprise.os2;

import com.google.inject.multibindings.MapBinder;

import org.graylog2.plugin.PluginModule;
import org.graylog2.storage.SearchVersion;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.enterprise.os2.securityapp.AnomalyClientAdapterOS2;
import org.zennoren.plugins.enterprise.os2.securityapp.SecurityEventsTechniquesHistogramAdapterOS2;
import org.zennoren.plugins.enterprise.os2.securityapp.investigations.index.InvestigationsAdapterOS2;
import org.zennoren.plugins.enterprise.os2.securityapp.metrics.SecurityAppMetricsIndexerOS2;
import org.zennoren.plugins.enterprise.os2.snapshots.SnapshotsAdapterOS2;
import org.zennoren.plugins.securityapp.anomaly.AnomalyClientAdapter;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapter;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationsAdapter;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;

/**
 * Binds the OpenSearch 2 adapters under the given search version; the data tiering module picks
 * them when the host runs against that version or a newer OpenSearch 2.
 */
public class EnterpriseOS2Module extends PluginModule {
    private final SearchVersion searchVersion;

    /**
     * EnterpriseOS2Plugin creates one module per supported version and passes that version here.
     */
    public EnterpriseOS2Module(SearchVersion searchVersion) {
        this.searchVersion = searchVersion;
    }

    @Override
    protected void configure() {
        // A second binding under the same version in any of these maps makes injector creation
        // fail, since MapBinder rejects duplicate keys unless duplicates are permitted.
        MapBinder.newMapBinder(binder(), SearchVersion.class, SnapshotsAdapter.class)
                .addBinding(searchVersion).to(SnapshotsAdapterOS2.class);
        MapBinder.newMapBinder(binder(), SearchVersion.class, SecurityEventsTechniquesHistogramAdapter.class)
                .addBinding(searchVersion).to(SecurityEventsTechniquesHistogramAdapterOS2.class);
        MapBinder.newMapBinder(binder(), SearchVersion.class, AnomalyClientAdapter.class)
                .addBinding(searchVersion).to(AnomalyClientAdapterOS2.class);
        MapBinder.newMapBinder(binder(), SearchVersion.class, InvestigationsAdapter.class)
                .addBinding(searchVersion).to(InvestigationsAdapterOS2.class);
        MapBinder.newMapBinder(binder(), SearchVersion.class, SecurityAppMetricsIndexer.class)
                .addBinding(searchVersion).to(SecurityAppMetricsIndexerOS2.class);
    }
}
