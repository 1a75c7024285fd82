/*
 * Holds atomic counters for one index's archiving run, so several threads can report progress
 * without locks. It tracks processed and uploaded document counts, a one-way cancellation flag
 * that a worker can poll, and the smallest and largest timestamps seen.
 */
package org.zennoren.plugins.archive.job;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ArchivingProgressMonitor {
    final String indexName;
    final AtomicLong processedDocuments = new AtomicLong();
    final AtomicLong uploadedDocuments = new AtomicLong();
    final AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE, so until trackTimestamp runs min
     * stays greater than max.
     */
    final AtomicLong timestampMin = new AtomicLong(Long.MAX_VALUE);
    final AtomicLong timestampMax = new AtomicLong(Long.MIN_VALUE);

    public ArchivingProgressMonitor(final String indexName) {
        this.indexName = indexName;
    }

    public boolean isCancelled() {
        return isCancelled.get();
    }

    public void setCancelled() {
        isCancelled.set(true);
    }

    public long getProcessedDocuments() {
        return processedDocuments.get();
    }

    /**
     * Reads the processed counter, because there is no separate written counter.
     */
    public long getWrittenDocuments() {
        return processedDocuments.get();
    }

    public long getUploadedDocuments() {
        return uploadedDocuments.get();
    }

    public void addProcessedDocuments(long delta) {
        processedDocuments.addAndGet(delta);
    }

    public void addUploadedDocuments(long delta) {
        uploadedDocuments.addAndGet(delta);
    }

    /**
     * Tracks the minimum and maximum of all given timestamps.
     */
    public void trackTimestamp(long timestampMillis) {
        // Min and max are updated as two separate atomic steps, so a concurrent reader can see the
        // new min before the matching max.
        timestampMin.getAndAccumulate(timestampMillis, Math::min);
        timestampMax.getAndAccumulate(timestampMillis, Math::max);
    }

    public long getTimestampMin() {
        return timestampMin.get();
    }

    public long getTimestampMax() {
        return timestampMax.get();
    }

    public String getIndexName() {
        return indexName;
    }
}
