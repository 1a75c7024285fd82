/*
 * Defines the JSON shape of the forwarder configuration: two nullable properties whose keys come
 * from shared constants, with null values left out when serializing. Jackson deserializes by
 * calling Builder.create, then the matching annotated setter for each key present, then build.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = ForwarderConfigurationDto.Builder.class)
@AutoValue
public abstract class ForwarderConfigurationDto {

    /**
     * Shared by the accessors and the builder setters, so reading and writing use the same keys.
     */
    public static final String SERVER_HOSTNAME = "serverHostname";
    public static final String GRPC_ENABLE_TLS = "grpcEnableTls";

    @Nullable
    @JsonProperty(SERVER_HOSTNAME)
    public abstract String serverHostname();

    @Nullable
    @JsonProperty(GRPC_ENABLE_TLS)
    public abstract Boolean grpcEnableTls();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            // The concrete builder is the one nested in AutoValue_ForwarderConfigurationDto.
            return new AutoValue_ForwarderConfigurationDto.Builder();
        }

        public abstract ForwarderConfigurationDto build();

        @JsonProperty(SERVER_HOSTNAME)
        public abstract Builder serverHostname(String serverHostname);

        @JsonProperty(GRPC_ENABLE_TLS)
        public abstract Builder grpcEnableTls(Boolean grpcEnableTls);
    }
}
