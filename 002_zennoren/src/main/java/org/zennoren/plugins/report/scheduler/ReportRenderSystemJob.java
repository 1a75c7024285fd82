/*
 * Wraps a ReportRenderJob as a system job that performs the render inside execute and exposes the
 * progress the render reports. It declares a maximum concurrency of 1 and cannot be cancelled.
 * Instances come from the assisted-inject Factory, which takes the render job as its runtime
 * argument.
 */
package org.zennoren.plugins.report.scheduler;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.zennoren.plugins.report.render.RenderException;
import org.graylog2.system.jobs.SystemJob;

public class ReportRenderSystemJob extends SystemJob {

    private static final int MAX_CONCURRENCY = 1;

    private final ReportRenderJob job;
    /**
     * volatile because the render callback writes it while execute runs, and getProgress may be
     * read from another thread.
     */
    private volatile int progress;

    ReportRenderJob getJob() {
        return job;
    }

    @Inject
    public ReportRenderSystemJob(@Assisted ReportRenderJob job) {
        this.job = job;
    }
    @Override
    public void execute() {
        // Runs the render synchronously in the system job and keeps the progress it reports.
        try {
            job.run(value -> progress = value);
        } catch (RenderException e) {
            // RenderException is checked, so it is rethrown wrapped in an unchecked exception to
            // fit execute's signature.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void requestCancel() {
        // A started render cannot be stopped (isCancelable() is false), so the request is ignored.
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public int maxConcurrency() {
        return MAX_CONCURRENCY;
    }

    @Override
    public boolean providesProgress() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Create report PDF";
    }

    @Override
    public String getInfo() {
        return "Background report generation";
    }

    @Override
    public String getClassName() {
        return getClass().getCanonicalName();
    }

    public interface Factory {
        ReportRenderSystemJob create(ReportRenderJob job);
    }
}
