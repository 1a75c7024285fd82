/*
 * Reply to an investigation update that carries error messages under the key "errors". Code and
 * Jackson both build it through Builder; Jackson calls create(), errors(...) and build(). errors
 * is not nullable, so build() fails if it was never set, and a reply with no errors still needs an
 * explicit empty list.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

@JsonAutoDetect
@JsonDeserialize(builder = UpdateInvestigationResponse.Builder.class)
@AutoValue
public abstract class UpdateInvestigationResponse {
    private static final String FIELD_ERRORS = "errors";

    @JsonProperty(FIELD_ERRORS)
    public abstract List<String> errors();

    public static UpdateInvestigationResponse.Builder builder() {
        return UpdateInvestigationResponse.Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_ERRORS)
        public abstract UpdateInvestigationResponse.Builder errors(List<String> errors);

        @JsonCreator
        public static UpdateInvestigationResponse.Builder create() {
            return new AutoValue_UpdateInvestigationResponse.Builder();
        }

        public abstract UpdateInvestigationResponse build();
    }
}
