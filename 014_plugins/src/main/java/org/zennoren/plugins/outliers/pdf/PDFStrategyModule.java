/*
 * Wires the pdf strategy: PDFRetrieval comes from the version-aware provider, and the pdf command
 * is registered as a Jackson subtype.
 */
package org.zennoren.plugins.outliers.pdf;

import org.graylog2.plugin.PluginModule;

public class PDFStrategyModule extends PluginModule {
    public static final String STRATEGY_NAME = "pdf";

    @Override
    protected void configure() {
        bind(PDFRetrieval.class).toProvider(PDFRetrievalProvider.class);
        registerJacksonSubtype(CreatePDFAggregationCommand.class);
    }
}
