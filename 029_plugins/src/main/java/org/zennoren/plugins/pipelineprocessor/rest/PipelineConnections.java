/*
 * Immutable JSON value that ties one stream to the set of pipeline ids connected to it, with
 * AutoValue generating the implementation and builder; new values come from builder() and changed
 * copies from toBuilder().
 */
package org.zennoren.plugins.pipelineprocessor.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/** The pipelines connected to one stream. */
@AutoValue
@JsonAutoDetect
public abstract class PipelineConnections {
    /**
     * Nullable, so a value can be built before it has an id; MongoJack stores it as the document's
     * ObjectId key.
     */
    @JsonProperty("id")
    @Nullable
    @Id
    @ObjectId
    public abstract String id();

    @JsonProperty
    public abstract String streamId();

    @JsonProperty
    public abstract Set<String> pipelineIds();

    public static Builder builder() {
        return new AutoValue_PipelineConnections.Builder();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);

        public abstract Builder streamId(String streamId);

        public abstract Builder pipelineIds(Set<String> pipelineIds);

        /**
         * AutoValue makes build() throw if streamId or pipelineIds was never set, since only id
         * may be null.
         */
        public abstract PipelineConnections build();
    }
}
