/*
 * Supplies the MetricGroupRetrieval matching the detected search backend: the detected
 * SearchVersion and a map of per-version providers are handed to VersionAwareProvider, which makes
 * the choice.
 */
package org.zennoren.plugins.outliers.metricgroup;

import java.util.Map;

import javax.inject.Inject;
import jakarta.inject.Provider;

import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.VersionAwareProvider;

public class MetricGroupRetrievalProvider extends VersionAwareProvider<MetricGroupRetrieval> {

    @Inject
    public MetricGroupRetrievalProvider(@DetectedSearchVersion SearchVersion elasticsearchVersion,
                                         Map<SearchVersion, Provider<MetricGroupRetrieval>> pluginBindings) {
        super(elasticsearchVersion, pluginBindings);
    }
}
