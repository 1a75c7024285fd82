/*
 * Immutable Mongo document for one override, read through Builder.create via @JsonDeserialize and
 * written through the annotated getters; id maps to the document's _id as an ObjectId. build()
 * throws when data_adapter_id, key or value is missing, while id and mapped_data_adapter_id may
 * stay null.
 */
package org.zennoren.plugins.lookup.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * One override value of an adapter's key, stored by MongoDBOverrideProvider.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = MongoDBOverrideEntry.Builder.class)
public abstract class MongoDBOverrideEntry {
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("data_adapter_id")
    public abstract String dataAdapterId();

    /**
     * Nullable, unlike data_adapter_id, so an override can be built and stored without a mapped
     * adapter id.
     */
    @Nullable
    @JsonProperty("mapped_data_adapter_id")
    public abstract String mappedDataAdapterId();

    @JsonProperty("key")
    public abstract String key();

    @JsonProperty("value")
    public abstract String value();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Nothing is preset here, unlike the data adapter entry's builder, so every required
            // field has to come from the JSON or from the caller before build().
            return new AutoValue_MongoDBOverrideEntry.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("data_adapter_id")
        public abstract Builder dataAdapterId(String dataAdapterId);

        @JsonProperty("mapped_data_adapter_id")
        public abstract Builder mappedDataAdapterId(String mappedDataAdapterId);

        @JsonProperty("key")
        public abstract Builder key(String key);

        @JsonProperty("value")
        public abstract Builder value(String value);

        public abstract MongoDBOverrideEntry build();
    }
}
