/*
 * Holds one report schedule as an immutable value: a required time plus an optional day of week,
 * day of month, timezone, time range and widget-time-range override.
 * ReportFrequencyConfigurationEntity.create builds instances through the package-private
 * constructor. Jackson reads the values back through the accessors, using the snake_case names in
 * @JsonProperty. equals and hashCode cover all six fields and treat two nulls as equal, so two
 * instances with the same settings compare equal.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.TimeRangeEntity;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

final class AutoValue_ReportFrequencyConfigurationEntity
        extends ReportFrequencyConfigurationEntity {

    /**
     * This is the only required field. The constructor rejects null here, which is why equals and
     * hashCode call methods on time without a null check.
     */
    private final ValueReference time;

    /**
     * Null when the schedule does not set it. The same holds for the next four fields.
     */
    private final ValueReference dayOfWeek;

    private final ValueReference dayOfMonth;

    private final ValueReference timezone;

    private final TimeRangeEntity timerange;

    private final ValueReference overrideWidgetsTimerange;

    AutoValue_ReportFrequencyConfigurationEntity(
            ValueReference time,
            @Nullable ValueReference dayOfWeek,
            @Nullable ValueReference dayOfMonth,
            @Nullable ValueReference timezone,
            @Nullable TimeRangeEntity timerange,
            @Nullable ValueReference overrideWidgetsTimerange) {
        // Fails fast with a message naming the field. The other five arguments are stored even
        // when null.
        if (time == null) {
            throw new NullPointerException("Null time");
        }
        this.time = time;
        this.dayOfWeek = dayOfWeek;
        this.dayOfMonth = dayOfMonth;
        this.timezone = timezone;
        this.timerange = timerange;
        this.overrideWidgetsTimerange = overrideWidgetsTimerange;
    }

    @Override
    @JsonProperty("time")
    public ValueReference time() {
        return time;
    }

    @Nullable
    @Override
    @JsonProperty("day_of_week")
    public ValueReference dayOfWeek() {
        return dayOfWeek;
    }

    @Nullable
    @Override
    @JsonProperty("day_of_month")
    public ValueReference dayOfMonth() {
        return dayOfMonth;
    }

    @Nullable
    @Override
    @JsonProperty("timezone")
    public ValueReference timezone() {
        return timezone;
    }

    @Nullable
    @Override
    @JsonProperty("timerange")
    public TimeRangeEntity timerange() {
        return timerange;
    }

    @Nullable
    @Override
    @JsonProperty("override_widgets_timerange")
    public ValueReference overrideWidgetsTimerange() {
        return overrideWidgetsTimerange;
    }

    @Override
    public String toString() {
        return "ReportFrequencyConfigurationEntity{"
                + "time=" + time + ", "
                + "dayOfWeek=" + dayOfWeek + ", "
                + "dayOfMonth=" + dayOfMonth + ", "
                + "timezone=" + timezone + ", "
                + "timerange=" + timerange + ", "
                + "overrideWidgetsTimerange=" + overrideWidgetsTimerange
                + "}";
    }

    /**
     * Accepts any ReportFrequencyConfigurationEntity, not only this class, and reads the other
     * side through its accessors. Each nullable field matches when both sides are null or when
     * equals holds.
     */
    @Override
    public boolean equals(@org.jspecify.annotations.Nullable Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ReportFrequencyConfigurationEntity) {
            ReportFrequencyConfigurationEntity that = (ReportFrequencyConfigurationEntity) o;
            return this.time.equals(that.time())
                    && (this.dayOfWeek == null ? that.dayOfWeek() == null : this.dayOfWeek.equals(that.dayOfWeek()))
                    && (this.dayOfMonth == null ? that.dayOfMonth() == null : this.dayOfMonth.equals(that.dayOfMonth()))
                    && (this.timezone == null ? that.timezone() == null : this.timezone.equals(that.timezone()))
                    && (this.timerange == null ? that.timerange() == null : this.timerange.equals(that.timerange()))
                    && (this.overrideWidgetsTimerange == null ? that.overrideWidgetsTimerange() == null : this.overrideWidgetsTimerange.equals(that.overrideWidgetsTimerange()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order: multiply by 1000003, then XOR the field's hash,
        // with null counted as 0. With time hashing to 5, the first round gives 1000003 ^ 5 =
        // 1000006. A null field still adds a multiply step, so field order affects the result. The
        // int multiplication wraps silently on overflow.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.time.hashCode();
        h$ *= 1000003;
        h$ ^= (dayOfWeek == null) ? 0 : this.dayOfWeek.hashCode();
        h$ *= 1000003;
        h$ ^= (dayOfMonth == null) ? 0 : this.dayOfMonth.hashCode();
        h$ *= 1000003;
        h$ ^= (timezone == null) ? 0 : this.timezone.hashCode();
        h$ *= 1000003;
        h$ ^= (timerange == null) ? 0 : this.timerange.hashCode();
        h$ *= 1000003;
        h$ ^= (overrideWidgetsTimerange == null) ? 0 : this.overrideWidgetsTimerange.hashCode();
        return h$;
    }

}
