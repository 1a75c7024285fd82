/*
 * Immutable body for external action create and update calls. Jackson deserializes it through an
 * AutoValue builder, and the resource then maps it onto an ExternalAction.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.contentui.ExternalAction;

/**
 * No property is marked nullable, so AutoValue rejects a JSON null with NullPointerException in
 * the setter and a missing property with IllegalStateException in build.
 */
@JsonDeserialize(builder = ExternalActionRequest.Builder.class)
@AutoValue
public abstract class ExternalActionRequest {

    @JsonProperty("action_id")
    public abstract String actionId();

    @JsonProperty(value = "type")
    public abstract String type();

    @JsonProperty(value = "title")
    public abstract String title();

    @JsonProperty(value = "fieldNames")
    public abstract List<String> fieldNames();

    @JsonProperty(value = "options")
    public abstract ExternalAction.Options options();

    /**
     * Unknown JSON properties are ignored instead of failing deserialization.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        @JsonProperty("action_id")
        public abstract Builder actionId(String actionId);

        @JsonProperty(value = "type")
        public abstract Builder type(String type);

        @JsonProperty(value = "title")
        public abstract Builder title(String title);

        @JsonProperty(value = "fieldNames")
        public abstract Builder fieldNames(List<String> fieldNames);

        @JsonProperty(value = "options")
        public abstract Builder options(ExternalAction.Options options);

        public abstract ExternalActionRequest build();

        /**
         * Jackson calls this factory to get a fresh builder for each request body.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_ExternalActionRequest.Builder();
        }
    }
}
