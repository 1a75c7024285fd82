/*
 * Calls retrievePersistLatest on the hub service repeatedly: first 60 seconds after start, then
 * once per configured interval, and only on a node where masterOnly applies. The interval sets
 * both the period and whether the task starts at all. Every exception from the service call is
 * caught inside doRun and only logged, so none leaves the task.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.github.joschi.jadconfig.util.Duration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.zennoren.plugins.illuminate.IlluminateConfiguration;
import org.graylog2.plugin.periodical.Periodical;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the Illuminate Hub for new bundles at the configured interval, on the leader node only. It
 * records a newer hub version that this server cannot run and downloads the newest one it can. A
 * zero interval turns the check off.
 */
public class IlluminateHubNewVersionCheckPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(IlluminateHubNewVersionCheckPeriodical.class);

    private final IlluminateHubService illuminateHubService;
    private final Duration interval;

    @Inject
    public IlluminateHubNewVersionCheckPeriodical(IlluminateHubService illuminateHubService,
                                                  @Named(IlluminateConfiguration.ILLUMINATE_HUB_NEW_VERSION_CHECK_INTERVAL) Duration interval) {
        this.illuminateHubService = illuminateHubService;
        this.interval = interval;
    }

    @Override
    public void doRun() {
        // A license refusal is expected where the license lacks hub content, so it gets only a
        // debug line; any other failure is logged as a warning with its message and without the
        // stack trace.
        try {
            illuminateHubService.retrievePersistLatest();
        } catch (IlluminateHubFreeLicenseException e) {
            LOG.debug("The Illuminate Hub is not available with the installed license: {}", e.getMessage());
        } catch (Exception e) {
            LOG.warn("Failed to check the Illuminate Hub for a new version: {}", e.getMessage());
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
        // An interval of 0 seconds or less gives false here.
        return interval.toSeconds() > 0;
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
        // Math.toIntExact throws ArithmeticException when the interval in seconds exceeds the int
        // range.
        return Math.toIntExact(interval.toSeconds());
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
