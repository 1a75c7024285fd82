// Stand-in for the host server's stored data adapter: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/** A data adapter as stored in the lut_data_adapters collection. */
public record DataAdapterDto(@Id @ObjectId @JsonProperty("id") String id,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("name") String name,
                             @JsonProperty("config") LookupDataAdapterConfiguration config,
                             @JsonProperty("scope") String scope) implements org.graylog2.database.MongoEntity {
    public DataAdapterDto(String id, String title, String description, String name, LookupDataAdapterConfiguration config) {
        this(id, title, description, name, config, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private String name;
        private LookupDataAdapterConfiguration config;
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

        public Builder config(LookupDataAdapterConfiguration config) {
            this.config = config;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        /**
         * Builds even when fields were never set, leaving them null, with no check in this stub;
         * the host's builder fails instead when a required field such as the name or config is
         * missing.
         */
        public DataAdapterDto build() {
            return new DataAdapterDto(id, title, description, name, config, scope);
        }
    }
}
