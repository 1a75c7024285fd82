// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.plugins.views.search.Parameter;

import java.util.HashMap;
import java.util.Map;

/** What a search run is given: parameter values, extra parameters (like "now") and the global override. */
public record ExecutionState(@JsonProperty("parameter_bindings") Map<String, Parameter.Binding> parameterBindings,
                             @JsonProperty("additional_parameters") Map<String, Object> additionalParameters,
                             @JsonProperty("global_override") ExecutionStateGlobalOverride globalOverride) {
    @JsonCreator
    public ExecutionState {
        parameterBindings = parameterBindings == null ? Map.of() : parameterBindings;
        additionalParameters = additionalParameters == null ? Map.of() : additionalParameters;
        globalOverride = globalOverride == null ? ExecutionStateGlobalOverride.empty() : globalOverride;
    }

    public static ExecutionState empty() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder()
                .withParameterBindings(parameterBindings)
                .setGlobalOverride(globalOverride)
                .addAdditionalParameters(additionalParameters);
    }

    public static class Builder {
        private final Map<String, Parameter.Binding> parameterBindings = new HashMap<>();
        private final Map<String, Object> additionalParameters = new HashMap<>();
        private ExecutionStateGlobalOverride globalOverride = ExecutionStateGlobalOverride.empty();

        public Builder withParameterBindings(Map<String, Parameter.Binding> bindings) {
            this.parameterBindings.clear();
            if (bindings != null) {
                this.parameterBindings.putAll(bindings);
            }
            return this;
        }

        public Builder addAdditionalParameter(String name, Object value) {
            this.additionalParameters.put(name, value);
            return this;
        }

        private Builder addAdditionalParameters(Map<String, Object> parameters) {
            this.additionalParameters.putAll(parameters);
            return this;
        }

        public Builder setGlobalOverride(ExecutionStateGlobalOverride globalOverride) {
            this.globalOverride = globalOverride;
            return this;
        }

        public ExecutionState build() {
            return new ExecutionState(Map.copyOf(parameterBindings), Map.copyOf(additionalParameters), globalOverride);
        }
    }
}
