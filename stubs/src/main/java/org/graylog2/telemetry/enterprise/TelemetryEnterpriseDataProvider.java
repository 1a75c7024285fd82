// Stand-in for the host server's telemetry: the server that loads the plug-ins is not part of this project.
package org.graylog2.telemetry.enterprise;

import java.util.List;

/** The licence and team data of the enterprise plug-in that the host's telemetry reports. */
public interface TelemetryEnterpriseDataProvider {
    List<TelemetryLicenseStatus> licenseStatus();

    int teamsCount(String userId);
}
