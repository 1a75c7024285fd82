/*
 * Holds the settings of the impossible travel subtype: the field naming the user, an optional
 * query, a distance threshold with its unit, a time threshold and a lookback, both in
 * milliseconds. Jackson builds it through create(), which only sets the type, so every
 * non-nullable property must appear in the JSON. validate checks value ranges of this config alone
 * and does not read the parent config.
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
 * Anomaly subtype config for impossible travel: two logins of one user further apart than the
 * distance threshold within less than the time threshold.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = ImpossibleTravelConfig.Builder.class)
@JsonTypeName(ImpossibleTravelConfig.NAME)
public abstract class ImpossibleTravelConfig implements NativeAnomalyEventSubtypeConfig {
    public static final String NAME = "impossible_travel";

    /**
     * JSON keys; validate reports its errors under them.
     */
    public static final String FIELD_USER_FIELD = "user_field";
    public static final String QUERY = "query";
    public static final String FIELD_DISTANCE_THRESHOLD = "distance_threshold";
    public static final String FIELD_DISTANCE_UNIT = "distance_unit";
    public static final String FIELD_TIME_THRESHOLD_MS = "time_threshold_ms";
    public static final String FIELD_LOOKBACK_MS = "lookback_ms";

    @JsonProperty(FIELD_USER_FIELD)
    public abstract String userField();

    @Nullable
    @JsonProperty(QUERY)
    public abstract String query();

    /**
     * Given in distanceUnit; distanceThresholdKm gives it in kilometres.
     */
    @JsonProperty(FIELD_DISTANCE_THRESHOLD)
    public abstract double distanceThreshold();

    @JsonProperty(FIELD_DISTANCE_UNIT)
    public abstract DistanceUnit distanceUnit();

    @JsonProperty(FIELD_TIME_THRESHOLD_MS)
    public abstract long timeThresholdMs();

    /**
     * Unlike the two thresholds, 0 is accepted here.
     */
    @JsonProperty(FIELD_LOOKBACK_MS)
    public abstract long lookbackMs();

    /**
     * The distance threshold in kilometres, whatever unit it is given in.
     */
    public double distanceThresholdKm() {
        // For example, 100 with MILES gives 100 × 1.609344 = 160.9344 km; with KILOMETERS the
        // number is unchanged.
        return distanceUnit().toKm(distanceThreshold());
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Only the type is preset; all other non-nullable properties have no default.
            return new AutoValue_ImpossibleTravelConfig.Builder().type(NAME);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_USER_FIELD)
        public abstract Builder userField(String userField);

        @JsonProperty(QUERY)
        public abstract Builder query(@Nullable String query);

        @JsonProperty(FIELD_DISTANCE_THRESHOLD)
        public abstract Builder distanceThreshold(double distanceThreshold);

        @JsonProperty(FIELD_DISTANCE_UNIT)
        public abstract Builder distanceUnit(DistanceUnit distanceUnit);

        @JsonProperty(FIELD_TIME_THRESHOLD_MS)
        public abstract Builder timeThresholdMs(long timeThresholdMs);

        @JsonProperty(FIELD_LOOKBACK_MS)
        public abstract Builder lookbackMs(long lookbackMs);

        public abstract ImpossibleTravelConfig build();
    }

    @Override
    public ValidationResult validate(UserContext userContext, NativeAnomalyEventProcessorConfig parentConfig) {
        final ValidationResult validationResult = new ValidationResult();
        // isBlank also rejects a value of only spaces; every check below runs, so one result can
        // carry several errors.
        if (userField() == null || userField().isBlank()) {
            validationResult.addError(FIELD_USER_FIELD, "User field must not be empty.");
        }
        // Both thresholds must be strictly positive, so 0 is rejected for each.
        if (distanceThreshold() <= 0) {
            validationResult.addError(FIELD_DISTANCE_THRESHOLD, "Distance threshold must be greater than 0.");
        }
        if (timeThresholdMs() <= 0) {
            validationResult.addError(FIELD_TIME_THRESHOLD_MS, "Time threshold must be greater than 0.");
        }
        if (lookbackMs() < 0) {
            validationResult.addError(FIELD_LOOKBACK_MS, "Lookback must be zero or greater.");
        }
        return validationResult;
    }
}
