package org.zennoren.plugins.datalake.iceberg.query.executionstats;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.iceberg.FileScanTask;

/**
 * Statistics of one Data Lake table scan: how many files matched the filter expression, how many
 * of them were opened (and their size), how many records were examined, and how long it took.
 * The counters are filled while the scan runs.
 */
public class ExecutionStats {
    private final AtomicLong filesMatchingFilterExpression = new AtomicLong();
    private final AtomicLong filesOpened = new AtomicLong();
    private final AtomicLong bytesInOpenedFiles = new AtomicLong();
    private final AtomicLong recordsFiltered = new AtomicLong();
    private final long duration;

    public ExecutionStats() {
        this.duration = 0;
    }

    private ExecutionStats(ExecutionStats source, long duration) {
        this.filesMatchingFilterExpression.set(source.filesMatchingFilterExpression.get());
        this.filesOpened.set(source.filesOpened.get());
        this.bytesInOpenedFiles.set(source.bytesInOpenedFiles.get());
        this.recordsFiltered.set(source.recordsFiltered.get());
        this.duration = duration;
    }

    public void setFilesMatchingFilterExpression(long count) {
        filesMatchingFilterExpression.set(count);
    }

    public void newFileOpened(FileScanTask fileScanTask) {
        filesOpened.incrementAndGet();
        bytesInOpenedFiles.addAndGet(fileScanTask.file().fileSizeInBytes());
    }

    public void newRecordFiltered() {
        recordsFiltered.incrementAndGet();
    }

    /** A copy of the counters so far with the scan's duration in milliseconds. */
    public ExecutionStats withDuration(long durationInMs) {
        return new ExecutionStats(this, durationInMs);
    }

    @JsonProperty("files_matching_filter_expression")
    public long filesMatchingFilterExpression() {
        return filesMatchingFilterExpression.get();
    }

    @JsonProperty("files_opened")
    public long filesOpened() {
        return filesOpened.get();
    }

    @JsonProperty("bytes_in_opened_files")
    public long bytesInOpenedFiles() {
        return bytesInOpenedFiles.get();
    }

    @JsonProperty("records_filtered")
    public long recordsFiltered() {
        return recordsFiltered.get();
    }

    @JsonProperty("duration")
    public long duration() {
        return duration;
    }
}
