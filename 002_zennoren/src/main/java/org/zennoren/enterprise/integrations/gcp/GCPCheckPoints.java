/*
 * Holds the persisted checkpoint state of a GCP input: one nullable time for each of six log kinds
 * (VPC, firewall and four audit categories), stored as InputStateData and read and written as
 * JSON. Jackson serializes through the annotated accessors. It deserializes by calling
 * Builder.create, then the annotated setter for each key present, then build. Because create goes
 * through builder, type is always preset to NAME, and any key absent from the JSON leaves that
 * checkpoint null.
 */
package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

@JsonAutoDetect
@JsonTypeName(GCPCheckPoints.NAME)
@JsonDeserialize(builder = GCPCheckPoints.Builder.class)
@AutoValue
public abstract class GCPCheckPoints implements InputStateData {

    /**
     * Used both as the Jackson type name and as the type value that builder stores, so the two
     * stay identical.
     */
    public static final String NAME = "GCP_log_checkpoint";

    /**
     * Each key is shared by an accessor and its matching setter, so written JSON feeds back into
     * the same builder methods; changing a key leaves previously stored values unread.
     */
    private static final String FIELD_VPC_CHECKPOINT_TIME = "gcp_vpc_checkpoint";
    private static final String FIELD_FIREWALL_CHECKPOINT_TIME = "gcp_firewall_checkpoint";
    private static final String FIELD_AUDIT_ACTIVITY_CHECKPOINT_TIME = "gcp_audit_activity_checkpoint";
    private static final String FIELD_AUDIT_DATA_ACCESS_CHECKPOINT_TIME = "gcp_audit_data_access_checkpoint";
    private static final String FIELD_AUDIT_SYSTEM_EVENT_CHECKPOINT_TIME = "gcp_audit_system_event_checkpoint";
    private static final String FIELD_AUDIT_POLICY_DENIED_CHECKPOINT_TIME = "gcp_audit_policy_denied_checkpoint";

    @Nullable
    @JsonProperty(FIELD_VPC_CHECKPOINT_TIME)
    public abstract DateTime vpcTime();

    @Nullable
    @JsonProperty(FIELD_FIREWALL_CHECKPOINT_TIME)
    public abstract DateTime firewallTime();

    @Nullable
    @JsonProperty(FIELD_AUDIT_ACTIVITY_CHECKPOINT_TIME)
    public abstract DateTime auditActivityTime();

    @Nullable
    @JsonProperty(FIELD_AUDIT_DATA_ACCESS_CHECKPOINT_TIME)
    public abstract DateTime auditAccessTime();

    @Nullable
    @JsonProperty(FIELD_AUDIT_SYSTEM_EVENT_CHECKPOINT_TIME)
    public abstract DateTime auditSystemEventTime();

    @Nullable
    @JsonProperty(FIELD_AUDIT_POLICY_DENIED_CHECKPOINT_TIME)
    public abstract DateTime auditPolicyDeniedTime();

    /**
     * Presets type, so build succeeds even when no checkpoint time is set.
     */
    public static Builder builder() {
        return new AutoValue_GCPCheckPoints.Builder().type(NAME);
    }

    /**
     * The type setter is not declared here; it comes from InputStateData.Builder, and the concrete
     * builder implements it along with the six setters below.
     */
    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        /**
         * Jackson starts every deserialization here, so each builder it fills already carries the
         * type.
         */
        @JsonCreator
        public static Builder create() {
            return GCPCheckPoints.builder();
        }

        @JsonProperty(FIELD_VPC_CHECKPOINT_TIME)
        public abstract Builder vpcTime(@Nullable DateTime time);

        @JsonProperty(FIELD_FIREWALL_CHECKPOINT_TIME)
        public abstract Builder firewallTime(@Nullable DateTime time);

        @JsonProperty(FIELD_AUDIT_ACTIVITY_CHECKPOINT_TIME)
        public abstract Builder auditActivityTime(@Nullable DateTime time);

        @JsonProperty(FIELD_AUDIT_DATA_ACCESS_CHECKPOINT_TIME)
        public abstract Builder auditAccessTime(@Nullable DateTime time);

        @JsonProperty(FIELD_AUDIT_SYSTEM_EVENT_CHECKPOINT_TIME)
        public abstract Builder auditSystemEventTime(@Nullable DateTime time);

        @JsonProperty(FIELD_AUDIT_POLICY_DENIED_CHECKPOINT_TIME)
        public abstract Builder auditPolicyDeniedTime(@Nullable DateTime time);

        /**
         * Fails only when type is missing, which cannot happen for a builder obtained from create
         * or builder.
         */
        public abstract GCPCheckPoints build();

    }

}
