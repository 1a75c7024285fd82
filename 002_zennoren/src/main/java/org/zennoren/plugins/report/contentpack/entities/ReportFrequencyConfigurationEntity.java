/*
 * Holds the schedule details of one delivery as an immutable value: a required time and an
 * optional day of week, day of month, timezone, time range and widget-time-range override, each
 * mapped to a snake_case JSON key. create is the Jackson entry point and passes every value
 * through unchanged. The value class rejects a null time and keeps the other fields as null when
 * they are absent.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.TimeRangeEntity;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

@JsonAutoDetect
@AutoValue
@SuppressWarnings("FieldMissingNullable")
public abstract class ReportFrequencyConfigurationEntity {
    @JsonProperty("time")
    public abstract ValueReference time();

    @Nullable
    @JsonProperty("day_of_week")
    public abstract ValueReference dayOfWeek();

    @Nullable
    @JsonProperty("day_of_month")
    public abstract ValueReference dayOfMonth();

    @Nullable
    @JsonProperty("timezone")
    public abstract ValueReference timezone();

    @Nullable
    @JsonProperty("timerange")
    public abstract TimeRangeEntity timerange();

    @Nullable
    @JsonProperty("override_widgets_timerange")
    public abstract ValueReference overrideWidgetsTimerange();

    /**
     * A key missing from the JSON arrives here as null. Only time must be present; without it,
     * construction throws a NullPointerException with the message "Null time".
     */
    @JsonCreator
    public static ReportFrequencyConfigurationEntity create(@JsonProperty("time") ValueReference time,
                                                            @JsonProperty("day_of_week") ValueReference dayOfWeek,
                                                            @JsonProperty("day_of_month") ValueReference dayOfMonth,
                                                            @JsonProperty("timezone") ValueReference timezone,
                                                            @JsonProperty("timerange") TimeRangeEntity timerange,
                                                            @JsonProperty("override_widgets_timerange") ValueReference overrideWidgetsTimerange) {
        return new AutoValue_ReportFrequencyConfigurationEntity(time, dayOfWeek, dayOfMonth, timezone, timerange, overrideWidgetsTimerange);
    }
}
