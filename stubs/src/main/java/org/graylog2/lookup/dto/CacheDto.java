// Stand-in for the host server's stored lookup cache: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.lookup.LookupCacheConfiguration;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/** A lookup cache as stored in the lut_caches collection. */
public record CacheDto(@Id @ObjectId @JsonProperty("id") String id,
                       @JsonProperty("title") String title,
                       @JsonProperty("description") String description,
                       @JsonProperty("name") String name,
                       @JsonProperty("config") LookupCacheConfiguration config,
                       @JsonProperty("scope") String scope) implements org.graylog2.database.MongoEntity {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private String name;
        private LookupCacheConfiguration config;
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

        public Builder config(LookupCacheConfiguration config) {
            this.config = config;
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
        public CacheDto build() {
            return new CacheDto(id, title, description, name, config, scope);
        }
    }
}
