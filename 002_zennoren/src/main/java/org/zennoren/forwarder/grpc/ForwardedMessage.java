/*
 * Defines the JSON shape of a forwarded message, with six properties whose keys are the FIELD_
 * constants. Accessors and builder setters carry the same keys, so a value Jackson writes from the
 * accessors is read back through the builder named in @JsonDeserialize. Unknown JSON properties
 * are skipped rather than failing the read.
 */
package org.zennoren.forwarder.grpc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

@JsonDeserialize(builder = ForwardedMessage.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@AutoValue
public abstract class ForwardedMessage {
    /**
     * Both the accessors and the setters use these as JSON keys, so renaming one changes the wire
     * format in both directions.
     */
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_SOURCE = "source";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_RECEIVE_TIMESTAMP = "receive_timestamp";
    public static final String FIELD_SEQUENCE_NR = "sequence_nr";
    public static final String FIELD_ADDITIONAL_FIELDS = "additional_fields";

    @JsonProperty(FIELD_MESSAGE)
    public abstract String message();

    @JsonProperty(FIELD_SOURCE)
    public abstract String source();

    @JsonProperty(FIELD_TIMESTAMP)
    public abstract DateTime timestamp();

    @JsonProperty(FIELD_RECEIVE_TIMESTAMP)
    public abstract Optional<DateTime> receiveTimestamp();

    @JsonProperty(FIELD_SEQUENCE_NR)
    public abstract int sequenceNr();

    @JsonProperty(FIELD_ADDITIONAL_FIELDS)
    public abstract Map<String, Object> additionalFields();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson calls this to start each read, and builder() uses it too. Presetting sequenceNr
         * to 0 lets JSON without sequence_nr still pass build(), where it would otherwise fail as
         * missing.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ForwardedMessage.Builder().sequenceNr(0);
        }

        @JsonProperty(FIELD_MESSAGE)
        public abstract Builder message(String message);

        @JsonProperty(FIELD_SOURCE)
        public abstract Builder source(String source);

        @JsonProperty(FIELD_TIMESTAMP)
        public abstract Builder timestamp(DateTime timestamp);

        @JsonProperty(FIELD_RECEIVE_TIMESTAMP)
        public abstract Builder receiveTimestamp(@Nullable DateTime receiveTimestamp);

        @JsonProperty(FIELD_SEQUENCE_NR)
        public abstract Builder sequenceNr(int sequenceNr);

        @JsonProperty(FIELD_ADDITIONAL_FIELDS)
        public abstract Builder additionalFields(Map<String, Object> additionalFields);

        public abstract ForwardedMessage build();
    }
}
