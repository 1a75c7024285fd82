/*
 * Defines an immutable audit log entry and its builder. Every field except the attributes must be
 * set before build(), and the attributes start empty. builderWithCurrentTime presets the timestamp
 * to the current UTC time, which a later timestamp call can still replace.
 */
package org.zennoren.plugins.auditlog.common;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * One audit log entry: when, who, on what object which action, with what outcome, on which node,
 * the message template and the attributes that fill it.
 */
@AutoValue
public abstract class AuditLogEntry {
    public abstract ZonedDateTime timestamp();

    public abstract SuccessStatus successStatus();

    public abstract String actor();

    public abstract String namespace();

    public abstract String object();

    public abstract String action();

    public abstract String messageTemplate();

    public abstract String nodeId();

    public abstract ImmutableMap<String, Object> attributes();

    public static Builder builder() {
        return new AutoValue_AuditLogEntry.Builder();
    }

    public static Builder builderWithCurrentTime() {
        return builder().timestamp(ZonedDateTime.now(ZoneOffset.UTC));
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder timestamp(ZonedDateTime timestamp);

        public abstract Builder successStatus(SuccessStatus successStatus);

        public abstract Builder actor(String actor);

        public abstract Builder namespace(String namespace);

        public abstract Builder object(String object);

        public abstract Builder action(String action);

        public abstract Builder messageTemplate(String messageTemplate);

        public abstract Builder nodeId(String nodeId);

        abstract ImmutableMap.Builder<String, Object> attributesBuilder();

        /**
         * Calls add up into one map; putting a key that an earlier call already added makes
         * build() throw IllegalArgumentException.
         */
        public Builder addAttributes(Map<String, Object> attributes) {
            attributesBuilder().putAll(attributes);
            return this;
        }

        public abstract AuditLogEntry build();
    }
}
