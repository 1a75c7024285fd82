/*
 * Settings read from and written to JSON through Builder. The two defaults are ids that may be
 * null. The notification flag must be set before build.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import javax.annotation.Nullable;

/**
 * Cluster-wide investigation settings: default priority and status, and assignment e-mails.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = InvestigationsConfig.Builder.class)
public abstract class InvestigationsConfig {
    @JsonProperty("default_priority")
    @Nullable
    public abstract String defaultPriorityId();

    @JsonProperty("default_status")
    @Nullable
    public abstract String defaultStatusId();

    /**
     * Primitive with no builder default. A JSON config without enable_assignment_notifications
     * therefore fails to build instead of reading as false.
     */
    @JsonProperty("enable_assignment_notifications")
    public abstract boolean enableAssignmentNotifications();

    /** No default priority or status, and assignment notifications on. */
    public static InvestigationsConfig getDefault() {
        return builder().enableAssignmentNotifications(true).build();
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Starts empty. Callers must call enableAssignmentNotifications before build, as
            // getDefault does.
            return new AutoValue_InvestigationsConfig.Builder();
        }

        @JsonProperty("default_priority")
        public abstract Builder defaultPriorityId(@Nullable String defaultPriorityId);

        @JsonProperty("default_status")
        public abstract Builder defaultStatusId(@Nullable String defaultStatusId);

        @JsonProperty("enable_assignment_notifications")
        public abstract Builder enableAssignmentNotifications(Boolean enableAssignmentNotifications);

        public abstract InvestigationsConfig build();
    }
}
