/*
 * Registers PrometheusMapperExporter as a singleton service and contributes
 * PrometheusExportConfiguration so its prometheus export parameters are read from configuration.
 */
package org.zennoren.plugins.common.metrics;

import com.google.inject.Scopes;

import java.util.Set;

import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

/**
 * Installs a prometheus Dropwizard exporter service into the current Guice injector.
 */
public class MetricsModule extends PluginModule {
    @Override
    protected void configure() {
        serviceBinder().addBinding().to(PrometheusMapperExporter.class).in(Scopes.SINGLETON);
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(new PrometheusExportConfiguration());
    }
}
