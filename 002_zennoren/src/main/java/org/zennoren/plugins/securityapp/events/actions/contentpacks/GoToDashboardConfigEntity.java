/*
 * Immutable config for an action that opens a dashboard, built and read from JSON through its
 * AutoValue builder. Type, dashboard id and parameters are all required, so build() fails when any
 * of them is unset. Parameters are plain string pairs in a Guava ImmutableMap, and the dashboard
 * is named by a value reference.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

/**
 * The config of a go-to-dashboard action as a content pack holds it.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = GoToDashboardConfigEntity.Builder.class)
public abstract class GoToDashboardConfigEntity {
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("dashboard_id")
    public abstract ValueReference dashboardId();

    @JsonProperty("parameters")
    public abstract ImmutableMap<String, String> parameters();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_GoToDashboardConfigEntity.Builder();
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("dashboard_id")
        public abstract Builder dashboardId(ValueReference dashboardId);

        /**
         * Must be called even when there are no parameters; an empty ImmutableMap is enough. The
         * setter takes an ImmutableMap, so callers hand over a map that is already immutable.
         */
        @JsonProperty("parameters")
        public abstract Builder parameters(ImmutableMap<String, String> parameters);

        public abstract GoToDashboardConfigEntity build();
    }
}
