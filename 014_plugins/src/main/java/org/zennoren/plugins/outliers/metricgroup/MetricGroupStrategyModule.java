/*
 * Registers the metric-group strategy: MetricGroupRetrieval comes from the version-aware provider,
 * and the command class becomes a Jackson subtype named metric_group.
 */
package org.zennoren.plugins.outliers.metricgroup;

import org.graylog2.plugin.PluginModule;

public class MetricGroupStrategyModule extends PluginModule {

    public static final String STRATEGY_NAME = "metric_group";

    @Override
    protected void configure() {
        bind(MetricGroupRetrieval.class).toProvider(MetricGroupRetrievalProvider.class);
        registerJacksonSubtype(CreateMetricGroupAggregationCommand.class);
    }
}
