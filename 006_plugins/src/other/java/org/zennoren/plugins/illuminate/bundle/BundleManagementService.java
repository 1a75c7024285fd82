/*
 * Service behind bundle management for Illuminate: it stores uploaded bundle zips and their
 * records, deletes them, and switches which bundle and which Spotlight packs are enabled. Uploads
 * are read fully into memory, validated, rejected if the version already exists, saved through the
 * file service, and then recorded in the DAO. Enabling bundles and installing or uninstalling
 * packs all run inside suspendProcessingAndExecute, which pauses cluster message processing, runs
 * the change, then restarts Illuminate processing and resumes. Every operation that changes state
 * first calls checkDevelopmentMode, which fails while development mode is on; the two read methods
 * skip that check.
 */
package org.zennoren.plugins.illuminate.bundle;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.ws.rs.NotFoundException;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentValidator;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.ProductionBundleContentFactory;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.installation.BundleInstaller;
import org.zennoren.plugins.illuminate.processing.control.ClusterProcessingControlFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class BundleManagementService {
    private static final Logger logger = LoggerFactory.getLogger(BundleManagementService.class);
    private static final String CONTENT_TYPE_ZIP = "zip";
    private static final String DEV_MODE_MESSAGE = "Illuminate bundle management from the UI is disabled while in Development Mode";

    private final BundleDao bundleDao;
    private final FileService fileService;
    private final BundleInstaller bundleInstaller;
    private final ProductionBundleContentFactory productionBundleContentFactory;
    private final ClusterProcessingControlFactory clusterProcessingControlFactory;
    private final BundleContentValidator bundleContentValidator;
    /**
     * When false, installBundle only marks packs as enabled and skips the BundleInstaller steps.
     */
    private final boolean elasticSearchInstallationEnabled;
    /**
     * When true, every method that changes state throws BundleOperationException.
     */
    private final boolean developmentModeEnabled;

    @Inject
    BundleManagementService(BundleDao bundleDao,
                            GridFSFileService gridFSFileService,
                            BundleInstaller bundleInstaller,
                            ProductionBundleContentFactory productionBundleContentFactory,
                            ClusterProcessingControlFactory clusterProcessingControlFactory,
                            BundleContentValidator bundleContentValidator,
                            @Named("illuminate_elasticsearch_installation_enabled") boolean elasticSearchInstallationEnabled,
                            @Named("illuminate_development_mode_enabled") boolean developmentModeEnabled) {
        this.bundleDao = bundleDao;
        this.fileService = gridFSFileService;
        this.bundleInstaller = bundleInstaller;
        this.productionBundleContentFactory = productionBundleContentFactory;
        this.clusterProcessingControlFactory = clusterProcessingControlFactory;
        this.bundleContentValidator = bundleContentValidator;
        this.elasticSearchInstallationEnabled = elasticSearchInstallationEnabled;
        this.developmentModeEnabled = developmentModeEnabled;
    }

    public BundleRecord upload(@Nonnull final String fileName, @Nonnull final InputStream bundleZip) throws BundleOperationException {
        checkDevelopmentMode();

        // The bytes are held in memory because they are used twice: once to parse and validate the
        // content and once to store the file.
        byte[] bundleFile = readBundleFile(bundleZip);
        BundleContent bundleContent = productionBundleContentFactory.create(bundleFile);
        bundleContentValidator.validate(bundleContent);

        BundleMetadata bundleMetadata = bundleContent.readMetadata();
        logger.debug("Received a bundle upload request. Bundle id: {}, bundle version: {}, file name: {}, size: {} bytes",
                bundleMetadata.bundle().id(), bundleMetadata.bundle().version(), fileName, bundleFile.length);

        // A duplicate version is rejected before anything is written, so a rejected upload leaves
        // no file or record behind.
        validateBundleVersion(bundleMetadata);

        // The file is saved with temporary=true, and the flag is cleared only after the DAO save
        // succeeds; if the record save throws, the stored file keeps the temporary flag.
        var bundleFileId = fileService.save(new ByteArrayInputStream(bundleFile), fileName, CONTENT_TYPE_ZIP, ImmutableMap.of("temporary", true));

        logger.debug("Saving bundle {} version {}", bundleMetadata.bundle().id(), bundleMetadata.bundle().version());

        BundleRecord newBundleRecord = bundleDao.save(BundleRecord.builder()
                .id(new ObjectId())
                .bundleId(bundleMetadata.bundle().id())
                .version(bundleMetadata.bundle().version())
                .title(bundleMetadata.bundle().title())
                .description(bundleMetadata.bundle().description())
                .fileId(bundleFileId)
                .enabled(bundleDao.countTotalBundles() == 0)
                .packs(bundleMetadata.packs().stream().map(p -> SpotlightPackRecord.builder()
                        .packId(p.id())
                        .title(p.title())
                        .description(p.description())
                        .isCore(p.isCore())
                        .enabled(false) // every pack is disabled after import, and the user must explicitly enable each one
                        .requiredIndices(p.requiredIndices() == null ? ImmutableSet.of() : p.requiredIndices())
                        .build()).collect(Collectors.toList())
                )
                .build());

        fileService.setAdditionalMetadata(bundleFileId, ImmutableMap.of("temporary", false));

        return newBundleRecord;
    }

    /**
     * Deletes the stored file and then the record; an enabled bundle cannot be deleted.
     */
    public void delete(String version) throws BundleNotFoundException, BundleEnabledException, BundleOperationException {
        checkDevelopmentMode();

        BundleRecord bundle = bundleDao.readOneByVersion(version).orElseThrow(() -> new BundleNotFoundException(
                f("A bundle with version [%s] could not be not found.", version)));

        if (bundle.enabled()) {
            throw new BundleEnabledException(
                    f("Bundle version [%s] is enabled. Enabled bundle cannot be deleted.", version)
            );
        }

        try {
            // If the file deletion fails, the failure is only logged and the record is still
            // deleted, which can leave the file orphaned.
            fileService.delete(bundle.fileId());
        } catch (FileOperationException e) {
            logger.warn("Error deleting file [{}] for bundle version [{}].", bundle.fileId(), version);
        }

        // The success message is logged only when the DAO reports at least one deleted record.
        if (bundleDao.delete(bundle.id().toHexString()) > 0) {
            logger.info("Deleted bundle version [{}] successfully.", version);
        }
    }

    private byte[] readBundleFile(InputStream fileStream) {
        try {
            return IOUtils.toByteArray(fileStream);
        } catch (IOException e) {
            // The IOException is wrapped so that callers see only BundleOperationException for
            // read failures.
            throw new BundleOperationException("Failed reading bundle's input stream!", e);
        }
    }

    private void validateBundleVersion(BundleMetadata bundleMetadata) {
        String bundleVersion = bundleMetadata.bundle().version();

        // Any stored record with the same version string counts as a duplicate, whether it is
        // enabled or not.
        if (bundleDao.countBundlesByVersion(bundleVersion) > 0) {
            logger.warn("Bundle version '{}' already exists", bundleVersion);
            throw new BundleOperationException(f("Bundle version '%s' already exists", bundleVersion));
        }
    }

    public List<BundleRecord> listManagedBundles() {
        return bundleDao.readAll();
    }

    public Optional<BundleRecord> findBundleByVersion(String version) {
        return bundleDao.readOneByVersion(version);
    }

    /**
     * Enables the bundle of the {@code version} specified, retaining the currently enabled Spotlight packs from the currently active bundle
     * by first suspending and then restarting message processing.
     *
     * @param version            The version / id of the bundle to enable
     * @param authorizationToken Authorization token used for controlling cluster processing
     */
    public void enableBundle(String version, String authorizationToken) throws BundleOperationException {
        checkDevelopmentMode();
        // This throws the JAX-RS NotFoundException rather than BundleNotFoundException; the check
        // runs before processing is paused, so an unknown version never triggers a pause.
        findBundleByVersion(version).orElseThrow(() -> new NotFoundException(f("Bundle with version '%s' not found in the system!", version)));

        logger.debug("Requested to enable bundle version '{}'", version);

        // carry over the enabled packs of the currently active bundle
        suspendProcessingAndExecute(authorizationToken, () -> {
            // The active bundle is read before it is disabled, so its enabled packs are still
            // available. For example, if the old bundle has pack a enabled and pack b disabled,
            // only {a} is marked enabled in the new version.
            final Optional<BundleRecord> activeBundle = bundleDao.getActiveBundle();
            Set<String> activePackIds = new HashSet<>();

            if (activeBundle.isPresent()) {
                activePackIds.addAll(activeBundle.get().packs().stream()
                        .filter(SpotlightPackRecord::enabled)
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet()));

                logger.debug("Active bundle found with active packs: [{}]", activePackIds);
            }

            // Disabling runs before enabling, so a store that held one active bundle still holds
            // one afterwards.
            bundleDao.disableActiveBundle();
            bundleDao.enableBundle(version);

            // enable the previously active packs in the new bundle
            if (!activePackIds.isEmpty()) {
                bundleDao.markPacksAsEnabled(version, activePackIds);
            }
        });
    }

    /**
     * Enables the Spotlight packs with the given {@code packIds} in the bundle of {@code bundleVersion} and, if enabled, runs the
     * Elasticsearch installation, by first suspending and then restarting message processing.
     *
     * @param bundleVersion      The version of the bundle containing the packs
     * @param packIds            The ids of the Spotlight packs
     * @param authorizationToken Authorization token used for controlling cluster processing
     */
    public void installBundle(String bundleVersion, Set<String> packIds, String authorizationToken) throws BundleOperationException {
        checkDevelopmentMode();
        logger.debug("Requested to enable Spotlight packs [{}] for version '{}'", packIds, bundleVersion);

        suspendProcessingAndExecute(authorizationToken, () -> {
            // Packs are marked enabled even when the Elasticsearch installation is turned off, in
            // which case only a warning is logged.
            bundleDao.markPacksAsEnabled(bundleVersion, packIds);
            if (elasticSearchInstallationEnabled) {
                bundleInstaller.installBundle(new BundleInstaller.InstallationRequest(bundleVersion, packIds));
            } else {
                logger.warn("Illuminate Elasticsearch installation is disabled. Skipping automated Elasticsearch installation steps.");
            }
        });
    }

    /**
     * Runs action with message processing paused. If the pause fails, the action is skipped, a
     * resume is attempted and the original exception is rethrown. Once the pause has succeeded,
     * restart and resume always run, even if the action throws.
     */
    private void suspendProcessingAndExecute(String authorizationToken, Runnable action) {
        ClusterProcessingControlFactory.ClusterProcessingControl clusterProcessingControl = clusterProcessingControlFactory.create(authorizationToken);

        // ensure processing pause was successful before proceeding with the action
        try {
            clusterProcessingControl.pauseGraylogMessageProcessingAndWaitForEmptyOutputBuffers();
        } catch (Exception e) {
            //  wake up Message Processor Cluster on Exception, allow errors to bubble up
            logger.warn("Graylog message processing failed to pause! Attempting to resume and skipping action execution");
            // A pause can fail after some nodes have already paused, so a resume is attempted
            // before rethrowing.
            tryResumingMessageProcessing(clusterProcessingControl);
            throw e;
        }

        // regardless of exceptions in action execution, attempt to resume to avoid cluster lockup
        try {
            action.run();
        } finally {
            // restart illuminate before resuming
            tryRestartingIlluminateProcessing(clusterProcessingControl);

            // resume processing
            tryResumingMessageProcessing(clusterProcessingControl);
        }
    }

    private void tryRestartingIlluminateProcessing(ClusterProcessingControlFactory.ClusterProcessingControl control) {
        try {
            control.restartIlluminateProcessing();
        } catch (RuntimeException e) {
            logger.warn("Illuminate processing restart failed!", e);
        }
    }

    private void tryResumingMessageProcessing(ClusterProcessingControlFactory.ClusterProcessingControl control) {
        try {
            control.resumeGraylogMessageProcessing();
        } catch (RuntimeException e) {
            logger.warn("Graylog message processing failed to resume!", e);
        }
    }

    public void uninstallBundle(String bundleVersion, Set<String> packIds, String authorizationToken) throws BundleOperationException {
        checkDevelopmentMode();
        logger.debug("Requested to disable Spotlight packs [{}] for version '{}'", packIds, bundleVersion);

        // Disabling packs does not undo the Elasticsearch installation; it only changes the pack
        // records while processing is paused.
        suspendProcessingAndExecute(authorizationToken, () -> bundleDao.markPacksAsDisabled(bundleVersion, packIds));
    }

    private void checkDevelopmentMode() throws BundleOperationException {
        // Throwing stops the caller before any read, write or processing pause happens.
        if (developmentModeEnabled) {
            logger.warn(DEV_MODE_MESSAGE);
            throw new BundleOperationException(DEV_MODE_MESSAGE);
        }
    }
}
