/*
 * Immutable value holding the drawdown threshold and expiry state, written to and read back from
 * JSON under the snake_case names below. Changes go through toBuilder, which carries over all five
 * properties, so only the changed ones need setting.
 */
package org.zennoren.plugins.license.drawdown.threshold;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

/**
 * The single threshold/expiry record that TrafficThresholdService keeps in cluster config.
 * mostRecentThreshold is the lowest remaining-traffic percentage passed so far; 100 means none
 * was passed yet and 0 means the traffic was exceeded.
 */
@AutoValue
@JsonDeserialize(builder = TrafficThresholdState.Builder.class)
public abstract class TrafficThresholdState {
    /**
     * Shared by the getters and the builder setters, so the name written for a property is the one
     * read back.
     */
    private static final String FIELD_EXCEEDED = "exceeded";
    private static final String FIELD_EXPIRED = "expired";
    private static final String FIELD_MOST_RECENT_THRESHOLD = "most_recent_threshold";
    private static final String FIELD_ACKNOWLEDGED = "acknowledged";
    private static final String FIELD_EMAIL_SENT = "email_sent";

    @JsonProperty(FIELD_EXCEEDED)
    public abstract boolean exceeded();

    @JsonProperty(FIELD_EXPIRED)
    public abstract boolean expired();

    @JsonProperty(FIELD_MOST_RECENT_THRESHOLD)
    public abstract int mostRecentThreshold();

    @JsonProperty(FIELD_ACKNOWLEDGED)
    public abstract boolean acknowledged();

    @JsonProperty(FIELD_EMAIL_SENT)
    public abstract boolean emailSent();

    /**
     * Every property starts at its default (false, threshold 100), so callers set only what
     * they change.
     */
    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Returns a builder preset with this instance's values; build() yields a new object and leaves
     * this one unchanged.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson starts from this factory, so a stored record that lacks a property gets that
         * property's default instead of failing to build.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_TrafficThresholdState.Builder()
                    .exceeded(false)
                    .expired(false)
                    .mostRecentThreshold(100)
                    .acknowledged(false)
                    .emailSent(false);
        }

        @JsonProperty(FIELD_EXCEEDED)
        public abstract Builder exceeded(boolean exceeded);

        @JsonProperty(FIELD_EXPIRED)
        public abstract Builder expired(boolean expired);

        @JsonProperty(FIELD_MOST_RECENT_THRESHOLD)
        public abstract Builder mostRecentThreshold(int mostRecentThreshold);

        @JsonProperty(FIELD_ACKNOWLEDGED)
        public abstract Builder acknowledged(boolean acknowledged);

        @JsonProperty(FIELD_EMAIL_SENT)
        public abstract Builder emailSent(boolean emailSent);

        /**
         * AutoValue throws here if a property was never set, which the defaults in create rule out
         * for builders obtained from it.
         */
        public abstract TrafficThresholdState build();
    }
}
