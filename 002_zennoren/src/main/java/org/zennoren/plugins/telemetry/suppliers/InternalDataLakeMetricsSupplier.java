/*
 * Reports two counts from the Data Lake configuration service on every call: all configurations,
 * and the ones the service returns as enabled. Both are widened to long, and an event is always
 * returned.
 */
package org.zennoren.plugins.telemetry.suppliers;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.graylog2.telemetry.scheduler.TelemetryEvent;
import org.graylog2.telemetry.scheduler.TelemetryMetricSupplier;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;

/**
 * How many streams are configured for the internal Data Lake, and how many of them write into it.
 */
public class InternalDataLakeMetricsSupplier implements TelemetryMetricSupplier {
    private final DataLakeConfigurationService configurationService;

    @Inject
    public InternalDataLakeMetricsSupplier(DataLakeConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public Optional<TelemetryEvent> get() {
        // Map.of produces an unmodifiable map, so this event's metrics cannot be added to
        // afterwards.
        return Optional.of(new TelemetryEvent(Map.of(
                "data_lake_streams_configured", (long) configurationService.all().size(),
                "data_lake_streams_enabled", (long) configurationService.getEnabledConfigurations().size())));
    }
}
