/*
 * Wraps a nested Value of interval and unit under a single period property, matching JSON shaped
 * as {"period":{"interval":<int>,"unit":<string>}}. Jackson reads each level through its own
 * Builder, obtained from the @JsonCreator factory and ignoring unknown keys, while of() builds
 * both levels in code.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonDeserialize(builder = DetectorPeriod.Builder.class)
public abstract class DetectorPeriod {
    @AutoValue
    @JsonDeserialize(builder = Value.Builder.class)
    public static abstract class Value {
        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {
            @JsonProperty("interval")
            public abstract Builder interval(int interval);

            @JsonProperty("unit")
            public abstract Builder unit(String unit);

            public abstract Value build();

            @JsonCreator
            public static Builder builder() {
                return new AutoValue_DetectorPeriod_Value.Builder();
            }

        }

        /**
         * Period interval value
         *
         * @return the period interval value
         */
        @JsonProperty("interval")
        public abstract int interval();

        /**
         * Period unit name
         *
         * @return the period unit value
         */
        @JsonProperty("unit")
        public abstract String unit();

        /**
         * Shortcut to the Builder factory so callers need not name the nested Builder type.
         */
        public static Builder builder() {
            return Builder.builder();
        }

    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        /**
         * Period description
         */
        @JsonProperty("period")
        public abstract Builder period(Value period);

        public abstract DetectorPeriod build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_DetectorPeriod.Builder();
        }

    }

    /**
     * Period description
     *
     * @return the period description
     */
    @JsonProperty("period")
    public abstract Value period();


    /**
     * Same shortcut for the outer type; of() starts from it.
     */
    public static Builder builder() {
        return Builder.builder();
    }

    /**
     * For of(5, u) the result's period() has interval 5 and unit u; no range or unit check is made
     * here.
     */
    public static DetectorPeriod of(int interval, String unit) {
        return builder()
                .period(Value.builder().interval(interval).unit(unit).build())
                .build();
    }
}
