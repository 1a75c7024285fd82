/*
 * Carries the list of rule ids that a bulk action targets, read from JSON through the Builder with
 * unknown fields ignored.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * The ids of the rules a bulk action applies to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = BulkRuleRequest.Builder.class)
@AutoValue
public abstract class BulkRuleRequest {
    @JsonProperty("ids")
    public abstract List<String> ids();

    public static Builder builder() {
        return Builder.create();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("ids")
        public abstract Builder ids(List<String> ids);

        public abstract BulkRuleRequest build();

        @JsonCreator
        public static Builder create() {
            // Presets nothing, so a body without "ids" fails at build rather than yielding an
            // empty list.
            return new AutoValue_BulkRuleRequest.Builder();
        }
    }
}
