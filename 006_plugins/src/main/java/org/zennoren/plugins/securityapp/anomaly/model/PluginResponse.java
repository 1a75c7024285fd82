/*
 * Maps one JSON record that describes a component on a node. Two Java names differ from their JSON
 * keys: "name" becomes node and "component" becomes plugin. All three values are required, so a
 * record missing any of them fails at build(), while extra keys are ignored.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = PluginResponse.Builder.class)
public abstract class PluginResponse {

    @JsonProperty("name")
    public abstract String node();

    @JsonProperty("component")
    public abstract String plugin();

    @JsonProperty("version")
    public abstract String version();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @JsonProperty("name")
        public abstract Builder node(String node);

        @JsonProperty("component")
        public abstract Builder plugin(String plugin);

        @JsonProperty("version")
        public abstract Builder version(String version);

        public abstract PluginResponse build();

        /**
         * The outer class has no builder() shortcut, so this factory is the only way to start a
         * builder, both for Jackson and for hand-written code.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_PluginResponse.Builder();
        }
    }
}
