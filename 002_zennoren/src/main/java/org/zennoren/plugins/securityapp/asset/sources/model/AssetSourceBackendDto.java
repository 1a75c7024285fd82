/*
 * Stores an asset source as a MongoDB entity and also serves as its JSON form, with the FIELD_
 * constants used as property names. validate checks a source before it is saved and passes the
 * config check to the config's own validate, so each source type adds its own errors to the same
 * result. Records cannot be changed, so toBuilder copies every component into a Builder; a caller
 * changes one of them, such as updatedAt, and calls build to get a new instance.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.graylog2.plugin.rest.ValidationResult;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored asset source: its title and the connection config of its type.
 */
public record AssetSourceBackendDto(@Id @ObjectId @JsonProperty(FIELD_ID) @Nullable String id,
                                    @JsonProperty(FIELD_TITLE) String title,
                                    @JsonProperty(FIELD_DESCRIPTION) @Nullable String description,
                                    @JsonProperty(FIELD_CONFIG) AssetSourceBackendConfig config,
                                    @JsonProperty(FIELD_CREATED_AT) @Nullable DateTime createdAt,
                                    @JsonProperty(FIELD_UPDATED_AT) @Nullable DateTime updatedAt) implements MongoEntity {
    /**
     * Each name serves both as the JSON/BSON property name and as the field key of the errors that
     * validate adds.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_CONFIG = "config";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_UPDATED_AT = "updated_at";

    /**
     * Jackson builds the record through this canonical constructor; it does not change or check
     * any component, so a missing field stays null.
     */
    @JsonCreator
    public AssetSourceBackendDto {
    }

    /**
     * A title is needed, and the config must be usable.
     */
    public ValidationResult validate() {
        // Every check runs and adds to one result rather than stopping at the first problem, so a
        // request with a blank title and no config gets both errors.
        final ValidationResult result = new ValidationResult();
        // isBlank also rejects whitespace-only titles, so "   " fails just as null and "" do.
        if (title == null || title.isBlank()) {
            result.addError(FIELD_TITLE, "A title must be provided.");
        }
        if (config == null) {
            result.addError(FIELD_CONFIG, "A source configuration must be provided.");
        } else {
            // The config adds errors under its own keys; for an LDAP source these are hostname,
            // port and search_base_dn.
            config.validate(result);
        }
        return result;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // Copies all six components, including id and createdAt, so a build after changing only
        // updatedAt yields an update of the same stored entity.
        return new Builder().id(id).title(title).description(description).config(config).createdAt(createdAt).updatedAt(updatedAt);
    }

    /**
     * Every field starts as null and build does not check any of them, so a built instance can
     * still fail validate.
     */
    public static final class Builder {
        private String id;
        private String title;
        private String description;
        private AssetSourceBackendConfig config;
        private DateTime createdAt;
        private DateTime updatedAt;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder config(AssetSourceBackendConfig config) {
            this.config = config;
            return this;
        }

        public Builder createdAt(DateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(DateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public AssetSourceBackendDto build() {
            return new AssetSourceBackendDto(id, title, description, config, createdAt, updatedAt);
        }
    }
}
