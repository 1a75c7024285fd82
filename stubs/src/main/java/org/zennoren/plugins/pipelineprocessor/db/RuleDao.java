// Stand-in for the host server's stored pipeline rule: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.db;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A pipeline rule, written in its source; the scope names who owns it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RuleDao(@JsonProperty("id") String id,
                      @JsonProperty("title") String title,
                      @JsonProperty("description") String description,
                      @JsonProperty("source") String source,
                      @JsonProperty("scope") String scope) implements org.graylog2.database.MongoEntity {
    @JsonCreator
    public RuleDao {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description).source(source).scope(scope);
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private String source;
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

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public RuleDao build() {
            return new RuleDao(id, title, description, source, scope);
        }
    }
}
