// Stand-in for the host server's telemetry: the server that loads the plug-ins is not part of this project.
package org.graylog2.telemetry.scheduler;

import java.util.Map;

/** Metric values a plug-in reports. */
public record TelemetryEvent(Map<String, Object> metrics) {
}
