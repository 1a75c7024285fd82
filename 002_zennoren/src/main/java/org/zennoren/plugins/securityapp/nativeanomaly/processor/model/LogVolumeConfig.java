/*
 * Holds the settings of the log volume subtype: an optional query, the length of the historical
 * period, the statistic that reduces the historical bucket counts to a baseline, the direction of
 * the deviation and its threshold in percent, and a minimum data ratio. The bucket width is not
 * stored here but taken from the parent config's searchWithinMs, which is why validate reads the
 * parent. Jackson builds it through create(), which only sets the type, so every non-nullable
 * property must be in the JSON.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorConfig;
import org.zennoren.security.UserContext;

/**
 * Anomaly subtype config for log volume: the count of the newest bucket (searchWithinMs wide)
 * against a baseline of the buckets of the historical period before it.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = LogVolumeConfig.Builder.class)
@JsonTypeName(LogVolumeConfig.NAME)
public abstract class LogVolumeConfig implements NativeAnomalyEventSubtypeConfig {
    public static final String NAME = "log_volume";

    public static final String QUERY = "query";
    public static final String FIELD_HISTORICAL_TIME_PERIOD_MS = "historical_time_period_ms";
    public static final String FIELD_HISTORICAL_STATISTIC = "historical_statistic";
    public static final String FIELD_DIRECTION = "direction";
    public static final String FIELD_THRESHOLD_PERCENT = "threshold_percent";
    public static final String FIELD_MINIMUM_DATA_RATIO = "minimum_data_ratio";

    @Nullable
    @JsonProperty(QUERY)
    public abstract String query();

    /**
     * Split into buckets of the parent's searchWithinMs, e.g. 86400000 ms with 3600000 ms buckets
     * gives 24 historical buckets.
     */
    @JsonProperty(FIELD_HISTORICAL_TIME_PERIOD_MS)
    public abstract long historicalTimePeriodMs();

    /**
     * Selects mean, median or max of the historical bucket counts as the baseline.
     */
    @JsonProperty(FIELD_HISTORICAL_STATISTIC)
    public abstract HistoricalStatistic historicalStatistic();

    @JsonProperty(FIELD_DIRECTION)
    public abstract ThresholdDirection direction();

    /**
     * Must be strictly positive; no upper bound is checked, so values above 100 pass.
     */
    @JsonProperty(FIELD_THRESHOLD_PERCENT)
    public abstract double thresholdPercent();

    /**
     * Must lie from 0 to 1, both ends included.
     */
    @JsonProperty(FIELD_MINIMUM_DATA_RATIO)
    public abstract double minimumDataRatio();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Only the type is preset; no default is given for any other property.
            return new AutoValue_LogVolumeConfig.Builder().type(NAME);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(QUERY)
        public abstract Builder query(@Nullable String query);

        @JsonProperty(FIELD_HISTORICAL_TIME_PERIOD_MS)
        public abstract Builder historicalTimePeriodMs(long historicalTimePeriodMs);

        @JsonProperty(FIELD_HISTORICAL_STATISTIC)
        public abstract Builder historicalStatistic(HistoricalStatistic historicalStatistic);

        @JsonProperty(FIELD_DIRECTION)
        public abstract Builder direction(ThresholdDirection direction);

        @JsonProperty(FIELD_THRESHOLD_PERCENT)
        public abstract Builder thresholdPercent(double thresholdPercent);

        @JsonProperty(FIELD_MINIMUM_DATA_RATIO)
        public abstract Builder minimumDataRatio(double minimumDataRatio);

        public abstract LogVolumeConfig build();
    }

    /**
     * The bucket width (searchWithinMs) divides the historical period, so it must be positive.
     */
    @Override
    public ValidationResult validate(UserContext userContext, NativeAnomalyEventProcessorConfig parentConfig) {
        final ValidationResult validationResult = new ValidationResult();
        // The error key is a literal matching the parent's search_within_ms key; since the parent
        // builder defaults that window to 0, a log volume config fails here unless searchWithinMs
        // is set.
        if (parentConfig.searchWithinMs() <= 0) {
            validationResult.addError("search_within_ms", "search_within_ms must be greater than 0 for log volume configs.");
        }
        // Every check runs regardless of earlier failures, so the result can hold several errors
        // at once.
        if (historicalTimePeriodMs() <= 0) {
            validationResult.addError(FIELD_HISTORICAL_TIME_PERIOD_MS, "Historical time period must be greater than 0.");
        }
        if (thresholdPercent() <= 0) {
            validationResult.addError(FIELD_THRESHOLD_PERCENT, "Threshold percent must be greater than 0.");
        }
        // For example 0.5, 0 and 1 pass, while -0.1 and 1.2 fail.
        if (minimumDataRatio() < 0.0 || minimumDataRatio() > 1.0) {
            validationResult.addError(FIELD_MINIMUM_DATA_RATIO, "Minimum data ratio must be between 0 and 1 (inclusive).");
        }
        return validationResult;
    }
}
