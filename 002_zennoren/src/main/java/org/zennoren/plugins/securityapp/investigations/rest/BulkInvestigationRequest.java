/*
 * Request body holding only a required list of ids under the key "ids". Jackson reads it through
 * the nested Builder that create() returns, and build() throws if "ids" is absent.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

@JsonAutoDetect
@JsonDeserialize(builder = BulkInvestigationRequest.Builder.class)
@AutoValue
public abstract class BulkInvestigationRequest {
    /**
     * Shared by the accessor and the setter, so both bind the same key.
     */
    private static final String IDS = "ids";

    @JsonProperty(IDS)
    public abstract List<String> ids();

    public static Builder builder() {
        // Makes the builder directly rather than through create(); both return a new empty
        // builder.
        return new AutoValue_BulkInvestigationRequest.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_BulkInvestigationRequest.Builder();
        }

        @SuppressWarnings("UnusedReturnValue")
        @JsonProperty(IDS)
        public abstract Builder ids(List<String> ids);

        public abstract BulkInvestigationRequest build();
    }


}
