package org.zennoren.plugins.report.scheduler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.Optional;

import org.zennoren.plugins.report.rest.requests.FrequencyTypes;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

/**
 * The part of a report that a scheduled execution carries in its trigger data: which report, and
 * the time range to use instead of the widgets' own (an explicit one, or one derived from the
 * frequency).
 */
@AutoValue
@JsonDeserialize(builder = ReportDto.Builder.class)
public abstract class ReportDto {
    private static final String FIELD_ID = "id";
    private static final String FIELD_TIMERANGE_OVERRIDE_ENABLED = "timerange_override_enabled";
    private static final String FIELD_TIMERANGE_OVERRIDE = "timerange_override";
    private static final String FIELD_FREQUENCY = "frequency";

    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_TIMERANGE_OVERRIDE_ENABLED)
    public abstract boolean timerangeOverrideEnabled();

    @JsonProperty(FIELD_TIMERANGE_OVERRIDE)
    public abstract Optional<TimeRange> timerangeOverride();

    @JsonProperty(FIELD_FREQUENCY)
    public abstract Optional<FrequencyTypes> frequency();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /** Without an override the report runs over its widgets' own time ranges. */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ReportDto.Builder().timerangeOverrideEnabled(false);
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_TIMERANGE_OVERRIDE_ENABLED)
        public abstract Builder timerangeOverrideEnabled(boolean timerangeOverrideEnabled);

        @JsonProperty(FIELD_TIMERANGE_OVERRIDE)
        public abstract Builder timerangeOverride(@Nullable TimeRange timerangeOverride);

        @JsonProperty(FIELD_FREQUENCY)
        public abstract Builder frequency(@Nullable FrequencyTypes frequency);

        public abstract ReportDto build();
    }
}
