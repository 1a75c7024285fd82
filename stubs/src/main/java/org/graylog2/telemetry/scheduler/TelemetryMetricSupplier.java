// Stand-in for the host server's telemetry: the server that loads the plug-ins is not part of this project.
package org.graylog2.telemetry.scheduler;

import java.util.Optional;

/** Gives the plug-in's metrics when the host collects telemetry; empty when there is nothing new. */
public interface TelemetryMetricSupplier {
    Optional<TelemetryEvent> get();
}
