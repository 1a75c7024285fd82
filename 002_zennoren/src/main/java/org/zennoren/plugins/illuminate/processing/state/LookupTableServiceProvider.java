/*
 * Holds the lookup table service used during processing, creating a fresh instance from the
 * factory on each startUp and stopping it on shutDown. The instance sits in an AtomicReference so
 * get() can read it from other threads, and get() throws through getAndValidate until startUp has
 * stored one. Starting and stopping both wait up to START_STOP_TIMEOUT_MS, and a timeout is only
 * logged.
 */
package org.zennoren.plugins.illuminate.processing.state;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.processing.IlluminateLookupTableServiceFactory;
import org.graylog2.lookup.LookupTableService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LookupTableServiceProvider implements ProcessingConfigurationProvider<LookupTableService> {
    private static final Logger LOG = LoggerFactory.getLogger(LookupTableService.class);

    /**
     * How long to wait for the lookup table service to start or stop.
     */
    public static final int START_STOP_TIMEOUT_MS = 60 * 1000;
    private final IlluminateLookupTableServiceFactory lookupTableServiceFactory;
    /**
     * Null before startUp and after a successful shutDown; a startUp whose wait times out still
     * leaves the created service stored here.
     */
    private final AtomicReference<LookupTableService> latestState;


    @Inject
    public LookupTableServiceProvider(IlluminateLookupTableServiceFactory lookupTableServiceFactory) {
        this.lookupTableServiceFactory = lookupTableServiceFactory;
        this.latestState = new AtomicReference<>();
    }


    @Override
    public LookupTableService get() {
        return getAndValidate(latestState);
    }

    @Override
    public void startUp(BundleRecord activeBundle, BundleContent activeBundleContent) {
        // A new service replaces whatever was stored without stopping it, so each startUp must
        // follow a shutDown, as the manager's restart does with performStop before performStart.
        latestState.set(lookupTableServiceFactory.create());
        try {
            latestState.get().startAsync().awaitRunning(START_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            LOG.debug("Started LookupTableServiceProvider successfully.");
        } catch (TimeoutException e) {
            // A timeout is only logged, not rethrown; the service stays stored and get() returns
            // it even though it may not be running.
            LOG.error("The lookup table service did not start within [{}] ms.", START_STOP_TIMEOUT_MS);
        }
    }

    @Override
    public void shutDown() {
        LookupTableService lookupTableService = latestState.get();
        if (lookupTableService != null) {
            try {
                lookupTableService.stopAsync().awaitTerminated(START_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                // Cleared only after the service has terminated; if stopping times out, the
                // reference keeps the old service and get() still returns it.
                latestState.set(null);
                LOG.debug("Shut down the LookupTableServiceProvider successfully.");
            } catch (TimeoutException e) {
                LOG.error("The lookup table service failed to stop within [{}] ms.", START_STOP_TIMEOUT_MS);
            }
        }
    }
}
