/*
 * Defines the concrete, immutable CrowdStrikeRequest value that AutoValue generates, with its
 * fields declared by the CrowdStrikeRequest interface. Jackson deserializes it through the nested
 * builder: it calls the static create method marked as the creator, fills the builder through its
 * inherited setters, then calls build.
 */
package org.zennoren.enterprise.integrations.crowdstrike.api.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = CrowdStrikeRequestImpl.Builder.class)
public abstract class CrowdStrikeRequestImpl implements CrowdStrikeRequest {

    /**
     * Creates a new builder.
     *
     * @return the builder itself.
     */
    public static Builder builder() {
        return Builder.create();
    }

    /**
     * The builder of a {@link CrowdStrikeRequest}.
     */
    @AutoValue.Builder
    public abstract static class Builder implements CrowdStrikeRequest.Builder<Builder> {

        @JsonCreator
        public static Builder create() {
            return new AutoValue_CrowdStrikeRequestImpl.Builder();
        }

        public abstract CrowdStrikeRequestImpl build();
    }
}
