/*
 * Immutable entry of a repository's file list, read and written by Jackson through its Builder
 * under the snake_case keys shown. Building an entry without id, name, title, type or path fails,
 * while ruleDescription, product and tags may stay null. Tags are held as a single string, not a
 * list.
 */
package org.zennoren.plugins.securityapp.sigma.git;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import javax.annotation.Nullable;

/**
 * One file or directory of a cloned repository: a rule file is stored in GridFS under its id, with the title, description, product and tags of its rule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = SigmaRepoFile.Builder.class)
@AutoValue
public abstract class SigmaRepoFile {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("path")
    public abstract String path();

    @Nullable
    @JsonProperty("rule_description")
    public abstract String ruleDescription();

    /**
     * Null for a rule file whose metadata has not been filled in; the metadata migration selects
     * entries of type "file" whose product is null.
     */
    @Nullable
    @JsonProperty("product")
    public abstract String product();

    /**
     * The rule's tags joined by single spaces, for example "a b" for tags a and b, or null when
     * the rule has none.
     */
    @Nullable
    @JsonProperty("tags")
    public abstract String tags();

    public static Builder builder() {
        return Builder.create();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("title")
        public abstract Builder title(String title);

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("path")
        public abstract Builder path(String path);

        @JsonProperty("rule_description")
        public abstract Builder ruleDescription(String ruleDescription);

        @JsonProperty("product")
        public abstract Builder product(String product);

        @JsonProperty("tags")
        public abstract Builder tags(String tags);

        public abstract SigmaRepoFile build();

        /**
         * Unlike GitRepository's builder, this one presets nothing, so every required field must
         * be set by the caller or be present in the JSON.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SigmaRepoFile.Builder();
        }
    }
}
