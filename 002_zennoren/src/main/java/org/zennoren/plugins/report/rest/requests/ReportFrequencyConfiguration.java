/*
 * Carries the schedule details that a FrequencyTypes constant turns into a cron: a time string, a
 * weekday name and a day-of-month string. It also holds an optional timezone, an optional time
 * range and a flag for overriding widget time ranges. Which fields are needed depends on the
 * frequency. None is checked here, so a missing one fails only when the cron is built.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@JsonAutoDetect
@AutoValue
public abstract class ReportFrequencyConfiguration {
    /**
     * JSON keys shared by the accessor annotations and the creator parameters, so that both sides
     * read the same names.
     */
    public static final String FIELD_TIME = "time";
    public static final String FIELD_DAY_OF_WEEK = "day_of_week";
    public static final String FIELD_DAY_OF_MONTH = "day_of_month";
    public static final String FIELD_TIMEZONE = "timezone";
    public static final String FIELD_TIMERANGE = "timerange";
    public static final String FIELD_OVERRIDE_WIDGETS_TIMERANGE = "override_widgets_timerange";

    /**
     * Expected as "hh:mm" or "hh:mm:ss", such as "08:30"; a null value is rejected only later by
     * the FrequencyTypes helpers.
     */
    @JsonProperty(FIELD_TIME)
    @Nullable
    public abstract String time();

    /**
     * A full English weekday name such as "monday", read only by the weekly frequency.
     */
    @JsonProperty(FIELD_DAY_OF_WEEK)
    @Nullable
    public abstract String dayOfWeek();

    /**
     * Kept as text and parsed to an integer only for the monthly frequency, such as "15".
     */
    @JsonProperty(FIELD_DAY_OF_MONTH)
    @Nullable
    public abstract String dayOfMonth();

    @JsonProperty(FIELD_TIMEZONE)
    public abstract Optional<String> timezone();

    @JsonProperty(FIELD_OVERRIDE_WIDGETS_TIMERANGE)
    public abstract boolean overrideWidgetsTimerange();

    @JsonProperty(FIELD_TIMERANGE)
    public abstract Optional<TimeRange> timerange();

    public static Builder builder() {
        return new AutoValue_ReportFrequencyConfiguration.Builder()
                .overrideWidgetsTimerange(false);
    }

    @JsonCreator
    public static ReportFrequencyConfiguration create(@JsonProperty(FIELD_TIME) String time,
                                                      @JsonProperty(FIELD_DAY_OF_WEEK) String dayOfWeek,
                                                      @JsonProperty(FIELD_DAY_OF_MONTH) String dayOfMonth,
                                                      @JsonProperty(FIELD_TIMEZONE) @Nullable String timezone,
                                                      @JsonProperty(FIELD_TIMERANGE) @Nullable TimeRange timerange,
                                                      @JsonProperty(FIELD_OVERRIDE_WIDGETS_TIMERANGE) @Nullable Boolean overrideWidgetsTimerange) {
        // A null or absent override flag becomes false. Timezone and timerange go through builder
        // setters that take the plain value for the Optional properties.
        return ReportFrequencyConfiguration.builder()
                .time(time)
                .dayOfWeek(dayOfWeek)
                .dayOfMonth(dayOfMonth)
                .timezone(timezone)
                .overrideWidgetsTimerange(Optional.ofNullable(overrideWidgetsTimerange).orElse(false))
                .timerange(timerange)
                .build();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        public abstract Builder time(String time);

        public abstract Builder dayOfWeek(String dayOfWeek);

        public abstract Builder dayOfMonth(String dayOfMonth);

        public abstract Builder timezone(@Nullable String timezone);

        public abstract Builder timerange(@Nullable TimeRange timerange);

        public abstract Builder overrideWidgetsTimerange(boolean overrideWidgetsTimerange);

        public abstract ReportFrequencyConfiguration build();
    }
}
