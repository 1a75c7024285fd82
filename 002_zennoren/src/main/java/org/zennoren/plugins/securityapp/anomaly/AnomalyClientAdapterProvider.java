/*
 * Supplies the AnomalyClientAdapter by handing the detected search version and the per-version
 * adapter bindings to VersionAwareProvider, which picks the implementation bound for that version.
 */
package org.zennoren.plugins.securityapp.anomaly;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.VersionAwareProvider;

public class AnomalyClientAdapterProvider extends VersionAwareProvider<AnomalyClientAdapter> {

    @Inject
    public AnomalyClientAdapterProvider(@DetectedSearchVersion SearchVersion elasticsearchVersion,
                                        Map<SearchVersion, Provider<AnomalyClientAdapter>> pluginBindings) {
        super(elasticsearchVersion, pluginBindings);
    }
}
