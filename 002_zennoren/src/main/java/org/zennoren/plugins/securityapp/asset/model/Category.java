/*
 * An immutable category record, one per document in the asset_categories collection, that Jackson
 * reads through its generated builder and writes through the annotated accessors. The id may be
 * null, so a category can be built from its text alone and get an id when it is saved.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonDeserialize(builder = Category.Builder.class)
public abstract class Category implements MongoEntity {
    public static final String COLLECTION_NAME = "asset_categories";
    public static final String FIELD_ID = "id";
    public static final String FIELD_CATEGORY = "category";

    @Override
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_CATEGORY)
    public abstract String category();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson starts deserialization here, fills the fields through the annotated setters,
         * then calls build().
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_Category.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_CATEGORY)
        public abstract Builder category(String category);

        public abstract Category build();
    }
}
