/*
 * Holds the per-log times a Microsoft Graph input keeps between polls: one for sign-ins, one for
 * directory audits and one for security alerts. Jackson writes each under its own key and rebuilds
 * the object through Builder.create, which presets the type to NAME. GraphTransport reads and sets
 * the fields through timeOf and setTime, one per GraphContentType.
 */
package org.zennoren.enterprise.integrations.microsoftgraph;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

/**
 * The time up to which each Microsoft Graph log has been read; null before its first read.
 */
@JsonAutoDetect
@JsonTypeName(GraphCheckpoints.NAME)
@JsonDeserialize(builder = GraphCheckpoints.Builder.class)
@AutoValue
public abstract class GraphCheckpoints implements InputStateData {

    /**
     * Used both as the Jackson type name and as the type preset by builder().
     */
    public static final String NAME = "graph_checkpoint";

    /**
     * Null means the log has not been read yet, so GraphTransport starts it one polling interval
     * before the poll time.
     */
    @Nullable
    @JsonProperty("graph_sign_ins_checkpoint")
    public abstract DateTime signInsTime();

    @Nullable
    @JsonProperty("graph_directory_audits_checkpoint")
    public abstract DateTime directoryAuditsTime();

    @Nullable
    @JsonProperty("graph_security_alerts_checkpoint")
    public abstract DateTime securityAlertsTime();

    /**
     * The returned builder has every time null until set.
     */
    public static Builder builder() {
        return new AutoValue_GraphCheckpoints.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        /**
         * Jackson's entry point for reading stored state; going through builder() keeps the type
         * set even if the stored JSON lacks it.
         */
        @JsonCreator
        public static Builder create() {
            return GraphCheckpoints.builder();
        }

        @JsonProperty("graph_sign_ins_checkpoint")
        public abstract Builder signInsTime(@Nullable DateTime signInsTime);

        @JsonProperty("graph_directory_audits_checkpoint")
        public abstract Builder directoryAuditsTime(@Nullable DateTime directoryAuditsTime);

        @JsonProperty("graph_security_alerts_checkpoint")
        public abstract Builder securityAlertsTime(@Nullable DateTime securityAlertsTime);

        public abstract GraphCheckpoints build();
    }
}
