/*
 * Checkpoint state for an input: a DateTime per event type, serialized by Jackson under the type
 * name NAME. Deserialization goes through Builder.create, which starts from builder(). Because of
 * this, the type is always NAME, and a JSON document without the map still ends up with an empty
 * one.
 */
package org.zennoren.enterprise.integrations.salesforce;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

/**
 * For each Salesforce event type read so far, the CreatedDate from which its log files are read
 * next.
 */
@JsonAutoDetect
@JsonTypeName(SalesforceCheckpoints.NAME)
@JsonDeserialize(builder = SalesforceCheckpoints.Builder.class)
@AutoValue
public abstract class SalesforceCheckpoints implements InputStateData {
    public static final String NAME = "salesforce_alerts_checkpoint";

    @JsonProperty("event_type_checkpoints")
    public abstract Map<String, DateTime> eventTypeTimes();

    public static Builder builder() {
        // Seeds the type with NAME and an empty, immutable Map.of(), so build succeeds before any
        // event type has been read. Adding entries means passing in a new map.
        return new AutoValue_SalesforceCheckpoints.Builder().type(NAME).eventTypeTimes(Map.of());
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {
        @JsonCreator
        public static Builder create() {
            return SalesforceCheckpoints.builder();
        }

        @JsonProperty("event_type_checkpoints")
        public abstract Builder eventTypeTimes(Map<String, DateTime> eventTypeTimes);

        public abstract SalesforceCheckpoints build();
    }
}
