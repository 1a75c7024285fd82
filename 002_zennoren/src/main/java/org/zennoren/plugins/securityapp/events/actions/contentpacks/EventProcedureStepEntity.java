/*
 * Immutable value type for a single procedure step inside a content pack, created and read from
 * JSON through its AutoValue builder. Title and description are optional value references. The
 * action is nested as a whole ActionEntity rather than referenced by id. Every property is
 * Optional, so build() succeeds even on an empty builder.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import java.util.Optional;
import javax.annotation.Nullable;
import org.graylog2.contentpacks.model.entities.ScopedContentPackEntity;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * An event procedure step as a content pack holds it.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = EventProcedureStepEntity.Builder.class)
public abstract class EventProcedureStepEntity extends ScopedContentPackEntity {
    @JsonProperty("title")
    public abstract Optional<ValueReference> title();

    @JsonProperty("description")
    public abstract Optional<ValueReference> description();

    /**
     * The step's action is embedded in full; leaving it unset gives an empty Optional, not a build
     * failure.
     */
    @JsonProperty("action")
    public abstract Optional<ActionEntity> action();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_EventProcedureStepEntity.Builder();
        }

        public abstract Builder scope(ValueReference scope);

        @JsonProperty("title")
        public abstract Builder title(ValueReference title);

        @JsonProperty("description")
        public abstract Builder description(ValueReference description);

        @JsonProperty("action")
        public abstract Builder action(ActionEntity action);

        public abstract EventProcedureStepEntity build();
    }
}
