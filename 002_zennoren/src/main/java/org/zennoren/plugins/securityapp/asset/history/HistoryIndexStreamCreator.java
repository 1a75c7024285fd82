/*
 * Makes sure the asset history index set and its system stream exist, and stores their IDs in
 * cluster config so later calls and IndexedAssetHistoryService can find them. ensureExists does
 * nothing without a valid security license. To cover that case, the constructor subscribes the
 * instance to the cluster event bus, and a later LicenseCreatedEvent reruns ensureExists through
 * the license task runner. The index set is always set up before the stream, because the stream is
 * created on top of it.
 */
package org.zennoren.plugins.securityapp.asset.history;

import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.zennoren.plugins.license.api.events.LicenseCreatedEvent;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.util.SecurityLicenseInstalledTaskRunner;
import org.zennoren.plugins.securityapp.util.StreamCreationUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.streams.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryIndexStreamCreator {
    private final Logger LOG = LoggerFactory.getLogger(HistoryIndexStreamCreator.class);
    /**
     * Serves as the title of both the index set and the stream.
     */
    private static final String ASSET_HISTORY = "Asset History";
    private final SecurityLicenseChecker licenseChecker;
    private final ClusterConfigService clusterConfigService;
    private final StreamCreationUtils streamCreationUtils;
    private final SecurityLicenseInstalledTaskRunner taskRunner;
    private final String indexPrefix;

    @Inject
    public HistoryIndexStreamCreator(final SecurityLicenseChecker licenseChecker,
                                     final ClusterConfigService clusterConfigService,
                                     final StreamCreationUtils streamCreationUtils,
                                     final SecurityLicenseInstalledTaskRunner taskRunner,
                                     final ClusterEventBus clusterEventBus,
                                     @Named("assets_history") final String indexPrefix) {
        this.licenseChecker = licenseChecker;
        this.clusterConfigService = clusterConfigService;
        this.streamCreationUtils = streamCreationUtils;
        this.taskRunner = taskRunner;
        this.indexPrefix = indexPrefix;
        // Registration happens here so the @Subscribe handler below receives cluster-wide license
        // events from the moment the instance is built.
        clusterEventBus.registerClusterEventSubscriber(this);
    }

    public void ensureExists() {
        // Returning early writes no config, so the check runs again when handleLicenseInstall
        // fires after a license is installed.
        if (!licenseChecker.hasValidLicense()) {
            LOG.debug("Skipping Asset History snapshots due to missing Security License.");
            return;
        }
        LOG.debug("Verifying that history index and stream exist.");
        final AssetHistoryIndexSetConfig indexSetConfig = clusterConfigService.get(AssetHistoryIndexSetConfig.class);
        final AssetHistoryStreamConfig streamConfig = clusterConfigService.get(AssetHistoryStreamConfig.class);
        // If either config is missing, a new non-deletable index set is set up and its ID is
        // stored. An existing stream config is left as it is, so the stream is created only when
        // its own config is absent.
        if (indexSetConfig == null || streamConfig == null) {
            final IndexSet indexSet = streamCreationUtils.setupNonDeletableIndexSet(ASSET_HISTORY, "Stores Asset History.", this.indexPrefix, "asset-history");
            clusterConfigService.write(AssetHistoryIndexSetConfig.create(indexSet.getConfig().id()));
            if (streamConfig == null) {
                // The new stream is attached to the index set made just above. Its ID, once
                // written, is what IndexedAssetHistoryService reads to route history entries.
                final Stream stream = streamCreationUtils.createSystemStream(ASSET_HISTORY, "Stream containing Asset History", indexSet);
                clusterConfigService.write(AssetHistoryStreamConfig.create(stream.getId()));
            }
        } else {
            LOG.debug("History index and stream already exist.");
        }
    }

    /**
     * Handles license installs from any node by queuing ensureExists on the task runner.
     */
    @Subscribe
    public void handleLicenseInstall(LicenseCreatedEvent licenseCreatedEvent) {
        taskRunner.runSecurityLicenseInstalledTask(() -> {
            // Errors are caught and logged so that a failed setup does not propagate into the task
            // runner.
            try {
                ensureExists();
            } catch (Exception e) {
                LOG.error("Failed to Asset History Stream and index set exist after license install.", e);
            }
        });
    }
}
