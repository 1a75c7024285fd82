/*
 * Request body carrying a required list of investigation ids plus four optional evidence lists.
 * Jackson builds it through the nested Builder: @JsonDeserialize names that builder, @JsonCreator
 * on create() supplies a fresh instance, each @JsonProperty setter receives the matching JSON
 * field, and build() produces the value.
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
@JsonDeserialize(builder = BulkAddEvidenceRequest.Builder.class)
@AutoValue
public abstract class BulkAddEvidenceRequest {
    /**
     * Shared by the accessor and the setter, so both bind the same key, "investigation_ids".
     */
    private static final String FIELD_INVESTIGATION_IDS = "investigation_ids";


    @JsonProperty(FIELD_INVESTIGATION_IDS)
    public abstract List<String> investigationIds();

    /**
     * Optional, so a body that omits "searches" yields null here rather than an empty list.
     */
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

    /**
     * Delegates to create(), so code and Jackson start from the same kind of empty builder.
     */
    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @SuppressWarnings("UnusedReturnValue")
        @JsonProperty(FIELD_INVESTIGATION_IDS)
        public abstract Builder investigationIds(List<String> investigationIds);

        @SuppressWarnings("UnusedReturnValue")
        @JsonProperty("searches")
        public abstract Builder searches(List<String> searches);

        @SuppressWarnings("UnusedReturnValue")
        @JsonProperty("dashboards")
        public abstract Builder dashboards(List<String> dashboards);

        @SuppressWarnings("UnusedReturnValue")
        @JsonProperty("events")
        public abstract Builder events(List<String> events);

        @SuppressWarnings("UnusedReturnValue")
        @JsonProperty("logs")
        public abstract Builder logs(List<EvidenceLog> logs);

        @JsonCreator
        public static Builder create() {
            return new AutoValue_BulkAddEvidenceRequest.Builder();
        }

        public abstract BulkAddEvidenceRequest build();
    }
}
