package org.zennoren.plugins.rcf.processor.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Base type for any mutable state that should be persisted in between event processor executions
 * to be able to catch up on missed messages
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = RcfEventProcessorState.TYPE_FIELD,
        visible = true,  // Keeps the "type" field in the serialized object
        defaultImpl = RcfEventProcessorState.FallbackConfig.class
)
public interface RcfEventProcessorState extends MongoEntity {
    /**
     * The type field is both the Jackson discriminator and a real property, so implementations
     * must return it from type().
     */
    String TYPE_FIELD = "type";

    @JsonProperty(TYPE_FIELD)
    String type();

    String EVENT_DEFINITION_ID = "event_definition_id";
    @JsonProperty(EVENT_DEFINITION_ID)
    String eventDefinitionId();

    /**
     * Used when the type is missing or unknown; every accessor throws, so such a state can be read
     * but not used.
     */
    class FallbackConfig implements RcfEventProcessorState {
        @Override
        @ObjectId
        @Id
        public String id() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String type() {
            throw new UnsupportedOperationException();
        }
        @Override
        public String eventDefinitionId() {
            throw new UnsupportedOperationException();
        }
    }
}
