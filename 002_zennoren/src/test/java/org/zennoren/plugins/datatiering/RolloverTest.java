/*
 * Drives one Rollover of test_5 into the warm repository through the factory the module binds.
 * Each test checks the final state and the effects on indices, index ranges and mounted snapshots.
 * The host lives for the whole class. setUp resets the warm repository, the next snapshot state
 * and the index list before each test, so one test's snapshots and indices do not carry into the
 * next. Each test picks the snapshot outcome through the adapter's nextSnapshotState.
 */
package org.zennoren.plugins.datatiering;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.ranges.MongoIndexRangeService;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datatiering.repository.FsRepository;
import org.zennoren.plugins.datatiering.rollover.Rollover;
import org.zennoren.plugins.datatiering.rollover.RolloverState;

import static org.assertj.core.api.Assertions.assertThat;

/** One hot index moved to the warm tier by the rollover state machine, as the module wires it. */
class RolloverTest {
    @TempDir
    static Path dataDir;

    private static DataTieringHost host;
    private Indices indices;

    @BeforeAll
    static void startHost() {
        host = new DataTieringHost(dataDir);
    }

    @AfterAll
    static void stopHost() {
        host.host.close();
    }

    @BeforeEach
    void setUp() {
        // Saving the repository again replaces its snapshot map, which empties it.
        host.adapter.saveRepository(new FsRepository("warm", "/srv/warm"));
        host.adapter.nextSnapshotState = Snapshot.State.SUCCESS;
        indices = host.host.getInstance(Indices.class);
        // Drops every index so each test starts with test_5 alone.
        indices.getIndexNames().forEach(indices::delete);
        // The index set has no data tiering config; the rollover receives the index and repository
        // names directly.
        indices.create("test_5", new TestIndexSet(IndexSetConfig.builder().title("t").creationDate(DateTime.now()).indexPrefix("test").build(), indices));
    }

    private Rollover rollover() {
        // Each call creates a fresh Rollover for test_5 and the warm repository, with the flag set
        // to false.
        return host.host.getInstance(Rollover.Factory.class).create("test_5", "warm", new AtomicBoolean(false));
    }

    @Test
    void snapshotsRestoresAsWarmIndexMovesTheRangeAndDropsTheHotIndex() {
        final MongoIndexRangeService ranges = host.host.getInstance(MongoIndexRangeService.class);
        // The rollover is expected to carry this saved range for the hot index over to the warm
        // index.
        ranges.save("test_5", new MongoIndexRangeService.Range(DateTime.now().minusDays(1), DateTime.now()));
        final Rollover rollover = rollover();

        rollover.commence();

        assertThat(rollover.getState()).isEqualTo(RolloverState.ROLLOVER_COMPLETED);
        // The expected warm name puts warm after the prefix, so test_5 becomes test_warm_5.
        assertThat(host.adapter.isSearchableSnapshot("test_warm_5")).isTrue();
        assertThat(ranges.get("test_warm_5")).isPresent();
        assertThat(ranges.get("test_5")).isEmpty();
        assertThat(indices.exists("test_5")).isFalse();
    }

    @Test
    void keepsTheHotIndexWhenTheSnapshotFails() {
        // The test expects a PARTIAL snapshot to count as a failure, so the rollover stops before
        // any restore.
        host.adapter.nextSnapshotState = Snapshot.State.PARTIAL;
        final Rollover rollover = rollover();

        rollover.commence();

        assertThat(rollover.getState()).isEqualTo(RolloverState.SNAPSHOT_FAILED);
        assertThat(host.adapter.mounted).doesNotContainKey("test_warm_5");
        assertThat(indices.exists("test_5")).isTrue();
    }

    @Test
    void anInterruptWhileTheSnapshotIsInProgressCancelsTheRollover() {
        // The snapshot stays IN_PROGRESS, so waiting for it would never finish; the interrupt set
        // beforehand is what ends the wait.
        host.adapter.nextSnapshotState = Snapshot.State.IN_PROGRESS;
        final Rollover rollover = rollover();

        Thread.currentThread().interrupt();
        try {
            rollover.commence();
        } finally {
            // Clears the interrupt flag whatever commence does, so it cannot leak into later tests
            // on the same thread.
            Thread.interrupted();
        }

        assertThat(rollover.getState()).isEqualTo(RolloverState.ROLLOVER_CANCELLED);
        assertThat(indices.exists("test_5")).isTrue();
    }
}
