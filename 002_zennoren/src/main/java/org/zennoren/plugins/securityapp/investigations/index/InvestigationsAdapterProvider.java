package org.zennoren.plugins.securityapp.investigations.index;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.VersionAwareProvider;

/**
 * Supplies the InvestigationsAdapter registered for the detected search version, picked from the map of
 * per-version plugin bindings.
 */
public class InvestigationsAdapterProvider extends VersionAwareProvider<InvestigationsAdapter> {

    @Inject
    public InvestigationsAdapterProvider(@DetectedSearchVersion SearchVersion elasticsearchVersion,
                        Map<SearchVersion, Provider<InvestigationsAdapter>> pluginBindings) {
        super(elasticsearchVersion, pluginBindings);
    }
}
