package org.zennoren.plugins.securityapp.metrics;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.VersionAwareProvider;

/**
 * Supplies the SecurityAppMetricsIndexer registered for the detected search version, picked from the map of per-version
 * plugin bindings.
 */
public class SecurityAppMetricsIndexerProvider extends VersionAwareProvider<SecurityAppMetricsIndexer> {

    @Inject
    public SecurityAppMetricsIndexerProvider(@DetectedSearchVersion SearchVersion searchVersion,
                                             Map<SearchVersion, Provider<SecurityAppMetricsIndexer>> pluginBindings) {
        super(searchVersion, pluginBindings);
    }
}
