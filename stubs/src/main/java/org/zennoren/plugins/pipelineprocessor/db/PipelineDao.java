// Stand-in for the host server's stored pipeline: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.db;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A pipeline: its stages are written in its source. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PipelineDao(@JsonProperty("id") String id,
                          @JsonProperty("title") String title,
                          @JsonProperty("description") String description,
                          @JsonProperty("source") String source) implements org.graylog2.database.MongoEntity {
    @JsonCreator
    public PipelineDao {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description).source(source);
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private String source;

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

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public PipelineDao build() {
            return new PipelineDao(id, title, description, source);
        }
    }
}
