// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/** A job definition: a job type (by its config's type) with its configuration. */
public record JobDefinitionDto(@Id @ObjectId @JsonProperty("id") String id,
                               @JsonProperty("title") String title,
                               @JsonProperty("description") String description,
                               @JsonProperty("config") JobDefinitionConfig config) implements MongoEntity {
    public static final String FIELD_CONFIG = "config";

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description).config(config);
    }

    public static class Builder {
        private String id;
        private String title;
        private String description = "";
        private JobDefinitionConfig config;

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

        public Builder config(JobDefinitionConfig config) {
            this.config = config;
            return this;
        }

        public JobDefinitionDto build() {
            return new JobDefinitionDto(id, title, description, config);
        }
    }
}
