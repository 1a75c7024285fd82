/*
 * Rolls a list of indices from the hot to the warm tier, taking snapshots into one repository.
 * execute first looks up each candidate's existing snapshot and sets aside those in an error state
 * as permanent failures. It then runs one Rollover state machine per remaining index in order,
 * collecting results in RolloverResults, and retries the failures once after deleting their
 * snapshots. A cancel flag is shared with every Rollover and is checked between indices. Progress
 * goes through RolloverJobProgress, which is re-initialized before each pass, and a notification
 * replaces any earlier rollover-error notifications at the end.
 */
package org.zennoren.plugins.datatiering.rollover;

import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.zennoren.plugins.datatiering.Snapshot;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.system.activities.Activity;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.system.jobs.LegacySystemJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job initiating rollover from hot to warm tier by accepting list of rollover candidates. Each candidate is processed
 * by a separate {@link Rollover} state machine which is run to completion. Failed candidates are retried once.
 */
public class RolloverJob extends LegacySystemJob {
    /**
     * End states that count as a normal finish; any other final state only logs a warning, and the
     * result is still collected.
     */
    private static final List<RolloverState> VALID_ROLLOVER_END_STATES = List.of(
            RolloverState.ROLLOVER_COMPLETED,
            RolloverState.SNAPSHOT_FAILED,
            RolloverState.ROLLOVER_CANCELLED
    );
    /**
     * A candidate whose existing snapshot is in one of these states is never attempted or retried;
     * it is reported as failed at the end.
     */
    private static final List<Snapshot.State> SNAPSHOT_ERROR_STATES = List.of(
            Snapshot.State.FAILED,
            Snapshot.State.PARTIAL,
            Snapshot.State.INCOMPATIBLE
    );
    private static final Logger LOG = LoggerFactory.getLogger(RolloverJob.class);
    /**
     * Returned by maxConcurrency().
     */
    private static final int MAX_CONCURRENCY = 1;
    /**
     * Caps the error lines in the notification, e.g. 7 failures give 5 messages plus "and more
     * ...".
     */
    private static final int NOTIFICATION_LIMIT = 5;

    /**
     * Not final because execute replaces it with the filtered list; the retry info, the summary's
     * cancelled list and the error log then see only the filtered candidates.
     */
    private List<String> rolloverCandidates;
    private final String repository;

    private final Rollover.Factory rolloverFactory;
    private final NotificationService notificationService;
    private final NodeId nodeId;
    private final RolloverJobProgress rolloverJobProgress;
    private final SnapshotsAdapter snapshotsAdapter;
    private final ActivityWriter activityWriter;
    /**
     * Handed to every Rollover the factory creates, so one requestCancel reaches both the running
     * state machine and the loops in execute.
     */
    private final AtomicBoolean rolloverCancelled = new AtomicBoolean(false);
    /**
     * Holds the text returned by getInfo; execute changes it through updateInfoText as the job
     * moves between phases.
     */
    private final AtomicReference<String> infoText;
    /**
     * When true, activity entries use the SIMPLE message format (shard ids only) instead of
     * EXTENDED.
     */
    private final boolean isCloud;

    @Inject
    public RolloverJob(@Assisted List<String> rolloverCandidates,
                       @Assisted String repository,
                       Rollover.Factory rolloverFactory,
                       NotificationService notificationService,
                       NodeId nodeId,
                       RolloverJobProgress rolloverJobProgress,
                       SnapshotsAdapter snapshotsAdapter,
                       ActivityWriter activityWriter,
                       @Named("is_cloud") boolean isCloud) {
        this.rolloverCandidates = rolloverCandidates;
        this.repository = repository;
        this.rolloverFactory = rolloverFactory;
        this.notificationService = notificationService;
        this.nodeId = nodeId;
        this.rolloverJobProgress = rolloverJobProgress;
        this.snapshotsAdapter = snapshotsAdapter;
        this.activityWriter = activityWriter;
        // The first text lists every candidate, before the permanently failed ones are filtered
        // out.
        this.infoText = new AtomicReference<>("Running warm rollover for indices <%s>".formatted(rolloverCandidates));
        this.isCloud = isCloud;
    }

    public void execute() {
        try {
            // Makes one getSnapshot call per candidate; candidates with no snapshot, or one in a
            // non-error state, stay in the run. A result built by completed takes the snapshot's
            // name as its indexName.
            List<IndexRolloverResult> permanentFailedIndexResults = rolloverCandidates.stream()
                    .map(i -> snapshotsAdapter.getSnapshot(repository, i))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(snapshot -> SNAPSHOT_ERROR_STATES.contains(snapshot.state()))
                    .map(IndexRolloverResult::completed)
                    .toList();
            List<String> permanentFailedIndices = permanentFailedIndexResults.stream().map(IndexRolloverResult::indexName).toList();
            // Example: candidates [a, b, c] where the snapshot named b is PARTIAL leave [a, c] to
            // roll over.
            rolloverCandidates = rolloverCandidates.stream().filter(s -> !permanentFailedIndices.contains(s)).toList();
            // initialize candidates
            rolloverJobProgress.initRolloverCandidates(rolloverCandidates);
            // Runs after initRolloverCandidates, so progress already counts only the filtered
            // candidates.
            updateInfoText("Running warm rollover for indices %s and skip permanently failed indices %s".formatted(rolloverCandidates, permanentFailedIndices));

            RolloverResults rolloverResults = new RolloverResults();
            // Indices are handled one after another, each run to completion. Cancellation is
            // checked after the add, so the interrupted index's result is still recorded.
            for (String index : rolloverCandidates) {
                rolloverResults.add(rollover(index, repository));

                if (rolloverCancelled.get()) {
                    // no more processing
                    break;
                }
            }

            // At this point failedResults holds only first-pass results, because the permanent
            // failures are merged in later.
            if (!rolloverCancelled.get() && !rolloverResults.failedResults.isEmpty()) {
                // re-try the failed ones
                List<IndexRolloverResult> failedRetryIndices = new ArrayList<>(rolloverResults.failedResults.values());

                // Runs before the retry loop; each retried index is added again to the same
                // RolloverResults.
                updateInfoText("Retrying rollover for indices %s".formatted(failedRetryIndices.stream().map(IndexRolloverResult::indexName).toList()));
                // Restarts progress tracking so the percentage covers only the indices being
                // retried.
                rolloverJobProgress.initRolloverCandidates(new ArrayList<>(rolloverResults.failedResults.keySet()));
                // Loops over a copy because rolloverResults.add changes failedResults during the
                // loop.
                for (IndexRolloverResult failedIndex : failedRetryIndices) {
                    if (rolloverCancelled.get()) {
                        // no more processing
                        break;
                    }

                    // An existing snapshot is deleted first so the retry can take a new one. If
                    // the delete fails, the index is skipped and its first-pass failure stays in
                    // the results.
                    if (failedIndex.snapshot() != null) {
                        boolean successful = snapshotsAdapter.deleteSnapshot(repository, failedIndex.snapshot().name());

                        if (!successful) {
                            LOG.warn("Failed to delete snapshot <{}>. Rollover index <{}> failed permanently.", failedIndex.snapshot().name(), failedIndex.indexName());
                            continue;
                        } else {
                            LOG.info("Successfully deleted failed snapshot <{}>", failedIndex.snapshot().name());
                        }
                    }
                    // On success add moves the index from failedResults to successfulResults;
                    // otherwise the new failure overwrites the old one.
                    rolloverResults.add(rollover(failedIndex.indexName, repository));
                }
            }
            // combine rollover results with permanently failed snapshots
            rolloverResults.addPermanentlyFailed(permanentFailedIndexResults);

            // The cancelled list is the filtered candidates with no result at all. Example:
            // candidates [a, b, c], cancelled during a, gives [b, c].
            LOG.info("Rollover index summary: successful {}, failed {}, canceled {}",
                    rolloverResults.successfulResults.keySet(),
                    rolloverResults.failedResults.keySet(),
                    rolloverResults.filterNotExistingIndices(rolloverCandidates));

            // Runs even when nothing failed, so a clean run also removes earlier rollover-error
            // notifications.
            sendNotificationOnFailedRollover(rolloverResults);
        } catch (Exception e) {
            // Any exception ends the job here without sending a notification.
            LOG.warn("Unexpected error occurred during rollover of indices {}", rolloverCandidates, e);
        }
    }

    /**
     * Sets getInfo's text, records it as an activity and logs it, in that order.
     */
    private void updateInfoText(String infoText) {
        this.infoText.set(infoText);
        writeActivity(infoText);
        LOG.info(infoText);
    }

    private void writeActivity(String retryInfoText) {
        activityWriter.write(new Activity(retryInfoText, RolloverJob.class));
    }

    private void sendNotificationOnFailedRollover(RolloverResults rolloverResults) {
        // Existing notifications of this type are cleared first, so only this run's errors stay
        // visible.
        notificationService.destroyAllByType(Notification.Type.DATA_TIERING_ROLLOVER_ERROR);

        if (!rolloverResults.failedResults.isEmpty()) {
            // only write notification on error
            final String title = "There was an error while rolling over indices %s to warm tier.".formatted(rolloverResults.failedResults.keySet());

            // Takes the first failures in insertion order, which is the order the indices were
            // processed.
            List<String> rolloverErrors = rolloverResults.failedResults.values().stream()
                    .limit(NOTIFICATION_LIMIT)
                    .map(indexRolloverResult -> indexRolloverResult.formatMessage(MessageFormat.SIMPLE))
                    .toList();

            if (rolloverResults.failedResults.size() > NOTIFICATION_LIMIT) {
                // Copied because toList returns an unmodifiable list.
                rolloverErrors = new ArrayList<>(rolloverErrors);
                rolloverErrors.add("and more ...");
            }

            final Notification notification = notificationService.buildNow()
                    .addNode(nodeId.getNodeId())
                    .addType(Notification.Type.DATA_TIERING_ROLLOVER_ERROR)
                    .addSeverity(Notification.Severity.URGENT)
                    .addDetail("title", title)
                    .addDetail("rolloverErrors", rolloverErrors);
            notificationService.publishIfFirst(notification);
        }
    }

    /**
     * Builds a Rollover with the shared cancel flag, registers it for progress and runs it with
     * commence. A null snapshotStatus becomes a notCompleted result. Any exception becomes an
     * exception result. Both of those have no snapshot and so count as failures.
     */
    private IndexRolloverResult rollover(String index, String repository) {
        try {
            final Rollover rollover = rolloverFactory.create(index, repository, rolloverCancelled);
            rolloverJobProgress.setCurrentRollover(rollover);
            rollover.commence();

            if (!VALID_ROLLOVER_END_STATES.contains(rollover.getState())) {
                LOG.warn("Rollover job for index <{}> finished with an unexpected state <{}>", index, rollover.getState());
            }
            // Adds the index's size to the finished total, even after an unexpected end state, but
            // not when an exception was thrown above.
            rolloverJobProgress.rolloverFinished(index);

            final IndexRolloverResult result = Optional.ofNullable(rollover.snapshotStatus())
                    .map(IndexRolloverResult::completed)
                    .orElseGet(() -> IndexRolloverResult.notCompleted(index));

            LOG.info(result.formatMessage(MessageFormat.EXTENDED));
            // The log always gets the extended text, while the activity uses the short text on
            // cloud.
            writeActivity(result.formatMessage(isCloud ? MessageFormat.SIMPLE : MessageFormat.EXTENDED));
            return result;

        } catch (Exception e) {
            LOG.warn("Error rolling over index <{}> into repository <{}>.", index, repository, e);
            // Only the root cause's message goes into the result and the notification.
            final IndexRolloverResult exceptionResult = IndexRolloverResult.exception(index, ExceptionUtils.getRootCauseMessage(e));
            writeActivity(exceptionResult.formatMessage(MessageFormat.EXTENDED));
            return exceptionResult;
        }
    }

    /**
     * Sets the shared cancel flag; execute stops between indices, and each Rollover holding the
     * same flag can react during its run.
     */
    public void requestCancel() {
        rolloverCancelled.set(true);
    }

    @Override
    public String getInfo() {
        return infoText.get();
    }

    @Override
    public int getProgress() {
        return rolloverJobProgress.getProgress();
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
        return "Rollover hot indices to warm";
    }

    @Override
    public String getClassName() {
        return this.getClass().getCanonicalName();
    }

    private enum MessageFormat {
        SIMPLE, EXTENDED
    }

    /**
     * snapshot is null for notCompleted and exception results.
     */
    private record IndexRolloverResult(String indexName, String message, @Nullable Snapshot snapshot) {

        /**
         * Only the SUCCESS state counts; a null snapshot or any other state files the result as
         * failed.
         */
        public boolean snapshotSuccessful() {
            return snapshot != null && Snapshot.State.SUCCESS.equals(snapshot.state());
        }

        public String formatMessage(MessageFormat format) {
            // A result without a snapshot, including exception results, is shown with its own
            // message.
            if (snapshot == null) {
                return message;
            }

            // A snapshot without shard failures is shown with its plain message.
            if (snapshot.shardFailureReasons().isEmpty()) {
                return message;
            }

            // EXTENDED appends shard id and reason, e.g. "... Shard errors:[shard <0>: reason]";
            // SIMPLE appends only the ids, e.g. "... Errors in shards:[0, 2]".
            if (MessageFormat.EXTENDED.equals(format)) {
                return message + " Shard errors:" + snapshot.shardFailureReasons().stream()
                        .map(r -> "shard <%s>: %s".formatted(r.shardId(), r.reason()))
                        .toList();
            }

            if (MessageFormat.SIMPLE.equals(format)) {
                return message + " Errors in shards:" + snapshot.shardFailureReasons().stream()
                        .map(Snapshot.ShardFailureReason::shardId)
                        .toList();
            }

            return message;
        }

        /**
         * The message holds the snapshot name and state, plus the failure reason when one is set.
         */
        public static IndexRolloverResult completed(@Nonnull final Snapshot snapshot) {
            StringBuilder messageBuilder = new StringBuilder("Snapshot <%s> completed with %s state.".formatted(snapshot.name(), snapshot.state()));
            if (snapshot.failureReason() != null) {
                messageBuilder.append(" ").append(snapshot.failureReason());
            }

            return new IndexRolloverResult(snapshot.name(), messageBuilder.toString(), snapshot);
        }

        /**
         * Used when the rollover finished but reported no snapshot status.
         */
        private static IndexRolloverResult notCompleted(String indexName) {
            return new IndexRolloverResult(indexName, unknownSnapshotStatusMessage(indexName), null);
        }

        /**
         * Builds a failure result for a rollover that threw, with the index name and the root
         * cause message.
         */
        public static IndexRolloverResult exception(String index, String message) {
            String errorMessage = "Exception occurred during index <" + index + "> rollover: " + message;
            return new IndexRolloverResult(index, errorMessage, null);
        }

        private static String unknownSnapshotStatusMessage(String indexName) {
            // used when no snapshot status is available for the index
            return "Index <%s> completed with unknown snapshot status".formatted(indexName);
        }
    }

    /**
     * add keeps each name in at most one of the two maps, so a later result for the same name
     * replaces the earlier one.
     */
    private static class RolloverResults {
        // preserve the ordering
        private final Map<String, IndexRolloverResult> successfulResults = new LinkedHashMap<>();
        private final Map<String, IndexRolloverResult> failedResults = new LinkedHashMap<>();

        public void add(IndexRolloverResult result) {
            if (result.snapshotSuccessful()) {
                successfulResults.put(result.indexName, result);
                failedResults.remove(result.indexName);
            } else {
                failedResults.put(result.indexName, result);
                successfulResults.remove(result.indexName);
            }
        }

        /**
         * Returns the given names that have no result in either map, meaning they were never
         * processed.
         */
        List<String> filterNotExistingIndices(List<String> indices) {
            return indices.stream()
                    .filter(i -> !successfulResults.containsKey(i))
                    .filter(i -> !failedResults.containsKey(i))
                    .toList();
        }

        /**
         * Uses put, so an entry for the same name is overwritten; successfulResults is left
         * unchanged.
         */
        public void addPermanentlyFailed(List<IndexRolloverResult> permanentFailedSnapshots) {
            permanentFailedSnapshots.forEach(r -> failedResults.put(r.indexName(), r));
        }
    }

    /**
     * Assisted-injection factory: the candidate list and repository come from the caller, and the
     * other constructor arguments are injected.
     */
    public interface Factory {
        RolloverJob create(List<String> rolloverCandidates, String repository);
    }
}
