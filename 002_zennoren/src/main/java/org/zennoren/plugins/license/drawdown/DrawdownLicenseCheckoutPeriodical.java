/*
 * Schedules the drawdown contract checkout: after a one-minute start delay, doRun hands each tick
 * to DrawdownLicenseService.checkout, at the period taken from the injected checkout interval.
 */
package org.zennoren.plugins.license.drawdown;

import com.google.common.primitives.Ints;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.graylog2.plugin.periodical.Periodical;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks out the drawdown contract in force at the configured interval. Does nothing while no
 * contract is stored.
 */
public class DrawdownLicenseCheckoutPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(DrawdownLicenseCheckoutPeriodical.class);

    private final DrawdownLicenseService drawdownLicenseService;
    private final Duration checkoutInterval;

    /**
     * The interval is injected under the same name as the configuration parameter key for the
     * checkout interval.
     */
    @Inject
    public DrawdownLicenseCheckoutPeriodical(DrawdownLicenseService drawdownLicenseService,
                                             @Named(DrawdownLicenseConfiguration.LICENSE_MANAGER_CHECKOUT_INTERVAL) Duration checkoutInterval) {
        this.drawdownLicenseService = drawdownLicenseService;
        this.checkoutInterval = checkoutInterval;
    }

    @Override
    public void doRun() {
        drawdownLicenseService.checkout();
    }

    @Override
    public boolean runsForever() {
        return false;
    }

    @Override
    public boolean stopOnGracefulShutdown() {
        return true;
    }

    /**
     * Together with runsForever returning false, the task is rescheduled each period and started
     * only on the master node.
     */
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
        // Converts the interval to whole seconds, dropping any part below a second, and clamps it
        // to Integer.MAX_VALUE instead of overflowing; the default of one hour gives 3600.
        return Ints.saturatedCast(checkoutInterval.getStandardSeconds());
    }

    @Nonnull
    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
