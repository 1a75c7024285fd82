/*
 * Chooses which indices of an index set move to the warm tier and submits them as one RolloverJob.
 * rollover does nothing unless the warm tier is enabled and an enterprise license is valid. It
 * submits a job only for a non-empty candidate list. getRolloverCandidates sorts the managed
 * indices, fills in missing closing dates, keeps indices whose time since closing lies within the
 * configured window, and then drops indices being optimized, the write index, reopened indices and
 * mounted searchable snapshots.
 */
package org.zennoren.plugins.datatiering.rollover;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.scheduler.clock.JobSchedulerClock;
import org.zennoren.scheduler.system.SystemJobManager;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.indices.jobs.OptimizeIndexJob;
import org.graylog2.system.jobs.LegacySystemJobManager;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RolloverService {
    private static final Logger LOG = LoggerFactory.getLogger(RolloverService.class);

    private final LicenseManager licenseManager;
    private final RolloverJob.Factory rolloverJobFactory;
    private final SystemJobManager systemJobManager;
    private final LegacySystemJobManager legacySystemJobManager;
    private final Indices indices;
    private final SnapshotsAdapter snapshotsAdapter;
    private final JobSchedulerClock jobSchedulerClock;

    @Inject
    public RolloverService(LicenseManager licenseManager,
                           RolloverJob.Factory rolloverJobFactory,
                           SystemJobManager systemJobManager,
                           LegacySystemJobManager legacySystemJobManager,
                           Indices indices,
                           SnapshotsAdapter snapshotsAdapter, JobSchedulerClock jobSchedulerClock) {
        this.licenseManager = licenseManager;
        this.rolloverJobFactory = rolloverJobFactory;
        this.systemJobManager = systemJobManager;
        this.legacySystemJobManager = legacySystemJobManager;
        this.indices = indices;
        this.snapshotsAdapter = snapshotsAdapter;
        this.jobSchedulerClock = jobSchedulerClock;
    }

    public void rollover(IndexSet indexSet, HotWarmDataTieringConfig hotWarmConfig) {
        if (hotWarmConfig.warmTierEnabled()) {
            if (licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_URI)) {
                try {
                    final List<String> rolloverCandidates = getRolloverCandidates(indexSet, hotWarmConfig);
                    if (!rolloverCandidates.isEmpty()) {
                        // A SystemJobConcurrencyException from submit skips this round; the
                        // candidates are computed again on the next call.
                        legacySystemJobManager.submit(rolloverJobFactory.create(rolloverCandidates, hotWarmConfig.warmTierRepositoryName()));
                    }
                } catch (SystemJobConcurrencyException e) {
                    // a rollover job is already running
                    LOG.debug("Unable to submit rollover system job. Pending rollover in progress");
                }
            } else {
                // Logged on every call while the warm tier is enabled without a valid license.
                LOG.error("Unable to do warm tier retention for indices because there is no valid license!");
            }
        }
    }

    public List<String> getRolloverCandidates(IndexSet indexSet, HotWarmDataTieringConfig config) {
        // A single timestamp is taken so every index is measured against the same moment.
        final DateTime now = jobSchedulerClock.nowUTC();
        // Maps index names to their aliases; used below to find the write index.
        Map<String, Set<String>> deflectorIndices = indexSet.getAllIndexAliases();
        // Collect indices with a running optimize job
        final Set<String> optimizedIndices = systemJobManager.getRunningJobConfigs("optimize-index").stream()
                // ignore other job config implementations
                    .filter(j -> j instanceof OptimizeIndexJob.Config)
                // Cast result to proper type
                .map(j -> (OptimizeIndexJob.Config)j)
                // Get index name
                .map(OptimizeIndexJob.Config::indexName)
                // Transform into Set<String>
                .collect(Collectors.toSet());
        // Fill in missing closing dates from the creation date of the preceding index
        List<RolloverIndex> managedIndices = createRolloverIndices(indexSet.getManagedIndices(), indexSet);
        // The age window check runs first; later filters call into index and snapshot state only
        // for indices still in the stream.
        return managedIndices.stream()
                .filter(i -> this.isEligibleForRollover(i, config, now))
                .map(RolloverIndex::name)
                // skip indices that are currently being optimized
                .filter(indexName -> !optimizedIndices.contains(indexName))
                // don't snapshot active write index
                .filter(indexName -> !isWriteIndex(indexSet.getWriteIndexAlias(), indexName, deflectorIndices))
                // don't roll over reopened indices
                .filter(indexName -> !indices.isReopened(indexName))
                // don't roll over already mounted searchable snapshots
                .filter(indexName -> !snapshotsAdapter.isSearchableSnapshot(indexName))
                .toList();
    }

    /**
     * An index absent from the alias map has no aliases and so is never the write index.
     */
    private boolean isWriteIndex(String writeIndexAlias, String indexName, Map<String, Set<String>> deflectorIndices) {
        return deflectorIndices.getOrDefault(indexName, Collections.emptySet()).contains(writeIndexAlias);
    }

    /**
     * An index with no closing date is never eligible. Both bounds are strict: with a hot minimum
     * of 7 days and a lifetime minimum of 30 days, an index closed 10 days ago qualifies, but one
     * closed exactly 7 days ago does not.
     */
    private boolean isEligibleForRollover(RolloverIndex index, HotWarmDataTieringConfig config, DateTime now) {
        return Optional.ofNullable(index.closingDate())
                .map(closingDate -> {
                    // Converts the period to the time elapsed from the closing date up to now.
                    Duration closingDuration = new Period(closingDate, now).toDurationTo(now);
                    return closingDuration.isLongerThan(config.indexHotLifetimeMin().toStandardDuration())
                            &&
                            closingDuration.isShorterThan(config.indexLifetimeMin().toStandardDuration());
                }).orElse(false);
    }

    private List<RolloverIndex> createRolloverIndices(String[] indexArray, IndexSet indexSet) {
        // Dates not found are stored as null, and those indices are handled by
        // addMissingClosingDates.
        var sortedIndices = Arrays.stream(indexArray)
                .sorted(indexSet.indexComparator())
                .map(i -> new RolloverIndex(
                        i,
                        indices.indexCreationDate(i).orElse(null),
                        indices.indexClosingDate(i).orElse(null)
                )).toList();
        return addMissingClosingDates(sortedIndices);
    }

    /**
     * An index with no closing date takes the creation date of the index just before it in sorted
     * order. With none before it, at position 0, it is left out and cannot be a candidate. If the
     * earlier index has no creation date, the closing date stays null and the index is not
     * eligible.
     */
    private List<RolloverIndex> addMissingClosingDates(List<RolloverIndex> sortedIndices) {
        List<RolloverIndex> indices = new ArrayList<>();
        for (int i = 0; i < sortedIndices.size(); i++) {
            var index = sortedIndices.get(i);
            if (index.closingDate() != null) {
                indices.add(index);
            } else {
                int prevI = i - 1;
                if (prevI >= 0) {
                    var previousIndex = sortedIndices.get(prevI);
                    indices.add(new RolloverIndex(
                            index.name(),
                            index.creationDate(),
                            previousIndex.creationDate()
                    ));
                }
            }
        }
        return indices;
    }

    /**
     * closingDate may be null, and isEligibleForRollover then rejects the index.
     */
    record RolloverIndex(String name, DateTime creationDate, DateTime closingDate) {
    }
}
