/*
 * Immutable result of validating one Sigma rule, holding the collected error messages and whether
 * the rule is temporal. It is built through the AutoValue builder and read back from JSON through
 * create.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
@JsonAutoDetect
public abstract class SigmaRuleValidationResponse {
    public static Builder builder() {
        return new AutoValue_SigmaRuleValidationResponse.Builder();
    }

    /**
     * Written and read under the JSON key "is_temporal"; SigmaRuleParser.validate sets it only for
     * correlation rules and leaves it false otherwise.
     */
    @JsonProperty("is_temporal")
    public abstract boolean isTemporal();

    @JsonProperty
    public abstract List<String> errors();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder isTemporal(boolean isTemporal);

        public abstract Builder errors(List<String> errors);

        public abstract SigmaRuleValidationResponse build();
    }

    /**
     * Jackson's entry point for reading the JSON form; it passes both properties through the
     * builder, so the JSON and the builder give the same value.
     */
    @JsonCreator
    public static SigmaRuleValidationResponse create(@JsonProperty("errors") List<String> errors,
                                                     @JsonProperty("is_temporal") boolean isTemporal) {
        return SigmaRuleValidationResponse.builder().isTemporal(isTemporal).errors(errors).build();
    }
}
