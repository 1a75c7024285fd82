/*
 * Holds the Data Lake tuning settings as an immutable record that is written to and read from JSON
 * under the snake_case keys defined below. Two convenience constructors fill every tuning value
 * from the DEFAULT constants: one varies only the active backend, the other also the commit
 * interval and retention. Jackson builds instances through create, which substitutes defaults for
 * boxed settings that arrive null but passes the primitive sizes, commit interval and retention
 * through as given. The explicit accessors repeat the JSON names, so serialization writes the same
 * keys that create reads.
 */
package org.zennoren.plugins.datalake;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.joschi.jadconfig.util.Size;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * A null activeBackend means no backend is active, which the cloud service produces when disabled;
 * retentionTime may also be null, and an empty optimizeMaxConcurrentFileGroupRewrites is the
 * default.
 */
public record DataLakeConfig(@Nullable @JsonProperty(ACTIVE_BACKEND) String activeBackend,
                             @JsonProperty(ICEBERG_COMMIT_INTERVAL) Duration icebergCommitInterval,
                             @JsonProperty(ICEBERG_TARGET_FILE_SIZE) long icebergTargetFileSize,
                             @JsonProperty(PARQUET_ROW_GROUP_SIZE) long parquetRowGroupSize,
                             @JsonProperty(PARQUET_PAGE_SIZE) long parquetPageSize,
                             @JsonProperty(JOURNAL_READER_BATCH_SIZE) long journalReaderBatchSize,
                             @JsonProperty(OPTIMIZE_JOB_ENABLED) boolean optimizeJobEnabled,
                             @JsonProperty(OPTIMIZE_JOB_INTERVAL) Duration optimizeJobInterval,
                             @JsonProperty(OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES) Optional<Integer> optimizeMaxConcurrentFileGroupRewrites,
                             @JsonProperty(PARALLEL_RETRIEVAL_ENABLED) boolean parallelRetrievalEnabled,
                             @JsonProperty(RETRIEVAL_CONVERT_THREADS) long retrievalConvertThreads,
                             @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE) long retrievalConvertBatchSize,
                             @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS) long retrievalInflightRequests,
                             @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE) long retrievalBulkBatchSize,
                             @Nullable @JsonProperty(RETENTION_TIME) Duration retentionTime
) {
    /**
     * Size converts these defaults to byte counts, so all three size constants and the matching
     * components are in bytes.
     */
    public static final long DEFAULT_ICEBERG_TARGET_SIZE = Size.megabytes(512).toBytes();
    public static final long DEFAULT_PARQUET_ROW_GROUP_SIZE = Size.megabytes(128).toBytes();
    /**
     * The default page size of 8 kilobytes is far below the 128 megabyte row group size, so each
     * row group spans many pages.
     */
    public static final long DEFAULT_PARQUET_PAGE_SIZE = Size.kilobytes(8).toBytes();
    public static final long DEFAULT_JOURNAL_READER_BATCH_SIZE = 500L;    // Number of messages to read from the journal in one batch
    public static final Duration DEFAULT_ICEBERG_COMMIT_INTERVAL = Duration.ofMinutes(15);

    public static final boolean DEFAULT_OPTIMIZE_JOB_ENABLED = true;
    public static final Duration DEFAULT_OPTIMIZE_JOB_INTERVAL = Duration.ofHours(1);
    /**
     * An empty Optional is the default, so no limit is set unless the JSON or a caller supplies
     * one.
     */
    public static final Optional<Integer> DEFAULT_OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES = Optional.empty();

    public static final boolean DEFAULT_PARALLEL_RETRIEVAL_ENABLED = true;
    /**
     * A negative default; create also falls back to this value when the JSON omits the field.
     */
    public static final long DEFAULT_RETRIEVAL_CONVERT_THREADS = -1;
    public static final long DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE = 1L;
    public static final long DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS = 3L;
    public static final long DEFAULT_RETRIEVAL_BULK_BATCH_SIZE = 2500L;

    /**
     * These keys are shared by the record components, create's parameters and the accessors, so
     * renaming one changes the stored JSON format in every place at once.
     */
    public static final String ACTIVE_BACKEND = "active_backend";
    public static final String ICEBERG_COMMIT_INTERVAL = "iceberg_commit_interval";
    public static final String ICEBERG_TARGET_FILE_SIZE = "iceberg_target_file_size";
    public static final String PARQUET_ROW_GROUP_SIZE = "parquet_row_group_size";
    public static final String PARQUET_PAGE_SIZE = "parquet_page_size";
    public static final String JOURNAL_READER_BATCH_SIZE = "journal_reader_batch_size";

    public static final String OPTIMIZE_JOB_ENABLED = "optimize_job_enabled";
    public static final String OPTIMIZE_JOB_INTERVAL = "optimize_job_interval";
    public static final String OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES = "optimize_max_concurrent_file_rewrites";

    public static final String PARALLEL_RETRIEVAL_ENABLED = "parallel_retrieval_enabled";
    public static final String RETRIEVAL_CONVERT_THREADS = "retrieval_convert_threads";
    public static final String RETRIEVAL_CONVERT_BATCH_SIZE = "retrieval_convert_batch_size";
    public static final String RETRIEVAL_INFLIGHT_REQUESTS = "retrieval_inflight_requests";
    public static final String RETRIEVAL_BULK_BATCH_SIZE = "retrieval_bulk_batch_size";
    public static final String RETENTION_TIME = "retention_time";

    /**
     * Every value except the active backend comes from the defaults, including a null retention.
     */
    public DataLakeConfig(@Nullable String activeBackend) {
        this(activeBackend,
                DEFAULT_ICEBERG_COMMIT_INTERVAL,
                DEFAULT_ICEBERG_TARGET_SIZE,
                DEFAULT_PARQUET_ROW_GROUP_SIZE,
                DEFAULT_PARQUET_PAGE_SIZE,
                DEFAULT_JOURNAL_READER_BATCH_SIZE,
                DEFAULT_OPTIMIZE_JOB_ENABLED,
                DEFAULT_OPTIMIZE_JOB_INTERVAL,
                DEFAULT_OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES,
                DEFAULT_PARALLEL_RETRIEVAL_ENABLED,
                DEFAULT_RETRIEVAL_CONVERT_THREADS,
                DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE,
                DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS,
                DEFAULT_RETRIEVAL_BULK_BATCH_SIZE,
                null);
    }

    /**
     * Used by the cloud backend service with values from system config; every tuning value other
     * than these three arguments is a default.
     */
    public DataLakeConfig(@Nullable String activeBackend,
                          Duration icebergCommitInterval,
                          @Nullable Duration retentionTime) {
        this(activeBackend,
                icebergCommitInterval,
                DEFAULT_ICEBERG_TARGET_SIZE,
                DEFAULT_PARQUET_ROW_GROUP_SIZE,
                DEFAULT_PARQUET_PAGE_SIZE,
                DEFAULT_JOURNAL_READER_BATCH_SIZE,
                DEFAULT_OPTIMIZE_JOB_ENABLED,
                DEFAULT_OPTIMIZE_JOB_INTERVAL,
                DEFAULT_OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES,
                DEFAULT_PARALLEL_RETRIEVAL_ENABLED,
                DEFAULT_RETRIEVAL_CONVERT_THREADS,
                DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE,
                DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS,
                DEFAULT_RETRIEVAL_BULK_BATCH_SIZE,
                retentionTime);
    }

    /**
     * Missing boxed fields fall back to defaults. The two flags fall back to true, which equals
     * their DEFAULT constants, and the optimize interval and four retrieval values fall back to
     * their constants. For example, JSON without retrieval_bulk_batch_size yields 2500, and JSON
     * without optimize_job_enabled yields true. The primitive long sizes and the commit interval
     * get no such fallback, and retentionTime stays null when absent.
     */
    @JsonCreator
    public static DataLakeConfig create(@JsonProperty(ACTIVE_BACKEND) @Nullable String activeBackend,
                                        @JsonProperty(ICEBERG_COMMIT_INTERVAL) Duration icebergCommitInterval,
                                        @JsonProperty(ICEBERG_TARGET_FILE_SIZE) long icebergTargetFileSize,
                                        @JsonProperty(PARQUET_ROW_GROUP_SIZE) long parquetRowGroupSize,
                                        @JsonProperty(PARQUET_PAGE_SIZE) long parquetPageSize,
                                        @JsonProperty(JOURNAL_READER_BATCH_SIZE) long journalReaderBatchSize,
                                        @JsonProperty(OPTIMIZE_JOB_ENABLED) @Nullable Boolean optimizeJobEnabled,
                                        @JsonProperty(OPTIMIZE_JOB_INTERVAL) @Nullable Duration optimizeJobInterval,
                                        @JsonProperty(OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES) Optional<Integer> optimizeMaxConcurrentFileGroupRewrites,
                                        @JsonProperty(PARALLEL_RETRIEVAL_ENABLED) Boolean parallelRetrievalEnabled,
                                        @JsonProperty(RETRIEVAL_CONVERT_THREADS) Long retrievalConvertThreads,
                                        @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE) Long retrievalConvertBatchSize,
                                        @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS) Long retrievalInflightRequests,
                                        @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE) Long retrievalBulkBatchSize,
                                        @JsonProperty(RETENTION_TIME) @Nullable Duration retentionTime
    ) {
        // requireNonNullElse falls back to the defaults for values that are missing (null)
        return new DataLakeConfig(activeBackend,
                icebergCommitInterval,
                icebergTargetFileSize,
                parquetRowGroupSize,
                parquetPageSize,
                journalReaderBatchSize,
                Objects.requireNonNullElse(optimizeJobEnabled, true),
                Objects.requireNonNullElse(optimizeJobInterval, DEFAULT_OPTIMIZE_JOB_INTERVAL),
                optimizeMaxConcurrentFileGroupRewrites,
                Objects.requireNonNullElse(parallelRetrievalEnabled, true),
                Objects.requireNonNullElse(retrievalConvertThreads, DEFAULT_RETRIEVAL_CONVERT_THREADS),
                Objects.requireNonNullElse(retrievalConvertBatchSize, DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE),
                Objects.requireNonNullElse(retrievalInflightRequests, DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS),
                Objects.requireNonNullElse(retrievalBulkBatchSize, DEFAULT_RETRIEVAL_BULK_BATCH_SIZE),
                retentionTime);
    }

    /**
     * The explicit accessors only return their fields; they exist to attach the JSON key and
     * nullability to each generated record method.
     */
    @JsonProperty(ACTIVE_BACKEND)
    @Nullable
    public String activeBackend() {
        return activeBackend;
    }

    @JsonProperty(ICEBERG_COMMIT_INTERVAL)
    public Duration icebergCommitInterval() {
        return icebergCommitInterval;
    }

    @JsonProperty(ICEBERG_TARGET_FILE_SIZE)
    public long icebergTargetFileSize() {
        return icebergTargetFileSize;
    }

    @JsonProperty(PARQUET_ROW_GROUP_SIZE)
    public long parquetRowGroupSize() {
        return parquetRowGroupSize;
    }

    @JsonProperty(PARQUET_PAGE_SIZE)
    public long parquetPageSize() {
        return parquetPageSize;
    }

    @JsonProperty(JOURNAL_READER_BATCH_SIZE)
    public long journalReaderBatchSize() {
        return journalReaderBatchSize;
    }

    @JsonProperty(OPTIMIZE_JOB_ENABLED)
    public boolean optimizeJobEnabled() {
        return optimizeJobEnabled;
    }

    @JsonProperty(OPTIMIZE_JOB_INTERVAL)
    public Duration optimizeJobInterval() {
        return optimizeJobInterval;
    }

    @JsonProperty(OPTIMIZE_MAX_CONCURRENT_FILE_REWRITES)
    public Optional<Integer> optimizeMaxConcurrentFileGroupRewrites() {
        return optimizeMaxConcurrentFileGroupRewrites;
    }

    @JsonProperty(PARALLEL_RETRIEVAL_ENABLED)
    public boolean parallelRetrievalEnabled() {
        return parallelRetrievalEnabled;
    }

    @JsonProperty(RETRIEVAL_CONVERT_THREADS)
    public long retrievalConvertThreads() {
        return retrievalConvertThreads;
    }

    @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE)
    public long retrievalConvertBatchSize() {
        return retrievalConvertBatchSize;
    }

    @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS)
    public long retrievalInflightRequests() {
        return retrievalInflightRequests;
    }

    @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE)
    public long retrievalBulkBatchSize() {
        return retrievalBulkBatchSize;
    }

    /**
     * Null when no retention was given, for example from the one-argument constructor.
     */
    @JsonProperty(RETENTION_TIME)
    @Nullable
    public Duration retentionTime() {
        return retentionTime;
    }
}
