/*
 * Adapts a BuildCatalogJob to the system job framework, passing execution, cancellation, progress
 * and current-archive info straight to the wrapped job, which the assisted Factory supplies.
 */
package org.zennoren.plugins.archive.job;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.graylog2.system.jobs.LegacySystemJob;

public class BuildCatalogSystemJob extends LegacySystemJob {

    public interface Factory {

        BuildCatalogSystemJob create(BuildCatalogJob job);
    }

    private final BuildCatalogJob job;

    @Inject
    public BuildCatalogSystemJob(@Assisted BuildCatalogJob job) {
        this.job = job;
    }

    public void execute() {
        job.run();
    }

    /**
     * Cancellation is cooperative: the job stops before its next archive rather than immediately.
     */
    public void requestCancel() {
        job.cancel();
    }

    @Override
    public int getProgress() {
        return job.getProgress();
    }

    /**
     * Reports a limit of one concurrent instance of this job.
     */
    public int maxConcurrency() {
        return  1;
    }

    @Override
    public boolean providesProgress() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public String getInfo() {
        return "Rebuilding archive catalog. Scanning archive: " +  job.getCurrentArchive();
    }

    @Override
    public String getDescription() {
        return "Synchronizes on-disk metadata with the archive catalog";
    }

    @Override
    public String getClassName() {
        return this.getClass().getCanonicalName();
    }
}
