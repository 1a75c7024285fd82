/*
 * Loads and unloads the Illuminate processing configuration as a Guava idle service. On start it
 * picks the bundle content (the active bundle's content in normal mode, or the resolver's
 * validated content in development mode), hands it to four providers in a fixed order, and only
 * then marks the configuration available. Stop tears the same providers down and marks it
 * unavailable. performStart, performStop and restart share this object's monitor, so a reload
 * cannot interleave with another start or stop. In development mode, a content-change event on the
 * EventBus pauses message processing, restarts the configuration and resumes processing.
 */
package org.zennoren.plugins.illuminate.processing.state;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentValidator;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.development.DevelopmentProcessingContentChangedEvent;
import org.zennoren.plugins.illuminate.processing.ConfigurationStatus;
import org.graylog2.plugin.ServerStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ProcessingConfigurationManager extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessingConfigurationManager.class);

    private final boolean processorEnabled;
    private final boolean developmentModeEnabled;
    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final BundleContentValidator bundleContentValidator;
    private final ProcessingContentProvider processingContentProvider;
    private final ProcessingStateProvider processingStateProvider;
    private final ProcessingBundleMetadataProvider bundleMetadataProvider;
    private final LookupTableServiceProvider lookupTableServiceProvider;
    private final ConfigurationStatus configurationStatus;
    private final ServerStatus serverStatus;
    private final EventBus eventBus;

    @Inject
    public ProcessingConfigurationManager(@Named("illuminate_processor_enabled") boolean processorEnabled,
                                          @Named("illuminate_development_mode_enabled") boolean developmentModeEnabled,
                                          BundleService bundleService,
                                          BundleContentResolver bundleContentResolver,
                                          BundleContentValidator bundleContentValidator,
                                          ProcessingContentProvider processingContentProvider,
                                          ProcessingStateProvider processingStateProvider,
                                          ProcessingBundleMetadataProvider bundleMetadataProvider,
                                          LookupTableServiceProvider lookupTableServiceProvider,
                                          ConfigurationStatus configurationStatus,
                                          ServerStatus serverStatus,
                                          EventBus eventBus) {
        this.processorEnabled = processorEnabled;
        this.developmentModeEnabled = developmentModeEnabled;
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.bundleContentValidator = bundleContentValidator;
        this.processingContentProvider = processingContentProvider;
        this.processingStateProvider = processingStateProvider;
        this.bundleMetadataProvider = bundleMetadataProvider;
        this.lookupTableServiceProvider = lookupTableServiceProvider;
        this.configurationStatus = configurationStatus;
        this.serverStatus = serverStatus;
        this.eventBus = eventBus;
        // Registering in the constructor lets development change events arrive before the service
        // itself has started; shutDown unregisters it.
        eventBus.register(this);
    }

    @Override
    protected void startUp() throws Exception {
        // Exceptions are logged rather than rethrown, so the idle service still reaches the
        // running state when loading fails, and the configuration status is left as performStart
        // last set it.
        try {
            if (processorEnabled) {
                performStart();
            } else {
                LOG.info("The Illuminate processor is disabled.");
            }
        } catch (Exception e) {
            LOG.error("Failed to start the Illuminate processor.", e);
        }
    }

    @Override
    protected void shutDown() throws Exception {
        if (processorEnabled) {
            performStop();
        }
        eventBus.unregister(this);
    }

    public synchronized void performStart() {
        // Reset first, so every early return below leaves the configuration marked not available.
        configurationStatus.setConfigNotAvailable();
        if (!processorEnabled) {
            LOG.info("The Illuminate processor is disabled.");
            return;
        }
        final BundleContent bundleContent;
        final BundleRecord bundleRecord;
        if (!developmentModeEnabled) {
            final Optional<BundleRecord> bundleRecordOpt = bundleService.getActiveBundle();
            if (!bundleRecordOpt.isPresent()) { // no bundle to process, no enabled packs either
                LOG.debug("There is no active Illuminate bundle. The processor will not run.");
                return;
            }
            // A bundle whose only enabled packs are core packs does not start processing. This
            // matches filterProcessingContent, which adds core packs only alongside a matching
            // enabled pack.
            final boolean activeBundleHasEnabledNonCorePacks = bundleRecordOpt.map(BundleRecord::hasEnabledNonCorePacks).orElse(false);
            if (!activeBundleHasEnabledNonCorePacks) {
                LOG.debug("No enabled non-core packs detected. The processor will not run.");
                return;
            }
            bundleContent = bundleContentResolver.getBundleContent();
            bundleRecord = bundleRecordOpt.get();
        } else { // development mode has no bundle record, but its content is validated
            try {
                bundleContent = bundleContentResolver.getBundleContent();
                // Development mode passes a null record to every provider.
                // ProcessingContentProvider then takes its enabled packs from the content metadata
                // instead of the record.
                bundleRecord = null;
                // Validation runs before any provider starts, so invalid development content loads
                // nothing and the status stays not available.
                this.bundleContentValidator.validate(bundleContent);
            } catch (Exception e) {
                LOG.error("Development bundle content validation failed!", e);
                return;
            }
        }
        LOG.debug("Loading Illuminate processing configuration...");

        // Providers start in this order, and performStop stops them in the same order. The status
        // turns available only after all four return, so an exception from any of them leaves it
        // not available and propagates to the caller.
        processingContentProvider.startUp(bundleRecord, bundleContent);
        lookupTableServiceProvider.startUp(bundleRecord, bundleContent);
        processingStateProvider.startUp(bundleRecord, bundleContent);
        bundleMetadataProvider.startUp(bundleRecord, bundleContent);
        configurationStatus.setConfigIsAvailable();
        LOG.debug("Illuminate processing configuration loaded successfully.");
    }

    public synchronized void performStop() {
        // Mirrors performStart, which never loads providers when the processor is disabled.
        if (!processorEnabled) {
            return;
        }
        LOG.debug("Unloading Illuminate processing configuration...");

        // Shutdown is called even if performStart returned early. The lookup table, metadata and
        // content providers tolerate being stopped without having started: they skip a null
        // service or store null again.
        processingContentProvider.shutDown();
        lookupTableServiceProvider.shutDown();
        processingStateProvider.shutDown();
        bundleMetadataProvider.shutDown();
        configurationStatus.setConfigNotAvailable();
        LOG.debug("The Illuminate configuration has been unloaded.");
    }

    /**
     * Reloads configuration.
     */
    public synchronized void restart() {
        LOG.debug("Reloading Illuminate processing configuration.");
        // Both calls re-enter the monitor that the synchronized restart already holds, so no other
        // start or stop can run between them.
        performStop();
        performStart();
        LOG.debug("Done reloading Illuminate processing configuration.");
    }

    @Subscribe
    public void reloadDevelopmentConfiguration(DevelopmentProcessingContentChangedEvent e) {
        if (!developmentModeEnabled) {
            // Rejects the event before message processing is paused, so a misrouted event leaves
            // processing untouched.
            throw new RuntimeException("This event should only be triggered when development mode is active. This is a bug.");
        }
        LOG.info("Development configuration request received");
        this.serverStatus.pauseMessageProcessing(false);
        // An interrupt only cuts the wait short; the restart below still runs.
        try {
            // give the paused processor 2 seconds to drain in-flight messages
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException interruptedException) {
            LOG.error("Interrupted while waiting for messages to drain during development restart.");
        }
        // The finally block resumes message processing even when restart throws, so a failed
        // reload does not leave processing paused.
        try {
            this.restart();
        } finally {
            this.serverStatus.resumeMessageProcessing();
        }
        LOG.info("Development configuration restart complete.");
    }


}
