/*
 * Runs every 60 seconds on every node, starting at once. Each run first has the license manager
 * re-check its licenses, then hands the traffic limit violation timestamps of the active license
 * to the violation service. The order matters, because the violations are read from the status
 * that the check has just refreshed.
 */
package org.zennoren.plugins.license;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.List;

import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.violations.TrafficLimitViolationService;
import org.graylog2.plugin.periodical.Periodical;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the license manager's cached license statuses every minute, so that expiry and
 * violations take effect without a restart, and records the traffic limit violations of the
 * active license.
 */
public class LicenseManagerPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseManagerPeriodical.class);

    private final LicenseManager licenseManager;
    private final TrafficLimitViolationService trafficLimitViolationService;

    @Inject
    public LicenseManagerPeriodical(LicenseManager licenseManager,
                                    TrafficLimitViolationService trafficLimitViolationService) {
        this.licenseManager = licenseManager;
        this.trafficLimitViolationService = trafficLimitViolationService;
    }

    @Override
    public void doRun() {
        licenseManager.checkStatus();
        // Without an active license an empty list is passed instead of skipping the call, so the
        // violation service is called on every run, even with nothing to report.
        final List<DateTime> violations = licenseManager.getActiveLicenseStatus()
                .map(LicenseStatus::trafficLimitViolations)
                .orElse(List.of());
        trafficLimitViolationService.updateViolations(violations);
    }

    @Override
    public boolean runsForever() {
        return false;
    }

    @Override
    public boolean stopOnGracefulShutdown() {
        return true;
    }

    @Override
    public boolean masterOnly() {
        // False, so each node refreshes its own license status cache rather than only the leader.
        return false;
    }

    @Override
    public boolean startOnThisNode() {
        return true;
    }

    @Override
    public boolean isDaemon() {
        return true;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 0;
    }

    @Override
    public int getPeriodSeconds() {
        return 60;
    }

    @Nonnull
    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
