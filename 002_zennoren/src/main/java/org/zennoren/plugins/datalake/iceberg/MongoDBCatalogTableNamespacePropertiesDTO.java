/*
 * Immutable AutoValue value that Jackson maps to and from a MongoDB document holding one
 * namespace's properties, keyed by catalog and namespace name. Jackson builds it through
 * Builder.create and the annotated setters; the FIELD_ constants are the same keys used in the
 * annotations, so queries can use them.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * One namespace of a MongoDB Iceberg catalog with its properties.
 */
@AutoValue
@JsonDeserialize(builder = MongoDBCatalogTableNamespacePropertiesDTO.Builder.class)
public abstract class MongoDBCatalogTableNamespacePropertiesDTO implements MongoEntity {
    public static final String FIELD_CATALOG = "catalog";
    public static final String FIELD_NAMESPACE = "namespace";
    public static final String FIELD_PROPERTIES = "properties";

    /**
     * Only id may be null; build() throws if catalog, namespace or properties was never set.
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

    @JsonProperty(FIELD_PROPERTIES)
    public abstract Map<String, String> properties();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_MongoDBCatalogTableNamespacePropertiesDTO.Builder();
        }

        /**
         * Repeats the getter's id mapping so deserialization fills id from the stored ObjectId.
         */
        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_CATALOG)
        public abstract Builder catalog(String catalog);

        @JsonProperty(FIELD_NAMESPACE)
        public abstract Builder namespace(String namespace);

        @JsonProperty(FIELD_PROPERTIES)
        public abstract Builder properties(Map<String, String> properties);

        public abstract MongoDBCatalogTableNamespacePropertiesDTO build();
    }
}
