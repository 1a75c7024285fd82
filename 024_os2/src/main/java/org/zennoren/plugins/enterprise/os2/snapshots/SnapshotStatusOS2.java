/*
 * Adapts a SnapshotOS2 plus byte counts to the SnapshotStatus interface. The descriptive accessors
 * delegate to the wrapped snapshot. progressInfo builds a new progress record from the stored
 * sizes and fills in the processed bytes for successful snapshots.
 */
package org.zennoren.plugins.enterprise.os2.snapshots;

import jakarta.annotation.Nullable;

import java.util.List;

import org.zennoren.plugins.datatiering.Snapshot;
import org.zennoren.plugins.datatiering.SnapshotStatus;
import org.graylog2.shared.utilities.StringUtils;

public class SnapshotStatusOS2 implements SnapshotStatus {
    private final SnapshotOS2 snapshot;
    private final long totalSize;
    private final long processedSize;

    public SnapshotStatusOS2(SnapshotOS2 snapshot, long totalSize, long processedSize) {
        this.snapshot = snapshot;
        this.totalSize = totalSize;
        this.processedSize = processedSize;
    }

    @Override
    public String repositoryName() {
        return snapshot.repositoryName();
    }

    @Override
    public String name() {
        return snapshot.name();
    }

    @Override
    public List<String> indices() {
        return snapshot.indices();
    }

    @Override
    public State state() {
        return snapshot.state();
    }

    @Nullable
    @Override
    public String failureReason() {
        return snapshot.failureReason();
    }

    @Override
    public List<ShardFailureReason> shardFailureReasons() {
        return snapshot.shardFailureReasons();
    }

    @Override
    public ProgressInfo progressInfo() {
        // A successful snapshot that reports no processed bytes counts as fully processed.
        if (State.SUCCESS.equals(snapshot.state()) && processedSize == 0) {
            return new ProgressInfoImpl(totalSize, totalSize);
        }
        // Other states, and successes with nonzero processed bytes, report the stored counts
        // unchanged.
        return new ProgressInfoImpl(totalSize, processedSize);
    }

    private record ProgressInfoImpl(long totalSize, long processedSize) implements ProgressInfo {
        @Override
        public double progress() {
            // Progress is the processed/total ratio clamped to 0..1, and is 0 when the total is
            // zero or negative; for example 50 of 200 bytes gives 0.25, and 300 of 200 gives 1.
            return totalSize() <= 0 ? 0 : Math.max(0, Math.min(1, (double) processedSize() / totalSize()));
        }

        @Override
        public String toString() {
            // Renders, for example, 50/200 bytes (25.00 %), using the clamped progress rather than
            // the raw ratio.
            return StringUtils.f("%d/%d bytes (%.2f %%)", processedSize(), totalSize(), progress() * 100);
        }
    }
}
