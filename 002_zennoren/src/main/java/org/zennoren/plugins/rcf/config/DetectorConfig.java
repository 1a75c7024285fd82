/*
 * Stores a detector's settings as an immutable value. MongoJack persists it, and Jackson reads it
 * back through its builder: Builder.create() is the JSON creator, so deserialization starts from
 * an empty generated builder and calls the setter annotated with each property name. The id maps
 * to the Mongo document id as an ObjectId. It stays null for a config that has not been stored
 * yet.
 */
package org.zennoren.plugins.rcf.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.Optional;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.rcf.model.RCFType;

/**
 * Stored configuration of a detector: the event definition it belongs to, the kind of forest and
 * its settings, the field that splits the data into one detector per entity, and the id of the
 * file that holds the trained state.
 */
@AutoValue
@JsonDeserialize(builder = DetectorConfig.Builder.class)
public abstract class DetectorConfig implements MongoEntity {
    /**
     * These constants are the property names shared by the accessors and the builder setters.
     * Renaming one changes the key in stored documents, and existing documents stop matching it.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";
    public static final String FIELD_RCF_TYPE = "rcf_type";
    public static final String FIELD_FOREST_CONFIG = "forest_config";
    public static final String FIELD_ENTITY_FIELD = "entity_field";
    public static final String FIELD_STATE_ID = "state_id";

    /**
     * Nullable, so build() does not require an id. A new config is built without one before it is
     * first saved.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    @Override
    public abstract String id();

    @JsonProperty(FIELD_EVENT_DEFINITION_ID)
    public abstract String eventDefinitionId();

    @JsonProperty(FIELD_RCF_TYPE)
    public abstract RCFType rcfType();

    @JsonProperty(FIELD_FOREST_CONFIG)
    public abstract ForestConfig forestConfig();

    @JsonProperty(FIELD_ENTITY_FIELD)
    public abstract Optional<String> entityField();

    @JsonProperty(FIELD_STATE_ID)
    public abstract Optional<String> stateId();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson calls this to get a fresh builder, then applies each JSON property through the
         * setter that carries the same property name, then calls build().
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_DetectorConfig.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_EVENT_DEFINITION_ID)
        public abstract Builder eventDefinitionId(String eventDefinitionId);

        @JsonProperty(FIELD_RCF_TYPE)
        public abstract Builder rcfType(RCFType rcfType);

        @JsonProperty(FIELD_FOREST_CONFIG)
        public abstract Builder forestConfig(ForestConfig forestConfig);

        /**
         * Both optional properties take null in their setters; null leaves the property empty.
         */
        @JsonProperty(FIELD_ENTITY_FIELD)
        public abstract Builder entityField(@Nullable String entityField);

        @JsonProperty(FIELD_STATE_ID)
        public abstract Builder stateId(@Nullable String stateId);

        /**
         * Throws IllegalStateException if eventDefinitionId, rcfType or forestConfig was never
         * set, because only id is marked nullable and the two Optional properties default to
         * empty.
         */
        public abstract DetectorConfig build();
    }
}
