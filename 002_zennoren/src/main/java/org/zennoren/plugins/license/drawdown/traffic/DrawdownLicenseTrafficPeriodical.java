/*
 * Every five minutes after a one-minute delay, on the master node, doRun checks whether the active
 * license is a drawdown license. If it is, doRun stores newly finished traffic hours and then
 * either reports expiry or passes the current license metrics to the threshold checks. All state
 * lives in the injected services; the periodical itself keeps none.
 */
package org.zennoren.plugins.license.drawdown.traffic;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Optional;

import org.zennoren.plugins.license.LicenseMetricsService;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseStatus;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;
import org.graylog2.plugin.periodical.Periodical;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While a drawdown license is active: records the cluster's traffic for the next checkout and
 * raises the traffic threshold and expiry notifications.
 */
public class DrawdownLicenseTrafficPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(DrawdownLicenseTrafficPeriodical.class);

    private final LicenseManager licenseManager;
    private final DrawdownLicenseTrafficService trafficService;
    private final TrafficThresholdService thresholdService;
    private final LicenseMetricsService licenseMetricsService;

    @Inject
    public DrawdownLicenseTrafficPeriodical(LicenseManager licenseManager,
                                            DrawdownLicenseTrafficService trafficService,
                                            TrafficThresholdService thresholdService,
                                            LicenseMetricsService licenseMetricsService) {
        this.licenseManager = licenseManager;
        this.trafficService = trafficService;
        this.thresholdService = thresholdService;
        this.licenseMetricsService = licenseMetricsService;
    }

    @Override
    public void doRun() {
        // Empty both when no license is active and when the active license is not a drawdown
        // license; the filter folds these two cases into one early return.
        final Optional<LicenseStatus> activeStatus = licenseManager.getActiveLicenseStatus()
                .filter(LicenseStatus::isDrawDownLicense);
        if (activeStatus.isEmpty()) {
            LOG.debug("No active drawdown license, no traffic to record.");
            return;
        }
        // Runs before the notification branch so traffic is stored on every tick, even after the
        // license has expired. Repeating it is harmless: recordTraffic skips hours already stored
        // as well as the hour still running.
        trafficService.recordTraffic();
        // Expiry and traffic checks exclude each other: an expired license gets only the expiry
        // message, built from its id, and no metrics are fetched.
        if (activeStatus.get().expired()) {
            thresholdService.notifyExpiration("Drawdown license " + activeStatus.get().license().id() + " has expired.");
        } else {
            thresholdService.triggerNotifications(licenseMetricsService.getMetrics());
        }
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
        return true;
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
        return 60;
    }

    @Override
    public int getPeriodSeconds() {
        return 300;
    }

    @Nonnull
    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
