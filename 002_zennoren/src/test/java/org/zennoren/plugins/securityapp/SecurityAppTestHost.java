package org.zennoren.plugins.securityapp;

import com.google.inject.multibindings.MapBinder;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.storage.SearchVersion;
import org.zennoren.plugins.enterprise.es7.EnterpriseES7Module;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.asset.AssetConfiguration;
import org.zennoren.plugins.securityapp.asset.model.Asset;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapter;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host with the licence plug-in, SecurityAppModule and InvestigationsModule joined as
 * EnterprisePlugin joins them (no feature flag on), on an Elasticsearch 7 search server with its
 * module, and what other parts of the program give the Security app's services: the asset settings
 * and asset kinds (AssetModule), the techniques histogram of the search server (counts nothing
 * here) and the MITRE names and coverage, which come from the content bundles with threat coverage
 * on (none installed here).
 */
final class SecurityAppTestHost {
    private static final SearchVersion SEARCH_VERSION = SearchVersion.elasticsearch(7, 10, 2);

    private SecurityAppTestHost() {
    }

    static HostInjector start(Path dataDir) {
        final Map<String, String> settings = Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "search_version", "Elasticsearch:7.10.2");
        final FeatureFlags featureFlags = FeatureFlags.fromSettings(settings);
        final HostInjector host = new HostInjector(HostSettings.of(settings), List.of(
                new LicensePluginModule(),
                new SecurityAppModule(featureFlags),
                new InvestigationsModule(featureFlags),
                new EnterpriseES7Module(SEARCH_VERSION),
                new SupportModule()));
        host.start();
        return host;
    }

    private static class SupportModule extends PluginModule {
        @Override
        public Set<? extends PluginConfigBean> getConfigBeans() {
            return Set.of(new AssetConfiguration());
        }

        @Override
        protected void configure() {
            MapBinder.newMapBinder(binder(), String.class, Asset.Factory.class);
            MapBinder.newMapBinder(binder(), SearchVersion.class, SecurityEventsTechniquesHistogramAdapter.class)
                    .addBinding(SEARCH_VERSION).toInstance((indices, streams, filter, parameters, subject) -> Map.of());
            bind(MitreStatusService.class).toInstance(new MitreStatusService() {
                @Override
                public MitreNode status() {
                    return new MitreNode("Enterprise", "Enterprise", 0, 0, List.of());
                }

                @Override
                public String lookupNameForId(String id) {
                    return "";
                }

                @Override
                public boolean requiredLookupTablesPresent() {
                    return false;
                }
            });
        }
    }
}
