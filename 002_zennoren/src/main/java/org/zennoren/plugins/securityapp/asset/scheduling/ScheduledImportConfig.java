/*
 * Holds an immutable import schedule made of an on/off flag and an interval, read from JSON
 * through its AutoValue builder. The plain builder() starts disabled with a zero interval.
 * Validation reuses the REST view's rules and passes the interval as whole hours.
 */
package org.zennoren.plugins.securityapp.asset.scheduling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Duration;

import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScheduledConfigView;
import org.graylog2.plugin.rest.ValidationResult;

@JsonDeserialize(builder = ScheduledImportConfig.Builder.class)
@AutoValue
public abstract class ScheduledImportConfig {

    private static final String ENABLED = "enabled";
    private static final String INTERVAL = "interval";

    @JsonProperty(ENABLED)
    public abstract boolean enabled();

    @JsonProperty(INTERVAL)
    public abstract Duration interval();

    public static Builder builder() {
        // These defaults are also the "no schedule" value that
        // AssetImportBackendService.updateAsUnscheduled saves.
        return Builder.create().enabled(false).interval(Duration.ZERO);
    }

    /**
     * Compares only the interval; two configs that differ only in the enabled flag count as the
     * same schedule.
     */
    public boolean hasEqualSchedule(ScheduledImportConfig other) {
        return interval().equals(other.interval());
    }

    @AutoValue.Builder
    public static abstract class Builder {

        @JsonProperty(ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(INTERVAL)
        public abstract Builder interval(Duration scheduleInterval);

        public abstract ScheduledImportConfig build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_ScheduledImportConfig.Builder();
        }

    }

    /**
     * toHours truncates, so an interval of 90 minutes is validated as 1 hour and one of 30 minutes
     * as 0 hours.
     */
    @JsonIgnore
    public ValidationResult validate() {
        // Reuse existing impl
        return new ScheduledConfigView(enabled(), interval().toHours()).validate();
    }

}
