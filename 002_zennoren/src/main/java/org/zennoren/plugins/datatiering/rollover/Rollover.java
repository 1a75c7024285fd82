/*
 * Drives one hot index through three steps: snapshot, restore as a warm index, and deletion of the
 * hot copy. It does this with a stateless4j state machine whose entry actions each do one step and
 * then fire the trigger that leaves that state. commence runs the whole chain on the caller's
 * thread and blocks while it polls. A polling step sleeps, then parks its trigger in
 * pendingTrigger, and commence fires that trigger after the nested fire calls unwind. The
 * caller-owned rolloverCancelled flag is checked at each wait and inside the restore call.
 * snapshotStatus keeps the latest polled status for progress reporting.
 */
package org.zennoren.plugins.datatiering.rollover;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zennoren.plugins.datatiering.DataTierConfiguration;
import org.zennoren.plugins.datatiering.SnapshotStatus;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.indices.ShardsInfo;
import org.graylog2.indexer.ranges.MongoIndexRangeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.github.rholder.retry.StopStrategies.stopAfterAttempt;
import static com.github.rholder.retry.WaitStrategies.fixedWait;
import static org.zennoren.plugins.datatiering.rollover.RolloverState.HOT_INDEX_ACTIVE;
import static org.zennoren.plugins.datatiering.rollover.RolloverState.RESTORE_COMPLETE;
import static org.zennoren.plugins.datatiering.rollover.RolloverState.RESTORE_PENDING;
import static org.zennoren.plugins.datatiering.rollover.RolloverState.ROLLOVER_CANCELLED;
import static org.zennoren.plugins.datatiering.rollover.RolloverState.ROLLOVER_COMPLETED;
import static org.zennoren.plugins.datatiering.rollover.RolloverState.SNAPSHOT_CREATED;
import static org.zennoren.plugins.datatiering.rollover.RolloverState.SNAPSHOT_FAILED;
import static org.zennoren.plugins.datatiering.rollover.RolloverState.SNAPSHOT_PENDING;
import static org.zennoren.plugins.datatiering.rollover.RolloverState.WARM_INDEX_ACTIVE;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.CANCEL_DETECTED;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.INDEX_DELETE_INITIATED;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.RESTORED_INDEX_RANGES_UPDATED;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.RESTORED_INDEX_STATE_GREEN_DETECTED;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.SNAPSHOT_CREATE_INITIATED;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.SNAPSHOT_FAILURE_DETECTED;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.SNAPSHOT_RESTORE_INITIATED;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.SNAPSHOT_SUCCESS_DETECTED;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.WAITING_FOR_SNAPSHOT_CREATION;
import static org.zennoren.plugins.datatiering.rollover.RolloverTrigger.WAITING_FOR_SNAPSHOT_RESTORE;

public class Rollover {
    private static final Logger LOG = LoggerFactory.getLogger(Rollover.class);

    private final String hotIndexName;
    private final String repositoryName;
    /**
     * Owned by whoever created this rollover and never reset here. Setting it true makes the next
     * snapshot or restore wait fire CANCEL_DETECTED, and makes a pending restore call skip the
     * restore.
     */
    private final AtomicBoolean rolloverCancelled;
    private final SnapshotsAdapter snapshotsAdapter;
    private final StateMachine<RolloverState, RolloverTrigger> stateMachine;
    private final MongoIndexRangeService mongoIndexRangeService;
    private final Indices indices;
    /**
     * Latest polled snapshot status. It is null until the first poll returns one, and commence
     * resets it to null.
     */
    private final AtomicReference<SnapshotStatus> snapshotStatus = new AtomicReference<>(null);
    /**
     * Single slot for the trigger a polling step wants fired next. retryTrigger writes it and
     * commence drains it, so a second write before draining replaces the first.
     */
    private final AtomicReference<RolloverTrigger> pendingTrigger = new AtomicReference<>(null);
    private final DataTierConfiguration dataTierConfiguration;

    @Inject
    public Rollover(@Assisted("hotIndexName") final String hotIndexName,
                    @Assisted("repositoryName") final String repositoryName,
                    @Assisted("rolloverCancelled") final AtomicBoolean rolloverCancelled,
                    final DataTierConfiguration dataTierConfiguration,
                    final SnapshotsAdapter snapshotsAdapter,
                    final MongoIndexRangeService mongoIndexRangeService,
                    final Indices indices) {
        this.hotIndexName = hotIndexName;
        this.repositoryName = repositoryName;
        this.rolloverCancelled = rolloverCancelled;
        this.snapshotsAdapter = snapshotsAdapter;
        this.mongoIndexRangeService = mongoIndexRangeService;
        this.indices = indices;
        this.dataTierConfiguration = dataTierConfiguration;
        this.stateMachine = createStateMachine();
    }

    /**
     * Inserts "_warm" before every run of an underscore followed by digits. For example, "logs_12"
     * becomes "logs_warm_12" and "a_1_2" becomes "a_warm_1_warm_2". A name with no such run comes
     * back unchanged.
     */
    public static String getRestoredIndexName(String hotIndexName) {
        Pattern pattern = Pattern.compile("(_\\d+)");
        Matcher matcher = pattern.matcher(hotIndexName);
        return matcher.replaceAll("_warm$1");
    }

    /**
     * Clears any status from an earlier run, then starts the chain. Nested fires run each step
     * until one parks a trigger, and the loop fires that trigger and repeats until a step finishes
     * without parking one. Only HOT_INDEX_ACTIVE permits the opening trigger, so calling this
     * after the machine has left that state fires a trigger that is not permitted.
     */
    public void commence() {
        this.snapshotStatus.set(null);
        initiateSnapshot();
        RolloverTrigger trigger;
        while ((trigger = this.pendingTrigger.getAndSet(null)) != null) {
            stateMachine.fire(trigger);
        }
    }

    public RolloverState getState() {
        return this.stateMachine.getState();
    }

    /**
     * Returns null while no status has been polled yet.
     */
    @Nullable
    public SnapshotStatus.ProgressInfo getProgressInfo() {
        return Optional.ofNullable(this.snapshotStatus.get())
                .map(SnapshotStatus::progressInfo)
                .orElse(null);
    }

    @Nullable
    public SnapshotStatus snapshotStatus() {
        return this.snapshotStatus.get();
    }

    private StateMachine<RolloverState, RolloverTrigger> createStateMachine() {
        final StateMachineConfig<RolloverState, RolloverTrigger> config = new StateMachineConfig<>();

        // The forward path runs HOT_INDEX_ACTIVE to SNAPSHOT_PENDING, SNAPSHOT_CREATED,
        // RESTORE_PENDING, RESTORE_COMPLETE, WARM_INDEX_ACTIVE and finally ROLLOVER_COMPLETED.
        // Each onEntry action performs the state's work and fires the trigger that leaves it.
        config.configure(HOT_INDEX_ACTIVE)
                .permit(SNAPSHOT_CREATE_INITIATED, SNAPSHOT_PENDING);

        // permitReentry lets the waiting trigger leave and re-enter this state, which runs
        // waitForSnapshotSuccess again as the next poll. Cancellation is permitted only here and
        // in RESTORE_PENDING.
        config.configure(SNAPSHOT_PENDING)
                .permitReentry(WAITING_FOR_SNAPSHOT_CREATION)
                .permit(SNAPSHOT_SUCCESS_DETECTED, SNAPSHOT_CREATED)
                .permit(SNAPSHOT_FAILURE_DETECTED, SNAPSHOT_FAILED)
                .permit(CANCEL_DETECTED, ROLLOVER_CANCELLED)
                .onEntry(this::waitForSnapshotSuccess);

        config.configure(SNAPSHOT_CREATED)
                .permit(SNAPSHOT_RESTORE_INITIATED, RESTORE_PENDING)
                .onEntry(this::restoreSnapshot);

        config.configure(RESTORE_PENDING)
                .permitReentry(WAITING_FOR_SNAPSHOT_RESTORE)
                .permit(RESTORED_INDEX_STATE_GREEN_DETECTED, RESTORE_COMPLETE)
                .permit(CANCEL_DETECTED, ROLLOVER_CANCELLED)
                .onEntry(this::waitForRestoreSuccess);

        config.configure(RESTORE_COMPLETE)
                .permit(RESTORED_INDEX_RANGES_UPDATED, WARM_INDEX_ACTIVE)
                .onEntry(this::updateIndexRanges);

        config.configure(WARM_INDEX_ACTIVE)
                .permit(INDEX_DELETE_INITIATED, ROLLOVER_COMPLETED)
                .onEntry(this::removeHotIndex);

        // These three are final states: they permit no triggers, so the machine stops in them.
        config.configure(ROLLOVER_COMPLETED);
        config.configure(ROLLOVER_CANCELLED);
        config.configure(SNAPSHOT_FAILED);

        return new StateMachine<>(HOT_INDEX_ACTIVE, config);
    }

    private void initiateSnapshot() {
        // Skips creation when a snapshot named after the hot index already exists in the
        // repository, so a repeated rollover does not create it twice. The hot index name is
        // passed for both remaining arguments.
        if (this.snapshotsAdapter.getSnapshot(this.repositoryName, this.hotIndexName).isEmpty()) {
            this.snapshotsAdapter.createSnapshot(this.repositoryName, this.hotIndexName, this.hotIndexName);
        }
        stateMachine.fire(SNAPSHOT_CREATE_INITIATED);
    }

    private void waitForSnapshotSuccess() {
        // Cancellation is checked before polling, so a cancel set during a sleep takes effect on
        // the next re-entry.
        if (rolloverCancelled.get()) {
            stateMachine.fire(CANCEL_DETECTED);
            return;
        }

        // If no status is available yet, this retries after the sleep, the same as for an
        // in-progress snapshot.
        this.snapshotsAdapter.getSnapshotStatus(this.repositoryName, this.hotIndexName)
                .ifPresentOrElse(this::waitForSnapshotSuccessState,
                        () -> retryTrigger(WAITING_FOR_SNAPSHOT_CREATION));
    }

    private void waitForSnapshotSuccessState(final SnapshotStatus snapshotStatus) {
        // Stored before branching so getProgressInfo can still report it after the machine moves
        // on.
        this.snapshotStatus.set(snapshotStatus);
        switch (snapshotStatus.state()) {
            case SUCCESS:
                stateMachine.fire(SNAPSHOT_SUCCESS_DETECTED);
                break;
            case FAILED:
            // PARTIAL and INCOMPATIBLE are treated as failure too. They lead to SNAPSHOT_FAILED,
            // which permits nothing further.
            case PARTIAL:
            case INCOMPATIBLE:
                stateMachine.fire(SNAPSHOT_FAILURE_DETECTED);
                break;
            case IN_PROGRESS:
                LOG.debug("Progress of snapshot {} for index {} in repository {}: {}",
                        snapshotStatus.name(),
                        this.hotIndexName,
                        this.repositoryName,
                        snapshotStatus.progressInfo());
                retryTrigger(WAITING_FOR_SNAPSHOT_CREATION);
                break;
            // Any other snapshot state keeps polling.
            default:
                retryTrigger(WAITING_FOR_SNAPSHOT_CREATION);
                break;
        }
    }

    private void restoreSnapshot() {
        final String restoredIndexName = getRestoredIndexName(hotIndexName);
        // An existing warm index means the restore was already issued. In that case the retryer is
        // skipped and the machine moves straight to waiting.
        if (!indices.exists(restoredIndexName)) {
            try {
                // Retries on ElasticsearchException, waiting the configured interval in whole
                // seconds, up to the configured number of attempts. toSeconds truncates, so a 1500
                // ms interval waits 1 s. The callable returns true, so the result predicate
                // accepts the first attempt that does not throw.
                RetryerBuilder
                        .<Boolean>newBuilder()
                        .retryIfResult(rolloverCanceled -> !rolloverCanceled)
                        .retryIfException(input -> input instanceof ElasticsearchException)
                        .withWaitStrategy(fixedWait(dataTierConfiguration.getRestoreRetrySleepInterval().toSeconds(), TimeUnit.SECONDS))
                        .withStopStrategy(stopAfterAttempt(dataTierConfiguration.getRestoreRetryAttempts()))
                        .withRetryListener(new RetryListener() {
                            @Override
                            public <V> void onRetry(final Attempt<V> attempt) {
                                LOG.info("Restore snapshot {} (attempt {}).", hotIndexName, attempt.getAttemptNumber());
                            }
                        })
                        .build()
                        .call(() -> {
                            // On cancel the restore is skipped, but SNAPSHOT_RESTORE_INITIATED
                            // still fires below. RESTORE_PENDING's entry check then turns that
                            // into CANCEL_DETECTED.
                            if(rolloverCancelled.get()) {
                                return true;
                            }
                            snapshotsAdapter.restoreSnapshot(this.repositoryName, this.hotIndexName, this.hotIndexName, restoredIndexName);
                            return true;
                        });
            } catch (ExecutionException | RetryException e) {
                throw new RuntimeException(e);
            }
        }

        this.stateMachine.fire(SNAPSHOT_RESTORE_INITIATED);
    }

    private void waitForRestoreSuccess() {
        if (rolloverCancelled.get()) {
            stateMachine.fire(CANCEL_DETECTED);
            return;
        }

        // The restore is ready once every primary shard of the warm index reports STARTED;
        // replicas are ignored. If no shard info comes back, anyMatch is false and the restore
        // counts as complete.
        final boolean hasUnassignedPrimaryShards = this.indices.getShardsInfo(getRestoredIndexName(this.hotIndexName)).stream()
                .filter(info -> info.shardType() == ShardsInfo.ShardType.PRIMARY)
                .anyMatch(primaryShards -> !"STARTED".equals(primaryShards.state()));
        if (hasUnassignedPrimaryShards) {
            retryTrigger(WAITING_FOR_SNAPSHOT_RESTORE);
        } else {
            stateMachine.fire(RESTORED_INDEX_STATE_GREEN_DETECTED);
        }
    }

    private void updateIndexRanges() {
        // Moves the stored index range from the hot name to the warm name. This happens before the
        // next state's entry action deletes the hot index.
        this.mongoIndexRangeService.renameIndex(this.hotIndexName, getRestoredIndexName(this.hotIndexName));
        stateMachine.fire(RESTORED_INDEX_RANGES_UPDATED);
    }

    private void removeHotIndex() {
        // The hot index is deleted only after the warm copy's primaries have started and its range
        // has been renamed. Reaching ROLLOVER_COMPLETED ends the chain.
        this.indices.delete(this.hotIndexName);
        stateMachine.fire(INDEX_DELETE_INITIATED);
    }

    /**
     * Blocks the calling thread. The trigger is fired by commence once the current transition has
     * returned. On interrupt the flag is restored and the rollover is cancelled.
     */
    private void retryTrigger(final RolloverTrigger retryTrigger) {
        try {
            // Sleeps for the configured rollover interval on the caller's thread, so commence
            // blocks for at least that long per poll.
            Thread.sleep(dataTierConfiguration.getRolloverSleepInterval().toMillis());
        } catch (InterruptedException e) {
            LOG.warn("Rollover of index {} was interrupted for trigger {}", this.hotIndexName, retryTrigger);
            Thread.currentThread().interrupt();
            // Parking CANCEL_DETECTED is valid because retryTrigger is only reached from the two
            // pending states, and both permit it.
            this.pendingTrigger.set(CANCEL_DETECTED);
            return;
        }
        // Parked rather than fired, so the current entry action returns before the state is
        // re-entered.
        this.pendingTrigger.set(retryTrigger);
    }

    /**
     * Assisted-injection factory. The caller supplies the three per-rollover values, and the
     * remaining dependencies are injected. Because the caller keeps the flag it passes in, it can
     * cancel the rollover while it runs.
     */
    public interface Factory {
        Rollover create(@Assisted("hotIndexName") String hotIndexName,
                        @Assisted("repositoryName") String repositoryName,
                        @Assisted("rolloverCancelled") AtomicBoolean rolloverCancelled);
    }

}
