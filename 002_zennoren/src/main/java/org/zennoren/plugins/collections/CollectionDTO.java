/*
 * Immutable record of one collection, mapped by Jackson and MongoJack, with the id as an ObjectId
 * exposed as a string and unknown stored fields ignored. The compact constructor makes description
 * and entities non-null for every instance, whether it comes from JSON, the database or Builder.
 * toBuilder and Builder let the service derive changed copies, such as stamping creator and times
 * on insert or a new title on update.
 */
package org.zennoren.plugins.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.grn.GRN;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A named set of entities (as GRNs), stored in the "collections" collection with the entities as
 * GRN strings. Who created and last changed it, and when, is set by the service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CollectionDTO(@Id @ObjectId @JsonProperty(FIELD_ID) @Nullable String id,
                            @JsonProperty(FIELD_TITLE) @NotBlank String title,
                            @JsonProperty(FIELD_DESCRIPTION) Optional<String> description,
                            @JsonProperty(FIELD_ENTITIES) Set<GRN> entities,
                            @JsonProperty(FIELD_CREATED_BY) @Nullable String createdBy,
                            @JsonProperty(FIELD_CREATED_AT) @Nullable ZonedDateTime createdAt,
                            @JsonProperty(FIELD_UPDATED_BY) @Nullable String updatedBy,
                            @JsonProperty(FIELD_UPDATED_AT) @Nullable ZonedDateTime updatedAt) implements MongoEntity {
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    /**
     * Taken from CollectionEntityRegistrationHandler rather than written again, so the field that
     * handler pulls deleted GRNs from is always the one this record maps.
     */
    public static final String FIELD_ENTITIES = CollectionEntityRegistrationHandler.FIELD_ENTITIES;
    public static final String FIELD_CREATED_BY = "created_by";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_UPDATED_BY = "updated_by";
    public static final String FIELD_UPDATED_AT = "updated_at";

    public CollectionDTO {
        // A null description becomes Optional.empty(), so callers can use description() without a
        // null check.
        description = description == null ? Optional.empty() : description;
        // A null value, such as a document without the field, becomes an empty set. Set.copyOf
        // detaches the record from the caller's set, makes it unmodifiable and throws
        // NullPointerException on a null element.
        entities = entities == null ? Set.of() : Set.copyOf(entities);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The description is unwrapped to a nullable string here and wrapped again by build(), so an
     * empty Optional comes back empty. All other fields are copied as they are, including a null
     * id.
     */
    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description.orElse(null)).entities(entities)
                .createdBy(createdBy).createdAt(createdAt).updatedBy(updatedBy).updatedAt(updatedAt);
    }

    public static final class Builder {
        private String id;
        private String title;
        private String description;
        /**
         * Defaults to empty, so a builder never given entities still yields an empty set. Passing
         * null also ends as empty, through the record constructor.
         */
        private Set<GRN> entities = Set.of();
        private String createdBy;
        private ZonedDateTime createdAt;
        private String updatedBy;
        private ZonedDateTime updatedAt;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(@Nullable String description) {
            this.description = description;
            return this;
        }

        public Builder entities(Set<GRN> entities) {
            this.entities = entities;
            return this;
        }

        public Builder createdBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public Builder createdAt(ZonedDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedBy(String updatedBy) {
            this.updatedBy = updatedBy;
            return this;
        }

        public Builder updatedAt(ZonedDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public CollectionDTO build() {
            // The title is not checked here. CollectionsService refuses blank titles before it
            // saves through this builder.
            return new CollectionDTO(id, title, Optional.ofNullable(description), entities, createdBy, createdAt, updatedBy, updatedAt);
        }
    }
}
