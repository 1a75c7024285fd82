/*
 * Binds each of the three outlier retrieval interfaces to its Elasticsearch 6 class through
 * bindForVersion, so each binding is tied to SUPPORTED_ES_VERSION.
 */
package org.zennoren.plugins.enterprise.es6.outliers;

import org.zennoren.plugins.outliers.fieldmetrics.FieldMetricsRetrieval;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupRetrieval;
import org.zennoren.plugins.outliers.pdf.PDFRetrieval;
import org.graylog2.plugin.VersionAwareModule;
import org.graylog2.storage.SearchVersion;

public class OutliersES6Module extends VersionAwareModule {
  /**
   * This is the single version value passed to each binding below, so all three implementations
   * register under the same version.
   */
  public static final SearchVersion SUPPORTED_ES_VERSION = SearchVersion.elasticsearch(6, 0, 0);

  @Override
  protected void configure() {
    bindForVersion(SUPPORTED_ES_VERSION, FieldMetricsRetrieval.class).to(FieldMetricsRetrievalES6.class);
    bindForVersion(SUPPORTED_ES_VERSION, MetricGroupRetrieval.class).to(MetricGroupRetrievalES6.class);
    bindForVersion(SUPPORTED_ES_VERSION, PDFRetrieval.class).to(PDFRetrievalES6.class);
  }
}
