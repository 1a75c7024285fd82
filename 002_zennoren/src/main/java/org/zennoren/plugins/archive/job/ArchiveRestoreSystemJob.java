/*
 * Wraps an ArchiveRestoreJob as a legacy system job: execute runs the restore for the given
 * archive metadata, requestCancel forwards to the job's cancel flag, and progress comes from the
 * job's live counters.
 */
package org.zennoren.plugins.archive.job;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.graylog2.system.jobs.LegacySystemJob;

public class ArchiveRestoreSystemJob extends LegacySystemJob {
    public interface Factory {
        ArchiveRestoreSystemJob create(IndexArchiveMetadata metadata, ArchiveRestoreJob job);
    }

    /**
     * Allows one instance of this job at a time.
     */
    private static final int MAX_CONCURRENCY = 1;

    private final IndexArchiveMetadata metadata;
    private final ArchiveRestoreJob job;

    @Inject
    public ArchiveRestoreSystemJob(@Assisted IndexArchiveMetadata metadata,
                                   @Assisted ArchiveRestoreJob job) {
        this.metadata = metadata;
        this.job = job;
    }

    public String getIndexName() {
        return metadata.indexName();
    }

    public void execute() {
        job.run(metadata);
    }

    public void requestCancel() {
        job.cancel();
    }

    @Override
    public int getProgress() {
        // Covers the time before the run sets a total and archives with zero documents, avoiding
        // division by zero.
        if (job.getTotalDocuments() <= 0) {
            return 0;
        }

        // Rounds down, so 999 of 1000 documents gives 99 and 250 of 1000 gives 25.
        return (int) Math.floor(((float) job.getProcessedDocuments() / (float) job.getTotalDocuments()) * 100.0f);
    }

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
        return "Restores an index from the archive";
    }

    @Override
    public String getInfo() {
        return "Restoring documents from archived index: " + metadata.indexName();
    }

    @Override
    public String getClassName() {
        return this.getClass().getCanonicalName();
    }
}
