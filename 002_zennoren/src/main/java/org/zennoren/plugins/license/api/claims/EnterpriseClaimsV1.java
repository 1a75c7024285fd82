/*
 * Defines the V1 enterprise claims type and how Jackson maps cluster_ids and number_of_nodes onto
 * it through a builder.
 */
package org.zennoren.plugins.license.api.claims;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Set;

@JsonDeserialize(builder = EnterpriseClaimsV1.Builder.class)
@AutoValue
public abstract class EnterpriseClaimsV1 {

    /**
     * Shared by the accessors and the builder setters so that serialized and deserialized keys
     * stay identical.
     */
    public static final String CLUSTER_IDS = "cluster_ids";

    public static final String NUMBER_OF_NODES = "number_of_nodes";

    @JsonProperty(CLUSTER_IDS)
    public abstract Set<String> clusterIds();

    @JsonProperty(NUMBER_OF_NODES)
    public abstract int numberOfNodes();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Jackson calls this to get an empty builder, applies each JSON property through the
         * annotated setters and then calls build(), so a document missing either key fails there.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_EnterpriseClaimsV1.Builder();
        }

        @JsonProperty(CLUSTER_IDS)
        public abstract Builder clusterIds(Set<String> clusterIds);

        @JsonProperty(NUMBER_OF_NODES)
        public abstract Builder numberOfNodes(int numberOfEnterpriseNodes);

        public abstract EnterpriseClaimsV1 build();
    }
}
