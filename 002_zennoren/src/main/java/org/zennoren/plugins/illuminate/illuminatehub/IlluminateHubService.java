/*
 * Reads the Illuminate Hub bundle index and bundle files through IlluminateHubClient, and stores
 * downloaded bundles through BundleManagementService. listBundles flags each index entry as
 * installed or compatible with the running server version. retrievePersistLatest picks the newest
 * compatible bundle and downloads it when it beats the cached or active bundle. When an even newer
 * but incompatible bundle exists, it writes a LatestIlluminateHubVersion to cluster config, which
 * getLatestVersion reports and clears once compatible. A LicenseCreatedEvent from the cluster
 * event bus triggers retrievePersistLatest on the task runner, unless the check interval is zero.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.github.joschi.jadconfig.util.Duration;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.illuminate.bundle.BundleEnabledException;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndex;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndexEntry;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubBundleResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubLatestVersionResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubListResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;
import org.zennoren.plugins.illuminate.util.VersionCompatibilityChecker;
import org.zennoren.plugins.license.api.events.LicenseCreatedEvent;
import org.zennoren.plugins.securityapp.util.SecurityLicenseInstalledTaskRunner;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IlluminateHubService {

    private static final Logger LOG = LoggerFactory.getLogger(IlluminateHubService.class);

    private final BundleManagementService bundleManagementService;
    private final BundleService bundleService;
    private final IlluminateHubClient illuminateHubClient;
    private final ClusterConfigService clusterConfigService;
    private final SecurityLicenseInstalledTaskRunner taskRunner;
    /**
     * Read once at construction; every compatibility check in this class compares against this
     * classpath version.
     */
    private final com.github.zafarkhaja.semver.Version currentVersion = Version.CURRENT_CLASSPATH.getVersion();
    /**
     * Only used as an on/off switch: a zero value disables the post-license download in
     * handleLicenseInstall.
     */
    private final Duration interval;


    @Inject
    public IlluminateHubService(BundleManagementService bundleManagementService,
                                BundleService bundleService,
                                IlluminateHubClient illuminateHubClient,
                                ClusterConfigService clusterConfigService,
                                SecurityLicenseInstalledTaskRunner taskRunner,
                                ClusterEventBus clusterEventBus,
                                @Named("illuminate_hub_new_version_check_interval") Duration interval) {
        this.bundleManagementService = bundleManagementService;
        this.bundleService = bundleService;
        this.illuminateHubClient = illuminateHubClient;
        this.clusterConfigService = clusterConfigService;
        this.taskRunner = taskRunner;
        this.interval = interval;
        // Registration in the constructor is what makes the @Subscribe method handleLicenseInstall
        // receive LicenseCreatedEvent.
        clusterEventBus.registerClusterEventSubscriber(this);
    }

    /**
     * Downloads exactly the requested version, with no compatibility check and no removal of a
     * cached bundle, unlike downloadInstallAndUpdateCache.
     */
    public void downloadInstall(String version) throws BundleEnabledException {
        InputStream bundleInputStream = illuminateHubClient.getBundle(version);
        // Upload name is the fixed prefix plus the version, e.g. "1.4.0" is stored as
        // "illuminate_hub_bundle_v_1.4.0".
        bundleManagementService.upload("illuminate_hub_bundle_v_" + version, bundleInputStream);
    }

    public HubLatestVersionResponse getLatestVersion() {
        final LatestIlluminateHubVersion latest = clusterConfigService.get(LatestIlluminateHubVersion.class);
        // A missing record, or one lacking either field, is reported as no new version.
        if (latest == null || latest.latestVersion() == null || latest.requiredGraylogVersion() == null) {
            LOG.debug("The latest Illuminate Hub version is compatible with this server version or is not available.");
            return HubLatestVersionResponse.builder().isNewVersion(false).build();
        } else {
            // Once this server meets the stored requirement the record is stale, so it is deleted
            // and nothing is reported; a later retrievePersistLatest may write a new one.
            if (VersionCompatibilityChecker.isCompatibleVersion(latest.requiredGraylogVersion(), this.currentVersion)) {
                clusterConfigService.remove(LatestIlluminateHubVersion.class);
                return HubLatestVersionResponse.builder().isNewVersion(false).build();
            }
            return HubLatestVersionResponse.builder()
                    .isNewVersion(true)
                    .version(latest.latestVersion().toString())
                    .requiredGraylogVersion(latest.requiredGraylogVersion())
                    .build();
        }
    }

    public HubReleaseNotes getReleaseNotes(String version) {
        return illuminateHubClient.getReleaseNotes(version);
    }

    public HubListResponse listBundles() {
        return fromBundleIndex(illuminateHubClient.getIndex());
    }

    private HubListResponse fromBundleIndex(BundleIndex index) {
        // Installed versions are read once here rather than once per index entry.
        final List<com.github.zafarkhaja.semver.Version> versions = bundleService.readAllVersions();
        // Entries are sorted newest first, and the installed flag uses versionsContains so build
        // metadata also has to match.
        final List<HubBundleResponse> bundles = index.bundles().stream()
                .sorted(Comparator.comparing(BundleIndexEntry::version).reversed())
                .map(bundle -> HubBundleResponse.builder()
                        .version(bundle.version().toString())
                        .title(bundle.title())
                        .publishedDate(bundle.publishedDate())
                        .sizeBytes(bundle.sizeBytes())
                        .installed(versionsContains(versions, bundle.version()))
                        .minimumGraylogVersion(bundle.minimumGraylogVersion().stream()
                                .map(com.github.zafarkhaja.semver.Version::toString)
                                .toList())
                        .isCompatible(VersionCompatibilityChecker.isCompatibleVersion(bundle.minimumGraylogVersion(), currentVersion))
                        .build())
                .toList();
        // Total is simply the number of entries returned; there is no paging.
        return HubListResponse.builder().bundles(bundles).total(bundles.size()).build();
    }

    /**
     * Example: installed "1.2.0+ent" and index "1.2.0+sec" compare equal as semver, but their
     * metadata differs, so the entry is not marked installed.
     */
    private boolean versionsContains(List<com.github.zafarkhaja.semver.Version> versions, com.github.zafarkhaja.semver.Version version) {
        // Since build metadata is not part of the equality check -> this method is needed
        return versions.stream().anyMatch(v -> v.equals(version) && v.buildMetadata().orElse("").equals(version.buildMetadata().orElse("")));
    }

    public void retrievePersistLatest() {

        final List<BundleIndexEntry> orderedBundles = illuminateHubClient.getIndex().bundles().stream()
                .sorted(Comparator.comparing(BundleIndexEntry::version).reversed())
                .toList();

        if (orderedBundles.isEmpty()) {
            LOG.warn("No available bundles were found on Illuminate Hub.");
            return;
        }

        // After the descending sort, the first entry is the newest overall, whether or not this
        // server supports it.
        final BundleIndexEntry latestBundle = orderedBundles.get(0);

        BundleIndexEntry latestSupportedBundle = null;
        // The first compatible entry in descending order is the newest bundle this server can run.
        for (BundleIndexEntry bundle : orderedBundles) {
            if (VersionCompatibilityChecker.isCompatibleVersion(bundle.minimumGraylogVersion(), this.currentVersion)) {
                latestSupportedBundle = bundle;
                break;
            }
        }

        if (latestSupportedBundle == null) {
            LOG.error("No supported Illuminate bundle found in Hub.");
            return;
        }

        // Differing versions mean the newest bundle needs a newer server. Example: 2.0.0 is
        // incompatible and 1.5.0 is compatible, so 2.0.0 is written for getLatestVersion to
        // report. When the versions are equal, nothing is written and any older record stays.
        if (!latestBundle.version().equals(latestSupportedBundle.version())) {
            clusterConfigService.write(
                    LatestIlluminateHubVersion.builder().latestVersion(latestBundle.version())
                            .requiredGraylogVersion(latestBundle.minimumGraylogVersion())
                            .build());
        }

        final String latestSupportedVersion = latestSupportedBundle.version().toString();

        // Returning here also skips the final debug log.
        if (bundleService.versionExists(latestSupportedVersion)) {
            LOG.debug("Bundle version '{}' already exists - skipping download.", latestSupportedVersion);
            return;
        }

        // A cached bundle takes precedence over the active one. It is passed along so it is
        // deleted before the newer upload. Example: cached "1.2.0+ent" and hub "1.2.0+sec" count
        // as newer, because SEC ranks after ENT.
        Optional<BundleRecord> cachedBundle = bundleService.getCachedBundle();
        if (cachedBundle.isPresent()) {
            if (IlluminateVersionParser.hubVersionIsNewer(cachedBundle.get().version(), latestSupportedVersion)) {
                downloadInstallAndUpdateCache(latestSupportedVersion, cachedBundle.get());
            }
        } else {
            final Optional<BundleRecord> installedBundle = bundleService.getActiveBundle();
            if (installedBundle.isPresent()) {
                // The active bundle is compared against but never passed for deletion.
                if (IlluminateVersionParser.hubVersionIsNewer(installedBundle.get().version(), latestSupportedVersion)) {
                    downloadInstallAndUpdateCache(latestSupportedVersion, null);
                }
            } else {
                // With no cached or active bundle, the latest supported version is downloaded
                // unconditionally.
                downloadInstallAndUpdateCache(latestSupportedVersion, null);
            }
        }

        // Reached even when no download happened because the hub version was not newer.
        LOG.debug("Persisted latest supported Illuminate version [{}].", latestSupportedVersion);
    }

    /**
     * Deletion failures are logged and swallowed so the download still proceeds. Failures from
     * getBundle or upload propagate to the caller.
     */
    private void downloadInstallAndUpdateCache(String versionToInstall, BundleRecord bundleToDelete) {
        if (bundleToDelete != null) {
            try {
                bundleManagementService.delete(bundleToDelete);
            } catch (BundleEnabledException ignored) {
                LOG.error("Attempted to delete the active bundle {}.", bundleToDelete.version());
            } catch (BundleOperationException ignored) {
                LOG.warn("Failed to cleanup cached Illuminate bundle file version {}." +
                        "This file will need to be deleted from GridFS manually.", bundleToDelete.version());
            }
        }
        InputStream bundleInputStream = illuminateHubClient.getBundle(versionToInstall);
        bundleManagementService.upload("illuminate_hub_bundle_v_" + versionToInstall, bundleInputStream);
    }

    /**
     * Runs asynchronously on the task runner. Any exception from retrievePersistLatest is caught
     * and logged inside the task, so it does not escape the runner.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void handleLicenseInstall(LicenseCreatedEvent licenseCreatedEvent) {
            // With a zero-second interval the download is skipped entirely and nothing is queued.
            if (this.interval.toSeconds() == 0) {
                LOG.info("The new Illuminate version download has been skipped due to a zero-duration [{}] configuration value.",
                        "illuminate_hub_new_version_check_interval");
                return;
            }
        taskRunner.runIlluminateLicenseInstalledTask(() -> {
            try {
                retrievePersistLatest();
            } catch (Exception e) {
                LOG.error("Failed to retrieve and persist latest Illuminate Hub content after license install.", e);
            }
        });
    }

}
