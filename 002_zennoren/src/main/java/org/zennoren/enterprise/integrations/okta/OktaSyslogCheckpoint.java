/*
 * Immutable state of an Okta input, stored as InputStateData: a type tag and the time the next
 * read starts from. Jackson builds it through Builder.create(), which presets the type, and stores
 * the time under okta_last_event_time.
 */
package org.zennoren.enterprise.integrations.okta;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

/**
 * The publish time from which Okta System Log events are read next; null before the first read.
 */
@JsonAutoDetect
@JsonTypeName(OktaSyslogCheckpoint.NAME)
@JsonDeserialize(builder = OktaSyslogCheckpoint.Builder.class)
@AutoValue
public abstract class OktaSyslogCheckpoint implements InputStateData {

    public static final String NAME = "okta_syslog_checkpoint";

    @Nullable
    @JsonProperty("okta_last_event_time")
    public abstract DateTime lastEventTime();

    public static Builder builder() {
        // The type is preset to NAME, so build() needs only the time, which may stay null.
        return new AutoValue_OktaSyslogCheckpoint.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        @JsonCreator
        public static Builder create() {
            // Sends Jackson through builder(), so deserialized checkpoints carry the type tag as
            // well.
            return OktaSyslogCheckpoint.builder();
        }

        @JsonProperty("okta_last_event_time")
        public abstract Builder lastEventTime(@Nullable DateTime lastEventTime);

        public abstract OktaSyslogCheckpoint build();
    }
}
