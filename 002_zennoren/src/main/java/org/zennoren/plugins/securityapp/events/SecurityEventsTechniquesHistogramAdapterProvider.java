package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.VersionAwareProvider;

/**
 * Supplies the SecurityEventsTechniquesHistogramAdapter registered for the detected search version, picked from the map of
 * per-version plugin bindings.
 */
public class SecurityEventsTechniquesHistogramAdapterProvider extends VersionAwareProvider<SecurityEventsTechniquesHistogramAdapter> {

    @Inject
    public SecurityEventsTechniquesHistogramAdapterProvider(@DetectedSearchVersion SearchVersion elasticsearchVersion,
                        Map<SearchVersion, Provider<SecurityEventsTechniquesHistogramAdapter>> pluginBindings) {
        super(elasticsearchVersion, pluginBindings);
    }
}
