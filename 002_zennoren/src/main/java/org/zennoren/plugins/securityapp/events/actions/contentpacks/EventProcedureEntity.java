/*
 * Immutable value type for an event procedure inside a content pack, built through its AutoValue
 * builder and read from JSON through that same builder. Title and description are optional value
 * references. Steps are kept only as model ids, so each step travels as its own entity and is
 * linked here by id. The scope comes from the inherited scoped entity and is set through the
 * builder.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.entities.ScopedContentPackEntity;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * An event procedure as a content pack holds it: its texts and the ids of its steps.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = EventProcedureEntity.Builder.class)
public abstract class EventProcedureEntity extends ScopedContentPackEntity {
    @JsonProperty("title")
    public abstract Optional<ValueReference> title();

    @JsonProperty("description")
    public abstract Optional<ValueReference> description();

    /**
     * Ids of the step entities, in list order. build() requires this list to be set, because it is
     * not Optional and create() gives it no default; an empty list is accepted.
     */
    @JsonProperty("steps")
    public abstract List<ModelId> steps();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_EventProcedureEntity.Builder();
        }

        /**
         * Sets the scope held by the inherited scoped entity, so the builder can fill that part
         * too.
         */
        public abstract Builder scope(ValueReference scope);

        @JsonProperty("title")
        public abstract Builder title(ValueReference title);

        @JsonProperty("description")
        public abstract Builder description(ValueReference description);

        @JsonProperty("steps")
        public abstract Builder steps(List<ModelId> steps);

        public abstract EventProcedureEntity build();
    }
}
