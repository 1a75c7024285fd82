/*
 * Request body listing evidence to set on an investigation: searches, dashboards and events as
 * strings, and logs as EvidenceLog entries. Jackson builds it through Builder by calling create(),
 * then the setter for each key present, then build(). Every list is nullable, so a key left out of
 * the JSON reads back as null rather than an empty list. Code reading it must check for null, and
 * it can tell an omitted key from an empty array.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

@JsonAutoDetect
@JsonDeserialize(builder = UpdateEvidenceRequest.Builder.class)
@AutoValue
public abstract class UpdateEvidenceRequest {
    @Nullable
    @JsonProperty("searches")
    public abstract List<String> searches();

    @Nullable
    @JsonProperty("dashboards")
    public abstract List<String> dashboards();

    @Nullable
    @JsonProperty("events")
    public abstract List<String> events();

    @Nullable
    @JsonProperty("logs")
    public abstract List<EvidenceLog> logs();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("searches")
        public abstract Builder searches(List<String> searches);

        @JsonProperty("dashboards")
        public abstract Builder dashboards(List<String> dashboards);

        @JsonProperty("events")
        public abstract Builder events(List<String> events);

        @JsonProperty("logs")
        public abstract Builder logs(List<EvidenceLog> logs);

        @JsonCreator
        public static Builder create() {
            return new AutoValue_UpdateEvidenceRequest.Builder();
        }

        public abstract UpdateEvidenceRequest build();
    }
}
