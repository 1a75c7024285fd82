/*
 * Turns install task parameters into the first status of a new install. It builds a list of
 * progress steps chosen by the task's flags, marks the install as in progress and copies in the
 * version, the pack titles and disablePacks. Steps are added in a fixed order, and pausing
 * brackets the whole install, adding two steps before all others and two after them.
 */
package org.zennoren.plugins.illuminate.installation.status;

import java.util.ArrayList;
import java.util.Set;

public class IlluminateInstallationStatusFactory {

  public static IlluminateInstallationStatus createInitialStatusWithSteps(InstallTaskParameters params, Set<String> packTitles, Set<String> spotlightPackTitles) {
    // Each step comes from ProgressStep.builder(), so installInProgress, complete and successful
    // all start false. Only step, title and description are set here.
    final ArrayList<IlluminateInstallationStatus.ProgressStep> progressSteps = new ArrayList<>();

    // pause processing
    if (params.pauseProcessing()) {
      progressSteps.add(
              IlluminateInstallationStatus.ProgressStep.builder()
                      .step(IlluminateInstallationStatus.ProgressStep.Step.PAUSE_PROCESSING)
                      .title("Pausing message processing")
                      .description("Message processing must be paused on all server nodes.")
                      .build()
      );
      progressSteps.add(
              IlluminateInstallationStatus.ProgressStep.builder()
                      .step(IlluminateInstallationStatus.ProgressStep.Step.FLUSH_OUTPUT_BUFFER)
                      .title("Flushing Output buffers")
                      .description("Allowing in-flight messages to be flushed to OpenSearch.")
                      .build()
      );
    }

    // activate bundles
    if (params.activateBundle()) {
      progressSteps.add(IlluminateInstallationStatus.ProgressStep.builder()
              .step(IlluminateInstallationStatus.ProgressStep.Step.ACTIVATE_BUNDLE)
              .title("Enabling Packs")
              .description("Enabling selected packs.")
              .build()
      );
    }

    // install indices
    if (params.installIndices()) {
      // The installIndices flag adds INSTALL_INDICES together with ROTATING_INDICES, or neither of
      // them.
      progressSteps.add(
              IlluminateInstallationStatus.ProgressStep.builder()
                      .step(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_INDICES)
                      .title("Installing indices")
                      .description("Installing index sets and templates needed for storage of Illuminate messages.")
                      .build()
      );
      progressSteps.add(
              IlluminateInstallationStatus.ProgressStep.builder()
                      .step(IlluminateInstallationStatus.ProgressStep.Step.ROTATING_INDICES)
                      .title("Rotating indices")
                      .description("Rotating new indices if needed.")
                      .build()
      );
    }

    // install spotlights
    if (params.installSpotlights()) {
      progressSteps.add(
              IlluminateInstallationStatus.ProgressStep.builder()
                      .step(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS)
                      .title("Installing spotlights")
                      .description("Installing Illuminate Spotlight content (dashboards, saved searches, alerts etc.).")
                      .build()
      );
    }

    // restart processor and resume message processing
    if (params.pauseProcessing()) {
      // Checks the same pauseProcessing flag as the first block, so a paused install always gets
      // its restart and resume steps. Example: with pauseProcessing and installIndices true and
      // the other flags false, the list is PAUSE_PROCESSING, FLUSH_OUTPUT_BUFFER, INSTALL_INDICES,
      // ROTATING_INDICES, RESTART_ILLUMINATE_PROCESSOR, RESUME_MESSAGE_PROCESSING, six steps in
      // all.
      progressSteps.add(
              IlluminateInstallationStatus.ProgressStep.builder()
                      .step(IlluminateInstallationStatus.ProgressStep.Step.RESTART_ILLUMINATE_PROCESSOR)
                      .title("Restarting the Illuminate processor")
                      .description("")
                      .build()
      );

      progressSteps.add(
              IlluminateInstallationStatus.ProgressStep.builder()
                      .step(IlluminateInstallationStatus.ProgressStep.Step.RESUME_MESSAGE_PROCESSING)
                      .title("Resuming message processing")
                      .description("Resuming message processing on all server nodes.")
                      .build()
      );
    }

    // installInProgress is true even when every flag is false and the list is empty. No id is set,
    // and both timestamps are taken from builder() at this moment.
    return IlluminateInstallationStatus.builder()
            .installInProgress(true)
            .disablePacks(params.disablePacks())
            .installProgress(progressSteps)
            .illuminateVersion(params.version())
            .packTitles(packTitles)
            .spotlightPackTitles(spotlightPackTitles)
            .build();
  }

}
