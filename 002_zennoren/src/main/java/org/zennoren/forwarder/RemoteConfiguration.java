/*
 * Holds the inputs a forwarder should run, read from JSON under the key forwarder_inputs. Jackson
 * builds it through the AutoValue builder: it calls Builder.create, applies the property through
 * the annotated setter, then calls build.
 */
package org.zennoren.forwarder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * The configuration a server sends to a forwarder: the inputs it runs.
 */
@JsonAutoDetect
@JsonDeserialize(builder = RemoteConfiguration.Builder.class)
@AutoValue
public abstract class RemoteConfiguration {
    /**
     * The only JSON key, shared by the getter and the builder setter so that writing and reading
     * use the same name.
     */
    private static final String FORWARDER_INPUTS = "forwarder_inputs";

    @JsonProperty(FORWARDER_INPUTS)
    public abstract List<ForwarderInputConfiguration> forwarderInputs();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson calls this for an empty builder; as with any non-nullable AutoValue property,
         * build throws if forwarderInputs was never set.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_RemoteConfiguration.Builder();
        }

        @JsonProperty(FORWARDER_INPUTS)
        public abstract Builder forwarderInputs(List<ForwarderInputConfiguration> forwarderInputs);

        public abstract RemoteConfiguration build();
    }
}
