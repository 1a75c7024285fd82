/*
 * Immutable config for an action that follows a link, with a required type and a required link
 * given as a value reference. The AutoValue builder is used both by code and by JSON reading, and
 * build() fails if either property was never set.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

/**
 * The config of a link action as a content pack holds it.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = LinkConfigEntity.Builder.class)
public abstract class LinkConfigEntity {
    @JsonProperty("type")
    public abstract String type();

    /**
     * The link target as a value reference; its format is not checked here.
     */
    @JsonProperty("link")
    public abstract ValueReference link();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LinkConfigEntity.Builder();
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("link")
        public abstract Builder link(ValueReference link);

        public abstract LinkConfigEntity build();
    }
}
