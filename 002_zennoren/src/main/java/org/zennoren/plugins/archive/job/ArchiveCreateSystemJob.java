/*
 * Wraps one ArchiveCreateJob as a cancelable system job that reports progress. execute runs the
 * job over the given index names and action, and requestCancel forwards to the job's cancel.
 * Progress, the current index and the info text are read from the job's live counters while it
 * runs.
 */
package org.zennoren.plugins.archive.job;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.List;

import org.graylog2.plugin.Tools;
import org.graylog2.system.jobs.LegacySystemJob;

public class ArchiveCreateSystemJob extends LegacySystemJob {
    private static final int MAX_CONCURRENCY = 1;
    private final IndexAction indexAction;
    private final ArchiveCreateJob job;
    private final List<String> indexNames;

    public interface Factory {
        ArchiveCreateSystemJob create(List<String> indexNames,
                                      IndexAction indexAction,
                                      ArchiveCreateJob job);
    }

    @Inject
    public ArchiveCreateSystemJob(@Assisted List<String> indexNames,
                                  @Assisted IndexAction indexAction,
                                  @Assisted ArchiveCreateJob job) {
        this.indexNames = indexNames;
        this.indexAction = indexAction;
        this.job = job;
    }

    public List<String> getIndexNames() {
        return indexNames;
    }

    public void execute() {
        job.run(indexNames, indexAction);
    }

    public void requestCancel() {
        job.cancel();
    }

    @Override
    public int getProgress() {
        // Derived from the job's total and processed document counts, which the archiving thread
        // updates while this is polled.
        return Tools.percentageOfRounded(job.getTotalDocuments(), job.getProcessedDocuments());
    }

    public String getCurrentIndexInProgress() {
        return job.getCurrentIndexInProgress();
    }

    /**
     * Reported as the concurrency limit for this job type.
     */
    public int maxConcurrency() {
        return MAX_CONCURRENCY;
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
    public String getDescription() {
        return "Archives indices and deletes them";
    }

    @Override
    public String getInfo() {
        // Before the first index starts, the current index appears as "null", because
        // concatenating a null reference yields that text.
        return "Archiving documents in indices: " + String.join(",", indexNames) + ". Current index: " + getCurrentIndexInProgress();
    }

    @Override
    public String getClassName() {
        return this.getClass().getCanonicalName();
    }
}
