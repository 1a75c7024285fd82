/*
 * Immutable Mongo document for one entry of a data adapter, read and written through Jackson.
 * Deserialization goes through Builder.create, so a document with no values field still gets an
 * empty list instead of failing in build(). As a BuildableMongoEntity, both id() and the Builder's
 * id setter carry mongojack's @Id and @ObjectId, which map the string id to the document's _id
 * stored as an ObjectId.
 */
package org.zennoren.plugins.lookup.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.graylog2.database.BuildableMongoEntity;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * One key of a MongoDB data adapter with its values. ttl and ttl_unit give the entry's lifetime;
 * expire_after is the point in time computed from them when the entry is saved.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = MongoDBDataAdapterEntry.Builder.class)
public abstract class MongoDBDataAdapterEntry implements BuildableMongoEntity<MongoDBDataAdapterEntry, MongoDBDataAdapterEntry.Builder> {
    @Override
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    /**
     * Nullable, so build() accepts an entry that has no adapter id; key gets no such allowance.
     */
    @Nullable
    @JsonProperty("data_adapter_id")
    public abstract String dataAdapterId();

    @NotBlank
    @JsonProperty("key")
    public abstract String key();

    /**
     * Not nullable, so build() throws if values was never set; Builder.create presets an empty
     * list to cover that case.
     */
    @JsonProperty("values")
    public abstract List<String> values();

    /**
     * ttl and ttlUnit are both nullable and are set independently; nothing here requires the two
     * to be set together.
     */
    @Nullable
    @JsonProperty("ttl")
    public abstract Long ttl();

    @Nullable
    @JsonProperty("ttl_unit")
    public abstract TimeUnit ttlUnit();

    @Nullable
    @JsonProperty("expire_after")
    public abstract DateTime expireAfter();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder implements BuildableMongoEntity.Builder<MongoDBDataAdapterEntry, Builder> {
        @JsonCreator
        public static Builder create() {
            // Presets values to List.of(), an immutable empty list, so a caller that needs values
            // must pass its own list and cannot add to this one.
            return new AutoValue_MongoDBDataAdapterEntry.Builder().values(List.of());
        }

        @Override
        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("data_adapter_id")
        public abstract Builder dataAdapterId(String dataAdapterId);

        @JsonProperty("key")
        public abstract Builder key(String key);

        @JsonProperty("values")
        public abstract Builder values(List<String> values);

        @JsonProperty("ttl")
        public abstract Builder ttl(Long ttl);

        @JsonProperty("ttl_unit")
        public abstract Builder ttlUnit(TimeUnit ttlUnit);

        @JsonProperty("expire_after")
        public abstract Builder expireAfter(DateTime expireAfter);

        public abstract MongoDBDataAdapterEntry build();
    }
}
