package org.zennoren.plugins.license.api.claims;

import java.time.Duration;
import java.util.Set;

/**
 * The enterprise claims of the traffic-based license versions, from which
 * LicenseEnterprise.fromTrafficClaims builds the license's enterprise settings.
 */
public interface TrafficEnterpriseClaims {
    Set<String> clusterIds();

    boolean requireRemoteCheck();

    int allowedRemoteCheckFailures();

    long trafficLimit();

    Duration trafficCheckRange();

    int allowedTrafficViolations();

    Duration expirationWarningRange();
}
