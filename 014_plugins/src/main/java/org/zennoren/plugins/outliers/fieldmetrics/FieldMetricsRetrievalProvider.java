/*
 * Supplies the FieldMetricsRetrieval binding for the detected search backend version: the
 * constructor passes that version and the map of per-version providers to VersionAwareProvider and
 * adds no logic of its own.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import java.util.Map;

import javax.inject.Inject;
import jakarta.inject.Provider;

import org.graylog2.storage.DetectedSearchVersion;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.VersionAwareProvider;

public class FieldMetricsRetrievalProvider extends VersionAwareProvider<FieldMetricsRetrieval> {

    @Inject
    public FieldMetricsRetrievalProvider(@DetectedSearchVersion SearchVersion elasticsearchMajorVersion,
                                         Map<SearchVersion, Provider<FieldMetricsRetrieval>> pluginBindings) {
        super(elasticsearchMajorVersion, pluginBindings);
    }

}
