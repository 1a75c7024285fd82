/*
 * Wires the field-metrics strategy into Guice: FieldMetricsRetrieval comes from its provider, and
 * the command class is registered as a Jackson subtype.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import org.graylog2.plugin.PluginModule;

public class FieldMetricsStrategyModule extends PluginModule {

    public static final String STRATEGY_NAME = "field_metrics";

    @Override
    protected void configure() {
        bind(FieldMetricsRetrieval.class).toProvider(FieldMetricsRetrievalProvider.class);
        registerJacksonSubtype(CreateFieldMetricsAggregationCommand.class);
    }
}
