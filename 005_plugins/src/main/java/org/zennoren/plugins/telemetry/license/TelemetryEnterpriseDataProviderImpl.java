/*
 * Supplies enterprise telemetry by turning the license manager's statuses into telemetry license
 * records and by counting the teams a user belongs to. Both public methods query the injected
 * services on every call and keep no state of their own, so results always reflect the services'
 * current data.
 */
package org.zennoren.plugins.telemetry.license;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.security.teams.TeamsService;
import org.graylog2.telemetry.enterprise.TelemetryEnterpriseDataProvider;
import org.graylog2.telemetry.enterprise.TelemetryLicenseStatus;

public class TelemetryEnterpriseDataProviderImpl implements TelemetryEnterpriseDataProvider {
    private final LicenseManager licenseManager;
    private final TeamsService teamsService;

    @Inject
    public TelemetryEnterpriseDataProviderImpl(final LicenseManager licenseManager, final TeamsService teamsService) {
        this.licenseManager = licenseManager;
        this.teamsService = teamsService;
    }

    @Override
    public List<TelemetryLicenseStatus> licenseStatus() {
        // Each license status becomes exactly one telemetry record, so an empty status collection
        // yields an empty list rather than null.
        return licenseManager.getLicenseStatuses()
                .stream()
                .map(this::toTelemetryLicenseStatus)
                .collect(Collectors.toList());
    }

    /**
     * Flags come from the status itself; subject, expiration date and traffic limit come from the
     * license it wraps.
     */
    private TelemetryLicenseStatus toTelemetryLicenseStatus(final LicenseStatus licenseStatus) {
        return TelemetryLicenseStatus.builder()
                .violated(licenseStatus.violated())
                .expired(licenseStatus.expired())
                .valid(licenseStatus.valid())
                .subject(licenseStatus.license().subject())
                .expirationDate(licenseStatus.license().expirationDate())
                .trafficLimit(licenseStatus.license().trafficLimit())
                .build();
    }

    @Override
    public int teamsCount(String userId) {
        // The count is just the size of whatever the teams service returns for this user id;
        // nothing is filtered or deduplicated here.
        return teamsService.getForUser(userId).size();
    }
}
