/*
 * Checkpoint of the Gmail input, kept as input state. It holds a type tag and the time, which is
 * stored under the JSON key gmail_checkpoint.
 */
package org.zennoren.enterprise.integrations.gmail;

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
 * The time up to which the Gmail logs in BigQuery have been read; null before the first read.
 */
@JsonAutoDetect
@JsonTypeName(GmailCheckpoint.NAME)
@JsonDeserialize(builder = GmailCheckpoint.Builder.class)
@AutoValue
public abstract class GmailCheckpoint implements InputStateData {

    public static final String NAME = "Gmail_log_checkpoint";

    @Nullable
    @JsonProperty("gmail_checkpoint")
    public abstract DateTime gmailTime();

    public static Builder builder() {
        // Every builder starts with type NAME, so build() succeeds with only gmailTime set, or
        // with nothing set.
        return new AutoValue_GmailCheckpoint.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        /**
         * Jackson starts deserializing from here, so a restored checkpoint gets type NAME even
         * when its JSON holds only gmail_checkpoint.
         */
        @JsonCreator
        public static Builder create() {
            return GmailCheckpoint.builder();
        }

        @JsonProperty("gmail_checkpoint")
        public abstract Builder gmailTime(@Nullable DateTime gmailTime);

        public abstract GmailCheckpoint build();
    }
}
