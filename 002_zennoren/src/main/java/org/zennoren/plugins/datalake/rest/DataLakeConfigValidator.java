/*
 * Checks a DataLakeConfig against fixed bounds and against the journal's configured retention age,
 * and collects every problem in one ValidationResult instead of stopping at the first. validate
 * runs five independent checks in a fixed order. Each check adds errors under the DataLakeConfig
 * field constant, so a caller can map them back to individual fields. The only state is the
 * injected journal config, which is read on every call, so results follow its current retention
 * age.
 */
package org.zennoren.plugins.datalake.rest;

import com.github.joschi.jadconfig.util.Size;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Objects;

import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.output.DataLakeJournalConfig;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.shared.utilities.StringUtils;

@Singleton
public class DataLakeConfigValidator {
    /**
     * Source of the journal retention age, which caps the Iceberg commit interval.
     */
    private final DataLakeJournalConfig dataLakeJournalConfig;

    @Inject
    public DataLakeConfigValidator(final DataLakeJournalConfig dataLakeJournalConfig) {
        this.dataLakeJournalConfig = dataLakeJournalConfig;
    }

    /**
     * Every helper appends to the same result, so one field can carry several messages; callers
     * should check failed() rather than expect a single error.
     */
    public ValidationResult validate(final DataLakeConfig dataLakeConfig) {
        final ValidationResult result = new ValidationResult();
        validateIcebergCommitInterval(result, dataLakeConfig.icebergCommitInterval());
        validateSizeConstraints(result, dataLakeConfig);
        validateReaderBatchSize(result, dataLakeConfig.journalReaderBatchSize());
        validateOptimizeJob(result, dataLakeConfig);
        validateRestoreOptions(result, dataLakeConfig);
        return result;
    }

    private void validateIcebergCommitInterval(final ValidationResult validationResult, final Duration icebergCommitInterval) {
        // Null and sub-minute intervals return early, so the later comparisons never see a null or
        // add more errors for the same bad value; e.g. 30 seconds yields only the one-minute
        // error.
        if (Objects.isNull(icebergCommitInterval)) {
            validationResult.addError(DataLakeConfig.ICEBERG_COMMIT_INTERVAL, "Iceberg commit interval can't be null");
            return;
        }

        if (icebergCommitInterval.compareTo(Duration.ofMinutes(1)) < 0) {
            validationResult.addError(DataLakeConfig.ICEBERG_COMMIT_INTERVAL, "Iceberg commit interval needs to be at least one minute");
            return;
        }

        final Duration retentionAge = dataLakeJournalConfig.getRetentionAge();
        // The retention and one-hour checks can both fire. With a 1 hour retention age, a 2 hour
        // interval collects both errors, while exactly 1 hour passes both because each comparison
        // must be strictly greater.
        if (icebergCommitInterval.compareTo(retentionAge) > 0) {
            validationResult.addError(DataLakeConfig.ICEBERG_COMMIT_INTERVAL, StringUtils.f("Iceberg commit interval must be less then configured %s: %s", DataLakeJournalConfig.DATA_LAKE_JOURNAL_MAX_AGE, retentionAge));
        }
        if (icebergCommitInterval.compareTo(Duration.ofHours(1)) > 0) {
            validationResult.addError(DataLakeConfig.ICEBERG_COMMIT_INTERVAL, "Iceberg commit interval can't be greater than one hour");
        }
    }

    private void validateSizeConstraints(ValidationResult validationResult, DataLakeConfig dataLakeConfig) {
        final long icebergTargetFileSize = dataLakeConfig.icebergTargetFileSize();
        final long parquetRowGroupSize = dataLakeConfig.parquetRowGroupSize();
        final long parquetPageSize = dataLakeConfig.parquetPageSize();

        // Each configured default doubles as the minimum, and the message converts that byte count
        // to whole megabytes with Size.
        if (icebergTargetFileSize < DataLakeConfig.DEFAULT_ICEBERG_TARGET_SIZE) {
            validationResult.addError(DataLakeConfig.ICEBERG_TARGET_FILE_SIZE, StringUtils.f("Target file size can't be less than %d MB", Size.bytes(DataLakeConfig.DEFAULT_ICEBERG_TARGET_SIZE).toMegabytes()));
        }
        if (parquetRowGroupSize < DataLakeConfig.DEFAULT_PARQUET_ROW_GROUP_SIZE) {
            validationResult.addError(DataLakeConfig.PARQUET_ROW_GROUP_SIZE, StringUtils.f("Parquet row group size can't be less than %d MB", Size.bytes(DataLakeConfig.DEFAULT_PARQUET_ROW_GROUP_SIZE).toMegabytes()));
        }
        // This runs independently of the minimum check, so a row group that is both below its
        // default and above the target file size gets two errors under the same key.
        if (parquetRowGroupSize > icebergTargetFileSize) {
            validationResult.addError(DataLakeConfig.PARQUET_ROW_GROUP_SIZE, "Parquet row group size can't be greater than the target file size");
        }
        if (parquetPageSize < DataLakeConfig.DEFAULT_PARQUET_PAGE_SIZE) {
            validationResult.addError(DataLakeConfig.PARQUET_PAGE_SIZE, StringUtils.f("Parquet page size can't be less than %d KB", Size.bytes(DataLakeConfig.DEFAULT_PARQUET_PAGE_SIZE).toKilobytes()));
        }
    }

    private void validateReaderBatchSize(ValidationResult validationResult, long journalReaderBatchSize) {
        // The bound is inclusive: a batch size of 500 passes and 499 fails.
        if (journalReaderBatchSize < 500) {
            validationResult.addError(DataLakeConfig.JOURNAL_READER_BATCH_SIZE, "Minimum journal reader batch size is 500");
        }
    }


    private void validateOptimizeJob(ValidationResult validationResult, DataLakeConfig dataLakeConfig) {
        // Unlike the other checks, a null interval throws NullPointerException with this message
        // instead of adding a validation error.
        final Duration interval = Objects.requireNonNull(dataLakeConfig.optimizeJobInterval(), "the optimize job interval can't be null");
        if (interval.compareTo(Duration.ofMinutes(1)) < 0) {
            validationResult.addError(DataLakeConfig.OPTIMIZE_JOB_INTERVAL, "Iceberg optimize job interval can't be less than one minute");
        }
    }

    private void validateRestoreOptions(ValidationResult result, DataLakeConfig dataLakeConfig) {
        // -1 stands for auto detect, so the accepted values are -1 and 1 upward: 0 and -2 fail,
        // while -1 and 4 pass.
        if (dataLakeConfig.retrievalConvertThreads() == 0 || dataLakeConfig.retrievalConvertThreads() < -1) {
            result.addError(DataLakeConfig.RETRIEVAL_CONVERT_THREADS, "Convert threads must be either -1 for auto detect or positive");
        }
        // Each remaining restore count must be at least 1. Every failing count adds its own error,
        // so all of them are reported together.
        if (dataLakeConfig.retrievalConvertBatchSize() < 1) {
            result.addError(DataLakeConfig.RETRIEVAL_CONVERT_BATCH_SIZE, "Convert batch size must be greater than 0");
        }
        if (dataLakeConfig.retrievalInflightRequests() < 1) {
            result.addError(DataLakeConfig.RETRIEVAL_INFLIGHT_REQUESTS, "Inflight requests must be greater than 0");
        }
        if (dataLakeConfig.retrievalBulkBatchSize() < 1) {
            result.addError(DataLakeConfig.RETRIEVAL_BULK_BATCH_SIZE, "Bulk batch size must be greater than 0");
        }
    }
}
