/*
 * Dependency-injection module that binds the Elasticsearch 7 implementations of the three outlier
 * retrieval interfaces for the search version in Elasticsearch7Plugin.SUPPORTED_ES_VERSION, and
 * supplies the REST client and credentials provider through their providers.
 */
package org.zennoren.plugins.enterprise.es7.outliers;

import org.zennoren.plugins.outliers.fieldmetrics.FieldMetricsRetrieval;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupRetrieval;
import org.zennoren.plugins.outliers.pdf.PDFRetrieval;
import org.zennoren.shaded.elasticsearch7.org.apache.http.client.CredentialsProvider;
import org.zennoren.shaded.elasticsearch7.org.elasticsearch.client.RestHighLevelClient;
import org.zennoren.storage.elasticsearch7.Elasticsearch7Plugin;
import org.zennoren.storage.elasticsearch7.RestHighLevelClientProvider;
import org.zennoren.storage.elasticsearch7.client.ESCredentialsProvider;
import org.graylog2.plugin.VersionAwareModule;
import org.graylog2.storage.SearchVersion;

public class OutliersES7Module extends VersionAwareModule {
    final SearchVersion SUPPORTED_ES_VERSION = Elasticsearch7Plugin.SUPPORTED_ES_VERSION;

    @Override
    protected void configure() {
        // bindForVersion ties each interface binding to SUPPORTED_ES_VERSION, while the two plain
        // bind calls below do not depend on the version.
        bindForVersion(SUPPORTED_ES_VERSION, FieldMetricsRetrieval.class).to(FieldMetricsRetrievalES7.class);
        bindForVersion(SUPPORTED_ES_VERSION, MetricGroupRetrieval.class).to(MetricGroupRetrievalES7.class);
        bindForVersion(SUPPORTED_ES_VERSION, PDFRetrieval.class).to(PDFRetrievalES7.class);
        bind(RestHighLevelClient.class).toProvider(RestHighLevelClientProvider.class);
        bind(CredentialsProvider.class).toProvider(ESCredentialsProvider.class);
    }
}
