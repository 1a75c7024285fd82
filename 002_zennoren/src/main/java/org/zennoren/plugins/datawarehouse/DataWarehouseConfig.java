/*
 * Holds the Data Warehouse settings as an immutable record whose JSON keys come from the string
 * constants, so written and parsed documents use the same names. The one-argument constructor sets
 * every setting except the active backend to its DEFAULT_ value. The Jackson creator falls back to
 * defaults only for the settings that may be absent, and takes the sizes, batch size and commit
 * interval exactly as given. The accessors are declared explicitly so each one carries its
 * @JsonProperty name on output.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.joschi.jadconfig.util.Size;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Objects;

public record DataWarehouseConfig(
        @Nullable @JsonProperty(ACTIVE_BACKEND) String activeBackend,
        @JsonProperty(ICEBERG_COMMIT_INTERVAL) Duration icebergCommitInterval,
        @JsonProperty(ICEBERG_TARGET_FILE_SIZE) long icebergTargetFileSize,
        @JsonProperty(PARQUET_ROW_GROUP_SIZE) long parquetRowGroupSize,
        @JsonProperty(PARQUET_PAGE_SIZE) long parquetPageSize,
        @JsonProperty(JOURNAL_READER_BATCH_SIZE) long journalReaderBatchSize,
        @JsonProperty(OPTIMIZE_JOB_ENABLED) boolean optimizeJobEnabled,
        @JsonProperty(OPTIMIZE_JOB_INTERVAL) Duration optimizeJobInterval,
        @JsonProperty(PARALLEL_RETRIEVAL_ENABLED) boolean parallelRetrievalEnabled,
        @JsonProperty(RETRIEVAL_CONVERT_THREADS) long retrievalConvertThreads,
        @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE) long retrievalConvertBatchSize,
        @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS) long retrievalInflightRequests,
        @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE) long retrievalBulkBatchSize
) {

    /**
     * Size.megabytes(512) converts to 512 × 1024 × 1024 = 536,870,912 bytes.
     */
    public static final long DEFAULT_ICEBERG_TARGET_SIZE = Size.megabytes(512).toBytes();
    /**
     * 128 × 1024 × 1024 = 134,217,728 bytes.
     */
    public static final long DEFAULT_PARQUET_ROW_GROUP_SIZE = Size.megabytes(128).toBytes();
    /**
     * 8 × 1024 = 8,192 bytes.
     */
    public static final long DEFAULT_PARQUET_PAGE_SIZE = Size.kilobytes(8).toBytes();
    public static final long DEFAULT_JOURNAL_READER_BATCH_SIZE = 500;
    /**
     * Private and used only by the one-argument constructor as the commit interval; the JSON
     * creator has no fallback for that setting.
     */
    private static final Duration DEFAULT_ICEBERG_FLUSH_INTERVAL = Duration.ofMinutes(60);
    public static final boolean DEFAULT_OPTIMIZE_JOB_ENABLED = true;
    public static final Duration DEFAULT_OPTIMIZE_JOB_INTERVAL = Duration.ofHours(1);
    public static final boolean DEFAULT_PARALLEL_RETRIEVAL_ENABLED = true;
    public static final long DEFAULT_RETRIEVAL_CONVERT_THREADS = -1;
    public static final long DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE = 1;
    public static final long DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS = 3;
    public static final long DEFAULT_RETRIEVAL_BULK_BATCH_SIZE = 2500;

    /**
     * JSON keys shared by the record components, the creator parameters and the accessors, so
     * renaming one changes the stored format in all three places at once.
     */
    public static final String ACTIVE_BACKEND = "active_backend";
    public static final String ICEBERG_COMMIT_INTERVAL = "iceberg_commit_interval";
    public static final String ICEBERG_TARGET_FILE_SIZE = "iceberg_target_file_size";
    public static final String PARQUET_ROW_GROUP_SIZE = "parquet_row_group_size";
    public static final String PARQUET_PAGE_SIZE = "parquet_page_size";
    public static final String JOURNAL_READER_BATCH_SIZE = "journal_reader_batch_size";
    public static final String OPTIMIZE_JOB_ENABLED = "optimize_job_enabled";
    public static final String OPTIMIZE_JOB_INTERVAL = "optimize_job_interval";
    public static final String PARALLEL_RETRIEVAL_ENABLED = "parallel_retrieval_enabled";
    public static final String RETRIEVAL_CONVERT_THREADS = "retrieval_convert_threads";
    public static final String RETRIEVAL_CONVERT_BATCH_SIZE = "retrieval_convert_batch_size";
    public static final String RETRIEVAL_INFLIGHT_REQUESTS = "retrieval_inflight_requests";
    public static final String RETRIEVAL_BULK_BATCH_SIZE = "retrieval_bulk_batch_size";

    /**
     * Builds a config for the given backend, which may be null, with every other setting at its
     * default; the commit interval comes from the private 60-minute default.
     */
    public DataWarehouseConfig(@Nullable final String activeBackend) {
        this(
                activeBackend,
                DEFAULT_ICEBERG_FLUSH_INTERVAL,
                DEFAULT_ICEBERG_TARGET_SIZE,
                DEFAULT_PARQUET_ROW_GROUP_SIZE,
                DEFAULT_PARQUET_PAGE_SIZE,
                DEFAULT_JOURNAL_READER_BATCH_SIZE,
                DEFAULT_OPTIMIZE_JOB_ENABLED,
                DEFAULT_OPTIMIZE_JOB_INTERVAL,
                DEFAULT_PARALLEL_RETRIEVAL_ENABLED,
                DEFAULT_RETRIEVAL_CONVERT_THREADS,
                DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE,
                DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS,
                DEFAULT_RETRIEVAL_BULK_BATCH_SIZE);
    }

    /**
     * Jackson calls this when reading JSON. The seven optional settings are boxed, so a missing
     * key arrives as null and Objects.requireNonNullElse substitutes the default; for example,
     * JSON without retrieval_bulk_batch_size yields 2500. The first six parameters are passed
     * through unchanged, so an absent commit interval stays null.
     */
    @JsonCreator
    public static DataWarehouseConfig create(
            @JsonProperty(ACTIVE_BACKEND) @Nullable String activeBackend,
            @JsonProperty(ICEBERG_COMMIT_INTERVAL) Duration icebergCommitInterval,
            @JsonProperty(ICEBERG_TARGET_FILE_SIZE) long icebergTargetFileSize,
            @JsonProperty(PARQUET_ROW_GROUP_SIZE) long parquetRowGroupSize,
            @JsonProperty(PARQUET_PAGE_SIZE) long parquetPageSize,
            @JsonProperty(JOURNAL_READER_BATCH_SIZE) long journalReaderBatchSize,
            @Nullable @JsonProperty(OPTIMIZE_JOB_ENABLED) Boolean optimizeJobEnabled,
            @Nullable @JsonProperty(OPTIMIZE_JOB_INTERVAL) Duration optimizeJobInterval,
            @JsonProperty(PARALLEL_RETRIEVAL_ENABLED) Boolean parallelRetrievalEnabled,
            @JsonProperty(RETRIEVAL_CONVERT_THREADS) Long retrievalConvertThreads,
            @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE) Long retrievalConvertBatchSize,
            @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS) Long retrievalInflightRequests,
            @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE) Long retrievalBulkBatchSize
    ) {
        // The canonical constructor takes primitives, so each boxed value is unboxed here. Because
        // every default given to requireNonNullElse is non-null, no null reaches that unboxing.
        return new DataWarehouseConfig(
                activeBackend,
                icebergCommitInterval,
                icebergTargetFileSize,
                parquetRowGroupSize,
                parquetPageSize,
                journalReaderBatchSize,
                Objects.requireNonNullElse(optimizeJobEnabled, DEFAULT_OPTIMIZE_JOB_ENABLED),
                Objects.requireNonNullElse(optimizeJobInterval, DEFAULT_OPTIMIZE_JOB_INTERVAL),
                Objects.requireNonNullElse(parallelRetrievalEnabled, DEFAULT_PARALLEL_RETRIEVAL_ENABLED),
                Objects.requireNonNullElse(retrievalConvertThreads, DEFAULT_RETRIEVAL_CONVERT_THREADS),
                Objects.requireNonNullElse(retrievalConvertBatchSize, DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE),
                Objects.requireNonNullElse(retrievalInflightRequests, DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS),
                Objects.requireNonNullElse(retrievalBulkBatchSize, DEFAULT_RETRIEVAL_BULK_BATCH_SIZE)
        );
    }

    /**
     * Each accessor repeats its component's JSON key so the output uses the same names the creator
     * reads. activeBackend stays marked nullable because either constructor may store null there.
     */
    @JsonProperty(ACTIVE_BACKEND)
    @Nullable
    @Override
    public String activeBackend() {
        return activeBackend;
    }

    @JsonProperty(ICEBERG_COMMIT_INTERVAL)
    @Override
    public Duration icebergCommitInterval() {
        return icebergCommitInterval;
    }

    @JsonProperty(ICEBERG_TARGET_FILE_SIZE)
    @Override
    public long icebergTargetFileSize() {
        return icebergTargetFileSize;
    }

    @JsonProperty(PARQUET_ROW_GROUP_SIZE)
    @Override
    public long parquetRowGroupSize() {
        return parquetRowGroupSize;
    }

    @JsonProperty(PARQUET_PAGE_SIZE)
    @Override
    public long parquetPageSize() {
        return parquetPageSize;
    }

    @JsonProperty(JOURNAL_READER_BATCH_SIZE)
    @Override
    public long journalReaderBatchSize() {
        return journalReaderBatchSize;
    }

    /**
     * Already replaced by the default in create when the key was missing from the JSON.
     */
    @JsonProperty(OPTIMIZE_JOB_ENABLED)
    @Override
    public boolean optimizeJobEnabled() {
        return optimizeJobEnabled;
    }

    @JsonProperty(OPTIMIZE_JOB_INTERVAL)
    @Override
    public Duration optimizeJobInterval() {
        return optimizeJobInterval;
    }

    @JsonProperty(PARALLEL_RETRIEVAL_ENABLED)
    @Override
    public boolean parallelRetrievalEnabled() {
        return parallelRetrievalEnabled;
    }

    @JsonProperty(RETRIEVAL_CONVERT_THREADS)
    @Override
    public long retrievalConvertThreads() {
        return retrievalConvertThreads;
    }

    @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE)
    @Override
    public long retrievalConvertBatchSize() {
        return retrievalConvertBatchSize;
    }

    @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS)
    @Override
    public long retrievalInflightRequests() {
        return retrievalInflightRequests;
    }

    @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE)
    @Override
    public long retrievalBulkBatchSize() {
        return retrievalBulkBatchSize;
    }
}
