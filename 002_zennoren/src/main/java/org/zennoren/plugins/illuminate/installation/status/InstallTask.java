/*
 * Runs one installation job. It looks up the target bundle by version, turns the requested pack
 * ids into titles, saves an initial progress status, and can pause cluster processing and drain
 * output buffers. It then hands an InstallStatus to the injected consumer, which does the install
 * work. Each stage writes its progress to the stored status through InstallStatus, which re-reads
 * the record and replaces one step. Every exit path ends in recordCompletedInstall, which clears
 * the progress fields and stores a previous-install summary. The processor restart and
 * message-processing resume run only when pauseProcessing is set.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.github.joschi.jadconfig.util.Duration;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.installation.IlluminateInstallationComplete;
import org.zennoren.plugins.illuminate.installation.SpotlightPackInstallationException;
import org.zennoren.plugins.illuminate.processing.control.IlluminateClusterProcessingControlFactory;
import org.zennoren.plugins.illuminate.processing.control.IlluminateRestartFailureException;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.system.processing.control.OutputBufferDrainFailureException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatusFactory.createInitialStatusWithSteps;
import static org.graylog2.shared.utilities.StringUtils.f;

public class InstallTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(InstallTask.class);

    public final BundleService bundleService;
    private final DBIlluminateInstallationStatusService dbStatusService;
    private final IlluminateClusterProcessingControlFactory clusterProcessingControlFactory;
    /**
     * How long the task sleeps after a successful install before recording completion, which wipes
     * the progress steps, so the finished steps can still be shown for that time.
     */
    private final Duration postInstallStatusDelay;
    private final ClusterEventBus clusterEventBus;
    private final InstallTaskParameters params;
    /**
     * Performs the actual installation and reports its own steps through the InstallStatus it
     * receives. A SpotlightPackInstallationException gets its own failure title, and any other
     * exception is recorded as a generic failure.
     */
    public final Consumer<InstallStatus> status;

    @AssistedInject
    public InstallTask(BundleService bundleService,
                       DBIlluminateInstallationStatusService dbStatusService,
                       IlluminateClusterProcessingControlFactory clusterProcessingControlFactory,
                       @Named("illuminate_post_installation_status_delay") Duration postInstallStatusDelay,
                       ClusterEventBus clusterEventBus,
                       @Assisted InstallTaskParameters params,
                       @Assisted Consumer<InstallStatus> status) {
        this.bundleService = bundleService;
        this.dbStatusService = dbStatusService;
        this.clusterProcessingControlFactory = clusterProcessingControlFactory;
        this.clusterEventBus = clusterEventBus;
        this.params = params;
        this.postInstallStatusDelay = postInstallStatusDelay;
        this.status = status;
    }

    @Override
    public void run() {
        // When the version is unknown, the failure is recorded without an initial status being
        // saved first, so recordCompletedInstall writes nothing unless a status record already
        // exists.
        final Optional<BundleRecord> targetBundle = bundleService.readOneByVersion(params.version());

        if (targetBundle.isEmpty()) {
            recordCompletedInstall(false,
                    "Target bundle could not be found.",
                    f("Could not find bundle for version [%s].", params.version()));
            return;
        }
        // Maps each requested pack id to the title of the first bundle pack with that id and
        // silently drops ids with no match. For example, requested {"a","x"} against a bundle
        // holding only "a" titled "Alpha" gives {"Alpha"}, and equal titles collapse in the set.
        final Set<String> packTitles = params.packs().stream()
                .map(id -> targetBundle.get().packs().stream()
                        .filter(p -> p.packId().equals(id))
                        .map(ProcessingPackRecord::title)
                        .findFirst())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());

        // Same id-to-title lookup as above, run against the bundle's spotlight packs.
        final Set<String> spotlightPackTitles = params.spotlightPacks().stream()
                .map(id -> targetBundle.get().spotlightPacks().stream()
                        .filter(p -> p.packId().equals(id))
                        .map(SpotlightPackRecord::title)
                        .findFirst())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());

        // Create our initial status
        this.dbStatusService.saveStatus(createInitialStatusWithSteps(params, packTitles, spotlightPackTitles));
        LOG.debug("Submitting Illuminate installation task.");

        // One control, built from the caller's authorization token, serves the pause, drain,
        // restart and resume calls for the whole run.
        final var control = clusterProcessingControlFactory.create(params.authorizationToken());

        // Shares the DB service with this task, and every record call reads the latest stored
        // status, so step updates and recordCompletedInstall act on the same record.
        final InstallStatus installStatus = new InstallStatus(dbStatusService);
        // If pausing processing is selected, we pause processing and flush the output buffer prior to the
        // installation.
        if (params.pauseProcessing() && !tryPauseProcessing(control, installStatus)) {
            // tryPauseProcessing has already recorded the failed install and tried the restart and
            // resume, so nothing is left to do here.
            return;
        }

        try {
            // The consumer runs on this thread, so the steps below start only after it returns or
            // throws.
            status.accept(installStatus);
        } catch (SpotlightPackInstallationException cpce) {
            LOG.warn(cpce.getMessage());
            // If processing was paused for the install resume it here.
            if (params.pauseProcessing()) {
                tryResumeIlluminateProcessing(installStatus, control);
            }
            // If the resume attempt above failed, it already saved its own failure, and this call
            // overwrites that previous-install entry with the spotlight-pack error.
            recordCompletedInstall(false, "Illuminate Spotlight Pack Installation Error", cpce.getMessage());
            return;
        } catch (Exception e) {
            LOG.error("An error occurred while performing the Illuminate installation.", e);
            // If processing was paused for the install resume it here.
            if (params.pauseProcessing()) {
                tryResumeIlluminateProcessing(installStatus, control);
            }
            // As in the branch above, this overwrites any restart failure just recorded, so the
            // install error is the one kept.
            recordCompletedInstall(false,
                    "Illuminate Installation Failed.",
                    f("An error occurred while installing Illuminate: %s", ExceptionUtils.formatMessageCause(e)));
            return;
        }

        // If processing was paused for the install restart the processor and resume processing.
        if (params.pauseProcessing() && !tryResumeIlluminateProcessing(installStatus, control)) {
            // A failed restart has already been recorded, so the completion event and the success
            // record are skipped.
            return;
        }

        // Delay completing the installation so the installation status can be displayed.
        try {
            // An interrupt only cuts the wait short; the event is still posted and success is
            // still recorded.
            Thread.sleep(postInstallStatusDelay.toMilliseconds());
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while waiting for waiting for installation status to be displayed.");
        }

        // Posted before the success record is saved.
        clusterEventBus.post(new IlluminateInstallationComplete());
        // Record completed installation.
        recordCompletedInstall(true,
                "Illuminate Installation completed successfully.",
                f("Illuminate [%s] was installed successfully.", params.version()));
        LOG.debug("Illuminate installation task has completed.");
    }

    /**
     * Pauses processing on all nodes, then waits for the output buffers to drain before
     * installing. Returns false after recording the failed install. Any failure, including one
     * thrown while pausing, is recorded against the flush step and followed by a restart and
     * resume attempt.
     */
    private boolean tryPauseProcessing(IlluminateClusterProcessingControlFactory.IlluminateClusterProcessingControl control,
                                       InstallStatus status) {
        try {
            LOG.info("Attempting to pause processing on all nodes...");
            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.PAUSE_PROCESSING);

            control.pauseProcessing();
            status.recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step.PAUSE_PROCESSING, true);
            LOG.info("Done pausing processing on all nodes.");

            LOG.info("Waiting for output buffer to drain on all nodes...");
            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.FLUSH_OUTPUT_BUFFER);
            control.waitForEmptyBuffers();

            status.recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step.FLUSH_OUTPUT_BUFFER, true);
            LOG.info("Done waiting for output buffer to drain on all nodes.");
        } catch (OutputBufferDrainFailureException e) {
            status.recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step.FLUSH_OUTPUT_BUFFER);
            recordCompletedInstall(false, "Illuminate installation failed.", e.getMessage());
            // The resume result is ignored here, and the method returns false whether or not the
            // resume works.
            tryResumeIlluminateProcessing(status, control);
            return false;
        } catch (Exception e) {
            // Something else failed.
            status.recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step.FLUSH_OUTPUT_BUFFER);
            recordCompletedInstall(false,
                    "Illuminate installation failed.",
                    f("Failed to pause processing and drain output buffers. Error [%s].", ExceptionUtils.formatMessageCause(e)));
            tryResumeIlluminateProcessing(status, control);
            return false;
        }

        return true;
    }

    /**
     * Asks the Illuminate processor to restart and waits for it, then resumes message processing
     * whether or not the restart worked, so the cluster is not left paused. Returns true only on a
     * successful restart; on failure it records a failed install first.
     */
    private boolean tryResumeIlluminateProcessing(InstallStatus status, IlluminateClusterProcessingControlFactory.IlluminateClusterProcessingControl control) {
        try {
            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.RESTART_ILLUMINATE_PROCESSOR);
            control.submitRestartIlluminateProcessingRequest();
            control.waitForIlluminateProcessingRestart();
            status.recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step.RESTART_ILLUMINATE_PROCESSOR, true);
            resumeMessageProcessing(status, control);
            return true;
        } catch (IlluminateRestartFailureException e) {
            status.recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step.RESTART_ILLUMINATE_PROCESSOR);
            recordCompletedInstall(false, "Restart of Illuminate processor failed.", e.getMessage());
            resumeMessageProcessing(status, control);
            return false;
        } catch (Exception e) {
            status.recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step.RESTART_ILLUMINATE_PROCESSOR);
            recordCompletedInstall(false,
                    "Restart of Illuminate processor failed.",
                    f("Failed to restart the Illuminate Processor. Error [%s].", ExceptionUtils.formatMessageCause(e)));
            resumeMessageProcessing(status, control);
            return false;
        }
    }

    /**
     * The RESUME_MESSAGE_PROCESSING step is marked successful even when the resume throws, because
     * tryResumingMessageProcessing only logs runtime errors.
     */
    private void resumeMessageProcessing(InstallStatus status, IlluminateClusterProcessingControlFactory.IlluminateClusterProcessingControl control) {
        status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.RESUME_MESSAGE_PROCESSING);
        tryResumingMessageProcessing(control);
        status.recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step.RESUME_MESSAGE_PROCESSING, true);
    }

    /**
     * Rebuilds the stored status: clears the in-progress flags, steps and title sets, and stores
     * the version, UTC time, outcome and the earlier pack titles as the previous install. Does
     * nothing when no status is stored.
     */
    private void recordCompletedInstall(boolean success, String title, String description) {
        // Record completed installation.
        final Optional<IlluminateInstallationStatus> existing = dbStatusService.getStatus();
        if (existing.isPresent()) {

            final IlluminateInstallationStatus existingStatus = existing.get();
            // The previous-install titles are read from existingStatus, not from the new builder,
            // so they keep the values from before the sets are cleared.
            final IlluminateInstallationStatus newStatus = existingStatus.toBuilder()
                    .installInProgress(false)
                    .disablePacks(false)
                    .installProgress(new ArrayList<>())
                    .packTitles(Set.of())
                    .spotlightPackTitles(Set.of())
                    .previousInstall(IlluminateInstallationStatus.PreviousInstall.builder()
                            .illuminateVersion(params.version())
                            .installedAt(DateTime.now(DateTimeZone.UTC))
                            .title(title)
                            .description(description)
                            .successful(success)
                            .disablePacks(params.disablePacks())
                            .packTitles(existingStatus.packTitles())
                            .spotlightPackTitles(existingStatus.spotlightPackTitles())
                            .build())
                    .build();

            dbStatusService.saveStatus(newStatus);
        }
    }

    /**
     * Assisted-inject factory: callers supply the parameters and the install consumer, and every
     * other constructor argument is injected.
     */
    public interface Factory {
        InstallTask create(@Assisted InstallTaskParameters params, final Consumer<InstallStatus> status);
    }

    /**
     * Updates one progress step at a time by reading the stored status, replacing the matching
     * step and saving the whole record again.
     */
    public static class InstallStatus {
        private final DBIlluminateInstallationStatusService dbStatusService;

        public InstallStatus(DBIlluminateInstallationStatusService dbStatusService) {
            this.dbStatusService = dbStatusService;
        }

        /**
         * A started step is in progress, not successful and not complete.
         */
        public void recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step step) {
            recordStatus(step, true, false, false);
        }

        public void recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step step) {
            recordStatus(step, false, true, true);
        }

        public void recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step step) {
            recordStatus(step, false, false, true);
        }

        /**
         * recordStatusCompleted(step, true) stores the same flags as recordStatusCompletedSuccess,
         * and false stores the same flags as recordStatusCompletedFailure.
         */
        public void recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step step, boolean success) {
            recordStatus(step, false, success, true);
        }

        /**
         * Saves nothing when the step is absent from the stored progress list. When no status
         * exists at all, it only logs at trace level.
         */
        private void recordStatus(IlluminateInstallationStatus.ProgressStep.Step step, boolean installInProgress, boolean successful, boolean complete) {
            final Optional<IlluminateInstallationStatus> s = dbStatusService.getStatus();
            if (s.isPresent()) {
                final IlluminateInstallationStatus installationStatus = s.get();
                final Optional<IlluminateInstallationStatus.ProgressStep> optionalStep = Objects.requireNonNull(installationStatus.installProgress()).stream()
                        .filter(s1 -> s1.step().equals(step)).findFirst();

                if (optionalStep.isPresent()) {
                    final IlluminateInstallationStatus.ProgressStep currentStep = optionalStep.get();
                    final IlluminateInstallationStatus.ProgressStep newStep = currentStep.toBuilder()
                            .installInProgress(installInProgress)
                            .successful(successful)
                            .complete(complete)
                            .build();

                    final List<IlluminateInstallationStatus.ProgressStep> progressSteps = new ArrayList<>(installationStatus.installProgress());
                    // indexOf finds the step by equality; currentStep came from this same list, so
                    // the index is always found.
                    progressSteps.set(progressSteps.indexOf(currentStep), newStep);

                    dbStatusService.saveStatus(installationStatus.toBuilder()
                            .installProgress(progressSteps)
                            .build()
                    );
                }
            } else {
                LOG.trace("Unable to find the Illuminate status [{}]. Update skipped.", step);
            }
        }

    }

    /**
     * Only logs a RuntimeException and does not rethrow it, so callers cannot tell a failed resume
     * from a successful one.
     */
    private void tryResumingMessageProcessing(IlluminateClusterProcessingControlFactory.IlluminateClusterProcessingControl control) {
        try {
            control.resumeGraylogMessageProcessing();
        } catch (RuntimeException e) {
            LOG.warn("Message processing failed to resume!", e);
        }
    }
}
