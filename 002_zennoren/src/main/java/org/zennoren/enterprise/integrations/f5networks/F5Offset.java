/*
 * Holds the read position of an F5 input, one time per log type, as an immutable AutoValue record
 * that Jackson writes and reads back. Each accessor pairs with a builder setter under the same
 * JSON key, so a stored offset round-trips. builder() and Builder.create, the Jackson entry point,
 * both preset the type to NAME. Any time left unset builds as null.
 */
package org.zennoren.enterprise.integrations.f5networks;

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
 * The time up to which each F5 log type has been read. A null time means that log type has not been read yet.
 */
@JsonAutoDetect
@JsonTypeName(F5Offset.NAME)
@JsonDeserialize(builder = F5Offset.Builder.class)
@AutoValue
public abstract class F5Offset implements InputStateData {

    public static final String NAME = "F5_syslog_checkpoint";

    @Nullable
    @JsonProperty("gtm_time")
    public abstract DateTime gtmTime();

    @Nullable
    @JsonProperty("ltm_time")
    public abstract DateTime ltmTime();

    @Nullable
    @JsonProperty("daemon_time")
    public abstract DateTime daemonTime();

    @Nullable
    @JsonProperty("kernel_time")
    public abstract DateTime kernelTime();

    @Nullable
    @JsonProperty("mail_time")
    public abstract DateTime mailTime();

    /**
     * The stored key is message_time although the accessor and setter say messagesTime. The key,
     * not the method name, is what is written and read, and it must match the setter's key.
     */
    @Nullable
    @JsonProperty("message_time")
    public abstract DateTime messagesTime();

    @Nullable
    @JsonProperty("security_time")
    public abstract DateTime securityTime();

    @Nullable
    @JsonProperty("tmm_time")
    public abstract DateTime tmmTime();

    @Nullable
    @JsonProperty("user_time")
    public abstract DateTime userTime();

    @Nullable
    @JsonProperty("audit_time")
    public abstract DateTime auditTime();

    @Nullable
    @JsonProperty("webui_time")
    public abstract DateTime webuiTime();

    public static Builder builder() {
        // Presets the type so callers only set times. An offset built with nothing else set has
        // every time null, and F5Transport uses it as its first checkpoint.
        return new AutoValue_F5Offset.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        @JsonCreator
        public static Builder create() {
            // Jackson starts deserialization here because of @JsonDeserialize(builder = ...). A
            // read offset therefore also gets its type from builder(), and any time key absent
            // from the JSON stays null.
            return F5Offset.builder();
        }

        @JsonProperty("gtm_time")
        public abstract Builder gtmTime(@Nullable DateTime gtmTime);

        @JsonProperty("ltm_time")
        public abstract Builder ltmTime(@Nullable DateTime ltmTime);

        @JsonProperty("daemon_time")
        public abstract Builder daemonTime(@Nullable DateTime daemonTime);

        @JsonProperty("kernel_time")
        public abstract Builder kernelTime(@Nullable DateTime kernelTime);

        @JsonProperty("mail_time")
        public abstract Builder mailTime(@Nullable DateTime mailTime);

        @JsonProperty("message_time")
        public abstract Builder messagesTime(@Nullable DateTime messagesTime);

        @JsonProperty("security_time")
        public abstract Builder securityTime(@Nullable DateTime securityTime);

        @JsonProperty("tmm_time")
        public abstract Builder tmmTime(@Nullable DateTime tmmTime);

        @JsonProperty("user_time")
        public abstract Builder userTime(@Nullable DateTime userTime);

        @JsonProperty("audit_time")
        public abstract Builder auditTime(@Nullable DateTime auditTime);

        @JsonProperty("webui_time")
        public abstract Builder webuiTime(@Nullable DateTime webuiTime);

        public abstract F5Offset build();
    }
}
