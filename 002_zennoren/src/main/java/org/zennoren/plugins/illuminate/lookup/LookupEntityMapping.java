/*
 * Declares the five required string ids of a lookup mapping and the builder that creates it, both
 * in Java code and when Jackson reads a document. The FIELD_ constants are the document field
 * names used by the JSON annotations here and by the query filters in
 * DBLookupEntityMappingService, so renaming one changes both the stored layout and the queries.
 * Jackson deserializes through Builder.create and the annotated setters, then calls build, which
 * rejects documents that lack any required field.
 */
package org.zennoren.plugins.illuminate.lookup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;

/**
 * Deserialization goes through Builder rather than a constructor, so an incoming document missing
 * a required field fails in build with IllegalStateException.
 */
@AutoValue
@JsonDeserialize(builder = LookupEntityMapping.Builder.class)
public abstract class LookupEntityMapping implements MongoEntity {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_DATA_ADAPTER_ID = "adapter_id";
    public static final String FIELD_LOOKUP_TABLE_ILLUMINATE_ID = "lut_illuminate_id";
    public static final String FIELD_LOOKUP_TABLE_OBJECT_ID = "lut_object_id";
    public static final String FIELD_DATA_ADAPTER_OBJECT_ID = "adapter_object_id";
    public static final String FIELD_CACHE_OBJECT_ID = "cache_object_id";

    @JsonProperty(FIELD_LOOKUP_TABLE_ILLUMINATE_ID)
    public abstract String lookupTableIlluminateId();

    @JsonProperty(FIELD_LOOKUP_TABLE_OBJECT_ID)
    public abstract String lookupTableObjectId();

    @JsonProperty(FIELD_DATA_ADAPTER_ID)
    public abstract String dataAdapterId();

    @JsonProperty(FIELD_DATA_ADAPTER_OBJECT_ID)
    public abstract String dataAdapterObjectId();

    @JsonProperty(FIELD_CACHE_OBJECT_ID)
    public abstract String cacheObjectId();

    /**
     * Returns an empty builder; build fails until all five required values have been set.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LookupEntityMapping.Builder();
        }

        /**
         * Reads the stored "_id" field; this is the only setter whose value may be left unset
         * before build.
         */
        @Id
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_LOOKUP_TABLE_ILLUMINATE_ID)
        public abstract Builder lookupTableIlluminateId(String illuminateId);

        @JsonProperty(FIELD_LOOKUP_TABLE_OBJECT_ID)
        public abstract Builder lookupTableObjectId(String objectId);

        @JsonProperty(FIELD_DATA_ADAPTER_ID)
        public abstract Builder dataAdapterId(String dataAdapterId);

        @JsonProperty(FIELD_DATA_ADAPTER_OBJECT_ID)
        public abstract Builder dataAdapterObjectId(String dataAdapterObjectId);

        @JsonProperty(FIELD_CACHE_OBJECT_ID)
        public abstract Builder cacheObjectId(String cacheObjectId);

        public abstract LookupEntityMapping build();
    }
}
