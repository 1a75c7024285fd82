/*
 * Computes a RolloverJob's progress percentage from byte counts. initRolloverCandidates resets the
 * counters and records each candidate's primary store size, padded for restore work, and it must
 * run before rolloverFinished. rolloverFinished adds a finished index's size, and
 * setCurrentRollover registers the running state machine. getProgress combines the finished bytes
 * with the current rollover's processed size against the total of all recorded sizes.
 */
package org.zennoren.plugins.datatiering.rollover;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.zennoren.plugins.datatiering.SnapshotStatus;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.plugin.Tools;

public class RolloverJobProgress {
    /**
     * Example: a 1000-byte primary store is counted as 1100 bytes.
     */
    public static final double SNAPSHOT_RESTORE_FACTOR = 1.1; // 10 percent extra

    private final AtomicLong processedSize = new AtomicLong(0L);
    private final AtomicReference<Rollover> currentRollover = new AtomicReference<>(null);

    private final Indices indices;
    private Map<String, Long> indicesSize;

    @Inject
    public RolloverJobProgress(Indices indices) {
        this.indices = indices;
    }

    public void initRolloverCandidates(List<String> rolloverCandidates) {
        processedSize.set(0L);
        currentRollover.set(null);
        indicesSize = countSizeForProcessing(rolloverCandidates);
    }

    public void setCurrentRollover(Rollover rollover) {
        currentRollover.set(rollover);
    }

    public void rolloverFinished(String index) {
        // The index must be one of the candidates passed to the last initRolloverCandidates call,
        // since its size is unboxed from that map.
        processedSize.addAndGet(indicesSize.get(index));
    }

    public int getProgress() {
        final Rollover rollover = currentRollover.get();
        // Reports 0 until a rollover is set; initRolloverCandidates clears it, so a new pass
        // starts at 0 until the next rollover begins.
        if (indicesSize == null || rollover == null) {
            return 0;
        }

        SnapshotStatus.ProgressInfo progressInfo = rollover.getProgressInfo();
        // Example: sizes 1100 and 1100, the first finished, and the current rollover reports 550
        // processed, gives a part of 1650 out of a total of 2200.
        final long totalSize = indicesSize.values().stream().mapToLong(value -> value).sum();
        if (progressInfo == null) {
            // no progress info for the current rollover, only count finished indices
            return Tools.percentageOfRounded(totalSize, processedSize.get());
        } else {
            // include the progress of the current rollover
            return Tools.percentageOfRounded(totalSize, processedSize.get() + progressInfo.processedSize());
        }
    }

    private Map<String, Long> countSizeForProcessing(List<String> rolloverCandidates) {
        return rolloverCandidates.stream()
                .collect(Collectors.toConcurrentMap(
                        Function.identity(),
                        this::countSizeForProcessing
                ));
    }

    private long countSizeForProcessing(String index) {
        // An index without stats counts as 0 bytes and adds nothing to the total.
        return indices.getIndexStats(index)
                .map(indexStatistics -> adjustSizeForRestoreProcessing(indexStatistics.primaryShards().storeSizeBytes()))
                .orElse(0L);
    }

    private long adjustSizeForRestoreProcessing(long size) {
        // 10% extra for snapshot restore
        return Double.valueOf(size * SNAPSHOT_RESTORE_FACTOR).longValue();
    }
}
