/*
 * Works out which data lake archiving configurations apply to a message, given the streams it
 * belongs to. It returns matches only while two flags are true: one for the archive license, and
 * one for whether the backend is ready. The license flag is refreshed on a shared scheduler every
 * ten minutes. The backend flag and the set of enabled configurations are refreshed by event bus
 * handlers and by a reload when the object is built. The service must receive the HALTING
 * lifecycle event to stop its scheduled license check.
 */
package org.zennoren.plugins.datalake.output;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.datalake.DataLakeArchivingConfigUpdateEvent;
import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeConfigDeleteEvent;
import org.zennoren.plugins.datalake.backend.DataLakeBackendUpdateEvent;
import org.zennoren.plugins.datalake.rest.DataLakeArchivingConfiguration;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.streams.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataLakeArchiveSelectionService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeArchiveSelectionService.class);
    private final DataLakeConfigurationService dataLakeConfigurationService;
    private final DataLakeBackendService dataLakeBackendService;
    private final ArchiveLicenseCheck archiveLicenseCheck;
    /**
     * Enabled configurations, replaced as a whole set on each reload so readers see either the old
     * set or the new one. It is null until the constructor's first reload.
     */
    private final AtomicReference<Set<DataLakeArchivingConfiguration>> archivingEnabled = new AtomicReference<>();
    private final AtomicBoolean dataLakeBackendReady = new AtomicBoolean(false);
    private final ScheduledFuture<?> archiveLicenseCheckFuture;
    /**
     * Written on the scheduler thread and read on caller threads, hence volatile. It stays false
     * until the first scheduled check finishes, so no configurations are eligible in that window.
     */
    private volatile boolean archivingLicenseIsValid;

    @Inject
    public DataLakeArchiveSelectionService(final DataLakeConfigurationService dataLakeConfigurationService, @SuppressWarnings("UnstableApiUsage") EventBus serverEventBus, final DataLakeBackendService dataLakeBackendService, final ArchiveLicenseCheck archiveLicenseCheck, @Named("daemonScheduler") ScheduledExecutorService scheduledExecutorService) {
        this.dataLakeConfigurationService = dataLakeConfigurationService;
        this.dataLakeBackendService = dataLakeBackendService;
        this.archiveLicenseCheck = archiveLicenseCheck;
        // The first check runs at once, but on the scheduler thread, so it may not have finished
        // when the constructor returns.
        this.archiveLicenseCheckFuture = scheduledExecutorService.scheduleAtFixedRate(this::setArchiveLicenseValid, 0, 10, TimeUnit.MINUTES);
        // Loads configurations before registering for events, so the reference is set before any
        // event handler or caller can read it.
        updateEnabledConfigSet();
        // register the event listeners of this service
        serverEventBus.register(this);
    }

    public Set<DataLakeArchivingConfiguration> getEligibleArchiveConfigs(Collection<Stream> messageStreams) {
        // We require a valid license and that a data lake backend is set up and ready to receive messages
        if (!archivingLicenseIsValid || !dataLakeBackendReady.get()) {
            return Set.of();
        }

        // For example, with message streams A and B and enabled configurations for A and C, only
        // the configuration for A is returned.
        final Set<String> messageStreamIds = messageStreams.stream().map(Stream::getId).collect(Collectors.toSet());
        final Set<DataLakeArchivingConfiguration> dataLakeArchivingConfigurations = archivingEnabled.get();
        return dataLakeArchivingConfigurations.stream()
                .filter(configuration -> messageStreamIds.contains(configuration.streamId()))
                .collect(Collectors.toSet());
    }

    @SuppressWarnings("UnstableApiUsage")
    @Subscribe
    public void handleConfigChange(DataLakeArchivingConfigUpdateEvent ignored) {
        updateEnabledConfigSet();
    }

    @SuppressWarnings("UnstableApiUsage")
    @Subscribe
    public void handleConfigDelete(DataLakeConfigDeleteEvent ignored) {
        updateEnabledConfigSet();
    }

    @Subscribe
    public void handleBackendChange(DataLakeBackendUpdateEvent event) {
        LOG.debug("Handling backend update: {}", event);
        // Takes the flag straight from the event without reloading configurations. A later config
        // event re-reads the flag from the backend service.
        this.dataLakeBackendReady.set(event.enabled());
    }

    private void updateEnabledConfigSet() {
        // Each config change or delete also re-reads backend state, so either event path can
        // overwrite the flag.
        dataLakeBackendReady.set(dataLakeBackendService.isEnabled());
        this.archivingEnabled.set(dataLakeConfigurationService.getEnabledConfigurations());
    }

    private void setArchiveLicenseValid() {
        archivingLicenseIsValid = archiveLicenseCheck.isValid();
    }

    @Subscribe
    private void handleServerShutdown(final Lifecycle lifecycle) {
        if (Lifecycle.HALTING == lifecycle) {
            // Cancelling with true interrupts a check that is running. The license flag keeps its
            // last value.
            archiveLicenseCheckFuture.cancel(true);
        }
    }
}
