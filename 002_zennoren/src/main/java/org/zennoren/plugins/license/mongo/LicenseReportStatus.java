package org.zennoren.plugins.license.mongo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

/**
 * The outcome of the license reports so far, kept in cluster config: how many reports failed in a
 * row and whether the last one found irregular traffic.
 */
@AutoValue
@JsonDeserialize(builder = LicenseReportStatus.Builder.class)
public abstract class LicenseReportStatus {
    private static final String FIELD_CONSECUTIVE_FAILURES = "consecutive_failures";
    private static final String FIELD_TRAFFIC_IRREGULAR = "traffic_irregular";

    @JsonProperty(FIELD_CONSECUTIVE_FAILURES)
    public abstract int consecutiveFailures();

    @JsonProperty(FIELD_TRAFFIC_IRREGULAR)
    public abstract boolean trafficIrregular();

    /**
     * No failure yet and regular traffic.
     */
    public static LicenseReportStatus initial() {
        return builder().build();
    }

    /**
     * A copy with one more consecutive failure and the given traffic flag.
     */
    public LicenseReportStatus increaseFailures(boolean trafficIrregular) {
        return toBuilder()
                .consecutiveFailures(consecutiveFailures() + 1)
                .trafficIrregular(trafficIrregular)
                .build();
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseReportStatus.Builder()
                    .consecutiveFailures(0)
                    .trafficIrregular(false);
        }

        @JsonProperty(FIELD_CONSECUTIVE_FAILURES)
        public abstract Builder consecutiveFailures(int consecutiveFailures);

        @JsonProperty(FIELD_TRAFFIC_IRREGULAR)
        public abstract Builder trafficIrregular(boolean trafficIrregular);

        public abstract LicenseReportStatus build();
    }
}
