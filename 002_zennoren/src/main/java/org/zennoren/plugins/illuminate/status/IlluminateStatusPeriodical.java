/*
 * Schedules IlluminateStatusService.publishStatusMetrics as a periodical job that runs on the
 * leader node only. It runs once at startup with no delay, then every configured publish interval,
 * and stops on graceful shutdown.
 */
package org.zennoren.plugins.illuminate.status;

import com.github.joschi.jadconfig.util.Duration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.zennoren.plugins.illuminate.IlluminateConfiguration;
import org.graylog2.plugin.periodical.Periodical;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the Illuminate status counters at the configured interval, on the leader node only.
 */
public class IlluminateStatusPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(IlluminateStatusPeriodical.class);

    private final IlluminateStatusService illuminateStatusService;
    private final Duration publishInterval;

    @Inject
    public IlluminateStatusPeriodical(IlluminateStatusService illuminateStatusService,
                                      @Named(IlluminateConfiguration.STATUS_PUBLISH_INTERVAL) Duration publishInterval) {
        this.illuminateStatusService = illuminateStatusService;
        this.publishInterval = publishInterval;
    }

    @Override
    public void doRun() {
        // Holds no state of its own; each run only delegates, so what is published is decided
        // entirely by the status service.
        illuminateStatusService.publishStatusMetrics();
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
        return 0;
    }

    @Override
    public int getPeriodSeconds() {
        // The configured Duration is converted to seconds. toIntExact throws ArithmeticException
        // rather than wrapping when the interval exceeds Integer.MAX_VALUE seconds.
        return Math.toIntExact(publishInterval.toSeconds());
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
