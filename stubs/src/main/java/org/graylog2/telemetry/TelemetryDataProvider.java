// Stand-in for the host server's telemetry: the server that loads the plug-ins is not part of this project.
package org.graylog2.telemetry;

import java.util.Map;

/** Gives a plug-in's part of the telemetry that the host shows for a user. */
public interface TelemetryDataProvider {
    Map<String, Object> provide(String userId);
}
