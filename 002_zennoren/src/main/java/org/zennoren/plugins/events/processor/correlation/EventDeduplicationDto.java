/*
 * A document of the deduplication collection, built through the nested builder both in code and by
 * Jackson. The mongojack @Id and @ObjectId annotations map id to the document's _id, which is
 * stored as an ObjectId and exposed as a String. The FIELD_ constants are package-visible, so
 * EventDeduplicationService builds its filters and its unique index on event_definition_id and
 * event_key with the same names.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The last correlation event emitted for an event key of a correlation event definition, with its
 * event time in epoch milliseconds.
 */
@AutoValue
@JsonDeserialize(builder = EventDeduplicationDto.Builder.class)
public abstract class EventDeduplicationDto {
    static final String FIELD_ID = "id";
    static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";
    static final String FIELD_EVENT_KEY = "event_key";
    static final String FIELD_EVENT_TIMESTAMP = "event_timestamp";

    /**
     * Nullable because a record that has not been stored has no id yet. The service's upsert sets
     * it to null before replacing, so a matched document keeps its existing _id.
     */
    @JsonProperty(FIELD_ID)
    @Nullable
    @Id
    @ObjectId
    public abstract String id();

    @JsonProperty(FIELD_EVENT_DEFINITION_ID)
    public abstract String eventDefinitionId();

    @JsonProperty(FIELD_EVENT_KEY)
    public abstract String eventKey();

    /**
     * Epoch milliseconds. The service's cleanup deletes the records of a definition whose value
     * here is strictly less than the given time.
     */
    @JsonProperty(FIELD_EVENT_TIMESTAMP)
    public abstract long eventTimestamp();

    /**
     * Used by the service's upsert to copy a record with its id cleared.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Starts empty. eventDefinitionId, eventKey and eventTimestamp must be set, while id may
         * stay unset.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_EventDeduplicationDto.Builder();
        }

        @JsonProperty(FIELD_ID)
        @Id
        @ObjectId
        public abstract Builder id(String id);

        @JsonProperty(FIELD_EVENT_DEFINITION_ID)
        public abstract Builder eventDefinitionId(String eventDefinitionId);

        @JsonProperty(FIELD_EVENT_KEY)
        public abstract Builder eventKey(String eventKey);

        @JsonProperty(FIELD_EVENT_TIMESTAMP)
        public abstract Builder eventTimestamp(long eventTimestamp);

        public abstract EventDeduplicationDto build();
    }
}
