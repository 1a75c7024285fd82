/*
 * Guice plugin module for enterprise telemetry. It adds TelemetryEnterpriseDataProvider to the
 * multibound set of TelemetryDataProvider and registers three metric suppliers under display names
 * through addTelemetryMetricProvider.
 */
package org.zennoren.plugins.telemetry;

import com.google.inject.multibindings.Multibinder;

import org.zennoren.plugins.telemetry.license.TelemetryEnterpriseDataProvider;
import org.zennoren.plugins.telemetry.suppliers.DataTieringMetricsSupplier;
import org.zennoren.plugins.telemetry.suppliers.IlluminateMetricsSupplier;
import org.zennoren.plugins.telemetry.suppliers.InvestigationsMetricsSupplier;
import org.graylog2.plugin.PluginModule;
import org.graylog2.telemetry.TelemetryDataProvider;

public class TelemetryEnterpriseModule extends PluginModule {
    @Override
    protected void configure() {
        // A set binder adds this provider next to any others bound into the same set instead of
        // replacing them.
        Multibinder.newSetBinder(binder(), TelemetryDataProvider.class)
                .addBinding()
                .to(TelemetryEnterpriseDataProvider.class);
        // The first argument is the display name each supplier's metrics are registered under.
        addTelemetryMetricProvider("Investigations Metrics", InvestigationsMetricsSupplier.class);
        addTelemetryMetricProvider("Illuminate Metrics", IlluminateMetricsSupplier.class);
        addTelemetryMetricProvider("Data Tiering Metrics", DataTieringMetricsSupplier.class);
    }
}
