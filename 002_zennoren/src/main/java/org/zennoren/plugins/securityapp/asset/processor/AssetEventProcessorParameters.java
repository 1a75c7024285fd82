/*
 * Describes one run of the asset event processor by the time range it covers. Jackson reads these
 * parameters through the Builder: `create()` starts it with the type already set to
 * `AssetEventProcessorConfig.TYPE_NAME`, the JSON fields then fill the builder, and `build()`
 * produces the immutable value. `toBuilder()` copies an existing value so a caller can change only
 * the time range for another run.
 */
package org.zennoren.plugins.securityapp.asset.processor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.events.processor.EventProcessorParameters;

/**
 * One run of an asset event definition: the time range it covers.
 */
@AutoValue
@JsonTypeName(AssetEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = AssetEventProcessorParameters.Builder.class)
public abstract class AssetEventProcessorParameters implements EventProcessorParameters {
    /**
     * This constant is shared by the accessor and the builder setter, so the serialized name and
     * the deserialized name cannot drift apart.
     */
    private static final String FIELD_TIMERANGE = "timerange";

    @JsonProperty(FIELD_TIMERANGE)
    public abstract TimeRange timerange();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // The type is preset, so a JSON body without "type" still builds. A body without
            // "timerange" fails in `build()` with an `IllegalStateException`.
            return new AutoValue_AssetEventProcessorParameters.Builder()
                    .type(AssetEventProcessorConfig.TYPE_NAME);
        }

        /**
         * If the JSON does carry "type", it overwrites the preset name. A null value is rejected
         * by the setter.
         */
        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_TIMERANGE)
        public abstract Builder timerange(TimeRange timerange);

        public abstract AssetEventProcessorParameters build();
    }
}
