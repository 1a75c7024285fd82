/*
 * Decides which indices get archived and starts one archive job for them. Each index name is first
 * screened against its recorded failure history, with exponential backoff after failures. If any
 * remain, the running system jobs are checked for an archive-create job. Only when none is running
 * is a new archive-create job built from the current config and submitted as a system job with the
 * eligible indices and the index action. The ID generator is built once in the constructor and
 * shared by every job this instance creates.
 */
package org.zennoren.plugins.archive.indexer.retention;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.job.ArchiveCreateJob;
import org.zennoren.plugins.archive.job.ArchiveCreateSystemJob;
import org.zennoren.plugins.archive.job.IndexAction;
import org.zennoren.plugins.archive.metadata.id.ArchiveIdGenerator;
import org.zennoren.plugins.archive.metadata.id.UniqueArchiveIdGenerator;
import org.zennoren.plugins.archive.outcome.ArchiveOutcomeService;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.system.jobs.LegacySystemJob;
import org.graylog2.system.jobs.LegacySystemJobManager;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveRetention {

    private static final Logger LOG = LoggerFactory.getLogger(ArchiveRetention.class);

    /**
     * Backoff starts at 10 minutes and is capped at 24 × 60 = 1440 minutes.
     */
    private static final long BASE_BACKOFF_MINUTES = 10L;
    private static final long MAX_BACKOFF_MINUTES = 24L * 60L;

    private final ArchiveConfigProvider archiveConfigProvider;
    private final LegacySystemJobManager systemJobManager;
    private final ArchiveCreateSystemJob.Factory createSystemJobFactory;
    private final ArchiveCreateJob.Factory createJobFactory;
    private final ArchiveIdGenerator uniqueArchiveIdGenerator;
    private final ArchiveOutcomeService archiveOutcomeService;

    @Inject
    public ArchiveRetention(ArchiveConfigProvider archiveConfigProvider,
                            LegacySystemJobManager systemJobManager,
                            ArchiveCreateSystemJob.Factory createSystemJobFactory,
                            ArchiveCreateJob.Factory createJobFactory,
                            Indices indices,
                            ArchiveOutcomeService archiveOutcomeService) {
        this.archiveConfigProvider = archiveConfigProvider;
        this.systemJobManager = systemJobManager;
        this.createSystemJobFactory = createSystemJobFactory;
        this.createJobFactory = createJobFactory;
        // Indices is used only to build this generator, so the same generator instance is passed
        // to every job created in retain.
        this.uniqueArchiveIdGenerator = new UniqueArchiveIdGenerator(indices);
        this.archiveOutcomeService = archiveOutcomeService;
    }

    public void retain(List<String> indexNames, IndexAction indexAction) {
        // Config is read fresh on each call, so a changed archive config applies to the next job
        // submitted.
        final ArchiveConfig jobConfig = archiveConfigProvider.get();

        // Each name costs one or two outcome-service lookups; input order is kept among the
        // indices that pass.
        List<String> eligibleIndices = indexNames.stream()
                .filter(this::isEligibleForArchiving)
                .toList();

        // Returning here means running jobs are never queried when nothing is eligible.
        if (eligibleIndices.isEmpty()) {
            return;
        }

        final Map<String, LegacySystemJob> runningJobs = systemJobManager.getRunningJobs();
        // Jobs are matched by comparing their class name with this job class's canonical name;
        // only the first match is used.
        final Optional<LegacySystemJob> job = runningJobs.values().stream()
                .filter(systemJob -> ArchiveCreateSystemJob.class.getCanonicalName().equals(systemJob.getClassName()))
                .findFirst();

        if (job.isPresent()) {
            ArchiveCreateSystemJob existingJob = (ArchiveCreateSystemJob) job.get();
            LOG.warn("Not running archive job for indices \"{}\", there is already a job running for indices \"{}\"!",
                    printListAsString(eligibleIndices),
                    printListAsString(existingJob.getIndexNames()));
            // The eligible indices are dropped for this call; nothing is queued or retried here.
            return;
        }

        try {
            final ArchiveCreateJob archiveCreateJob =
                    createJobFactory.create(jobConfig, uniqueArchiveIdGenerator, false);
            systemJobManager.submit(createSystemJobFactory.create(
                    eligibleIndices,
                    indexAction,
                    archiveCreateJob
            ));
        } catch (SystemJobConcurrencyException e) {
            // A concurrency rejection is only logged; retain still returns normally and no
            // exception reaches the caller.
            LOG.error("Unable to submit archive system job", e);
        }
    }

    /**
     * Determines whether an index is eligible for archiving based on its failure history.
     * An index without active failures is always eligible. An index with active failures
     * is only eligible once the backoff period since its latest failure has elapsed.
     */
    private boolean isEligibleForArchiving(String indexName) {
        long failures = archiveOutcomeService.countActiveFailures(indexName);

        // Zero active failures means no backoff applies.
        if (failures == 0L) {
            return true;
        }

        var lastFailure = archiveOutcomeService.getLatestActiveFailureDate(indexName);

        // A failure count with no latest date is treated as eligible rather than blocked.
        if (lastFailure.isEmpty()) {
            return true;
        }

        // Exponential backoff: 10 min → 20 min → 40 min → … → 24 h cap
        long exponent = Math.min(failures - 1, 10L);
        // The exponent is failures − 1, capped at 10, so the shift is at most 1024 and 10 × 1024
        // cannot overflow. For 1 failure the backoff is 10 min, for 3 it is 40 min, and for 8 it
        // is 1280 min. For 9 failures it would be 2560 min, which the cap cuts to 1440.
        long backoffMinutes = Math.min(BASE_BACKOFF_MINUTES * (1L << (int) exponent), MAX_BACKOFF_MINUTES);

        // Integer division truncates, so 9 min 59 s since the failure counts as 9 minutes elapsed.
        long elapsedMinutes = (DateTime.now(DateTimeZone.UTC).getMillis()
                                - lastFailure.get().getMillis()) / 60_000L;

        // The test is strictly less than, so an index whose elapsed time equals the backoff is
        // eligible.
        if (elapsedMinutes < backoffMinutes) {
            LOG.warn("Skipping archive for index \"{}\" - {} active failure(s), backing off for {} min "
                    + "({} min elapsed). A successful archive will clear active errors and resume automatic archiving.",
                    indexName, failures, backoffMinutes, elapsedMinutes);
            return false;
        }

        return true;
    }

    private String printListAsString(List<String> items) {
        return String.join(", ", items);
    }
}
