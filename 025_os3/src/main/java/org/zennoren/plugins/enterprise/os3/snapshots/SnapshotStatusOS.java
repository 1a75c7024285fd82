/*
 * Wraps a `SnapshotOS` together with total and processed byte counts. The identity, state and
 * failure accessors all delegate to the wrapped snapshot. `progressInfo` combines the two counts
 * into a progress value clamped to the range 0 to 1.
 */
package org.zennoren.plugins.enterprise.os3.snapshots;

import jakarta.annotation.Nullable;

import java.util.List;

import org.zennoren.plugins.datatiering.Snapshot;
import org.zennoren.plugins.datatiering.SnapshotStatus;
import org.graylog2.shared.utilities.StringUtils;

public class SnapshotStatusOS implements SnapshotStatus {
    private final SnapshotOS snapshot;
    /**
     * Byte counts for the snapshot, which are not checked against each other here; the progress
     * calculation clamps them instead.
     */
    private final long totalSize;
    private final long processedSize;

    public SnapshotStatusOS(SnapshotOS snapshot, long totalSize, long processedSize) {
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
    public Snapshot.State state() {
        return snapshot.state();
    }

    @Nullable
    @Override
    public String failureReason() {
        return snapshot.failureReason();
    }

    @Override
    public List<Snapshot.ShardFailureReason> shardFailureReasons() {
        return snapshot.shardFailureReasons();
    }

    @Override
    public SnapshotStatus.ProgressInfo progressInfo() {
        // Example: `SUCCESS` with a total of 500 and 0 processed yields 500/500 and a progress of
        // 1.0. Any other state keeps the reported count, so an in-progress snapshot at 0 processed
        // shows 0.
        if (Snapshot.State.SUCCESS.equals(snapshot.state()) && processedSize == 0) {
            // A successful snapshot reporting 0 processed bytes is treated as fully processed.
            return new ProgressInfoImpl(totalSize, totalSize);
        } else {
            return new ProgressInfoImpl(totalSize, processedSize);
        }
    }

    private record ProgressInfoImpl(long totalSize, long processedSize) implements SnapshotStatus.ProgressInfo {
        @Override
        public double progress() {
            // A total of zero or less gives 0 and avoids division by zero. The ratio is clamped to
            // between 0 and 1, so a processed count above the total reports 1. Example: 250 of
            // 1000 gives 0.25.
            return totalSize() <= 0 ? 0d : Math.max(0d, Math.min(1d, (double) processedSize() / (double) totalSize()));
        }

        @Override
        public String toString() {
            // Example output: "250/1000 bytes (25.00 %)", with progress scaled to a percentage and
            // two decimals.
            return StringUtils.f("%d/%d bytes (%.2f %%)", processedSize(), totalSize(), progress() * 100);
        }
    }
}
