/*
 * Reads every stored Athena credential record on each call and reports the total and the active
 * ones as two long values in a sorted map. An event is always returned, with both values 0 when
 * nothing is stored.
 */
package org.zennoren.plugins.telemetry.suppliers;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.graylog2.telemetry.scheduler.TelemetryEvent;
import org.graylog2.telemetry.scheduler.TelemetryMetricSupplier;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaCredentials;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaCredentialsRepository;

/**
 * How many external data lake connections (Athena) exist, and how many of them are active.
 */
public class ExternalDataLakeConnectorsMetricsSupplier implements TelemetryMetricSupplier {
    private final AthenaCredentialsRepository athenaCredentialsRepository;

    @Inject
    public ExternalDataLakeConnectorsMetricsSupplier(AthenaCredentialsRepository athenaCredentialsRepository) {
        this.athenaCredentialsRepository = athenaCredentialsRepository;
    }

    @Override
    public Optional<TelemetryEvent> get() {
        final var connections = athenaCredentialsRepository.findAll();
        final Map<String, Object> metrics = new TreeMap<>();
        // size() is cast to long so that both entries share the type that the stream's count()
        // returns.
        metrics.put("athena_connections", (long) connections.size());
        metrics.put("athena_connections_active", connections.stream().filter(AthenaCredentials::active).count());
        return Optional.of(new TelemetryEvent(metrics));
    }
}
