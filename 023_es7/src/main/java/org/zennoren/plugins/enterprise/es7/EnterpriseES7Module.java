package org.zennoren.plugins.enterprise.es7;

import com.google.inject.multibindings.MapBinder;

import org.graylog2.plugin.PluginModule;
import org.graylog2.storage.SearchVersion;
import org.zennoren.plugins.enterprise.es7.outliers.OutliersES7Module;
import org.zennoren.plugins.enterprise.es7.securityapp.metrics.SecurityAppMetricsIndexerNoopES7;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;

/**
 * Binds the Elasticsearch 7 / OpenSearch 1 implementations under the given search version: the
 * outlier retrievals and the security app metrics indexer, which refuses on these versions.
 */
public class EnterpriseES7Module extends PluginModule {
    private final SearchVersion searchVersion;

    public EnterpriseES7Module(SearchVersion searchVersion) {
        this.searchVersion = searchVersion;
    }

    @Override
    protected void configure() {
        MapBinder.newMapBinder(binder(), SearchVersion.class, SecurityAppMetricsIndexer.class)
                .addBinding(searchVersion).to(SecurityAppMetricsIndexerNoopES7.class);
        install(new OutliersES7Module());
    }
}
