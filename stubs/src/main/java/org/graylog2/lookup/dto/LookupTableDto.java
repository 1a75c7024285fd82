// Stand-in for the host server's stored lookup table: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/** A lookup table as stored in the lut_tables collection: a name that pipeline rules use, backed by one data adapter. */
public record LookupTableDto(@Id @ObjectId @JsonProperty("id") String id,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("name") String name,
                             @JsonProperty("cache_id") String cacheId,
                             @JsonProperty("data_adapter_id") String dataAdapterId,
                             @JsonProperty("default_single_value_type") String defaultSingleValueType,
                             @JsonProperty("default_single_value") String defaultSingleValue,
                             @JsonProperty("default_multi_value_type") String defaultMultiValueType,
                             @JsonProperty("default_multi_value") String defaultMultiValue,
                             @JsonProperty("scope") String scope) implements org.graylog2.database.MongoEntity {
    public LookupTableDto(String id, String title, String description, String name, String cacheId, String dataAdapterId) {
        this(id, title, description, name, cacheId, dataAdapterId, null, null, null, null, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private String name;
        private String cacheId;
        private String dataAdapterId;
        private String defaultSingleValueType;
        private String defaultSingleValue;
        private String defaultMultiValueType;
        private String defaultMultiValue;
        private String scope;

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

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder cacheId(String cacheId) {
            this.cacheId = cacheId;
            return this;
        }

        public Builder dataAdapterId(String dataAdapterId) {
            this.dataAdapterId = dataAdapterId;
            return this;
        }

        /**
         * The default value types are plain strings in this stub, so any text is taken; in the
         * host they are a fixed set of type constants, for both the single and the multi value.
         */
        public Builder defaultSingleValueType(String defaultSingleValueType) {
            this.defaultSingleValueType = defaultSingleValueType;
            return this;
        }

        public Builder defaultSingleValue(String defaultSingleValue) {
            this.defaultSingleValue = defaultSingleValue;
            return this;
        }

        public Builder defaultMultiValueType(String defaultMultiValueType) {
            this.defaultMultiValueType = defaultMultiValueType;
            return this;
        }

        public Builder defaultMultiValue(String defaultMultiValue) {
            this.defaultMultiValue = defaultMultiValue;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        /**
         * Builds even when fields were never set, leaving them null, with no check in this stub;
         * the host's builder fails instead when a required field such as the name is missing.
         */
        public LookupTableDto build() {
            return new LookupTableDto(id, title, description, name, cacheId, dataAdapterId,
                    defaultSingleValueType, defaultSingleValue, defaultMultiValueType, defaultMultiValue, scope);
        }
    }
}
