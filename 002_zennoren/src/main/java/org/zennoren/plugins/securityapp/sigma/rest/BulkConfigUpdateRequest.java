/*
 * Carries the rule ids and the notification names for a bulk configuration update. Jackson reads
 * it through the Builder: it calls create, applies each "ids" and "notifications" field that is
 * present, then calls build, ignoring unknown fields.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

/**
 * Notifications to give to each of the listed rules.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = BulkConfigUpdateRequest.Builder.class)
@AutoValue
public abstract class BulkConfigUpdateRequest {
    @JsonProperty("ids")
    public abstract List<String> ids();

    @JsonProperty("notifications")
    public abstract Set<String> notifications();

    public static Builder builder() {
        return Builder.create();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("ids")
        public abstract Builder ids(List<String> ids);

        @JsonProperty("notifications")
        public abstract Builder notifications(Set<String> notifications);

        public abstract BulkConfigUpdateRequest build();

        @JsonCreator
        public static Builder create() {
            // Presets notifications to an empty set, so a body with only "ids" builds with no
            // notifications. ids has no default, so a body without it fails at build.
            return new AutoValue_BulkConfigUpdateRequest.Builder()
                    .notifications(Set.of());
        }
    }
}
