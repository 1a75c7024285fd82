/*
 * Immutable AutoValue value that Jackson reads and writes as a MongoDB document. Deserialization
 * starts at Builder.create and then calls the builder setters, whose JSON names match the
 * getters', so a document round-trips under the same keys. id is the only nullable property;
 * build() throws if any of the other five was never set.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * One table of a MongoDB Iceberg catalog: where its current metadata file is and where the one
 * before it was. A commit swaps the metadata location only while the stored one is still the
 * location the commit started from.
 */
@AutoValue
@JsonDeserialize(builder = MongoDBCatalogTableDTO.Builder.class)
public abstract class MongoDBCatalogTableDTO implements MongoEntity {
    /**
     * Document keys, shared by the getter and setter annotations, so queries built from these
     * constants match what is stored.
     */
    public static final String FIELD_CATALOG = "catalog";
    public static final String FIELD_NAMESPACE = "namespace";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_METADATA_LOCATION = "metadata_location";
    public static final String FIELD_PREVIOUS_METADATA_LOCATION = "previous_metadata_location";

    /**
     * Stored as a MongoDB ObjectId but held here as its string form.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    @Override
    public abstract String id();

    @JsonProperty(FIELD_CATALOG)
    public abstract String catalog();

    @JsonProperty(FIELD_NAMESPACE)
    public abstract String namespace();

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @JsonProperty(FIELD_METADATA_LOCATION)
    public abstract String metadataLocation();

    @JsonProperty(FIELD_PREVIOUS_METADATA_LOCATION)
    public abstract String previousMetadataLocation();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_MongoDBCatalogTableDTO.Builder();
        }

        /**
         * The builder repeats the id annotations so a stored ObjectId is read back into the string
         * id.
         */
        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_CATALOG)
        public abstract Builder catalog(String catalog);

        @JsonProperty(FIELD_NAMESPACE)
        public abstract Builder namespace(String namespace);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_METADATA_LOCATION)
        public abstract Builder metadataLocation(String metadataLocation);

        @JsonProperty(FIELD_PREVIOUS_METADATA_LOCATION)
        public abstract Builder previousMetadataLocation(String previousMetadataLocation);

        public abstract MongoDBCatalogTableDTO build();
    }
}
