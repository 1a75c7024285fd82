/*
 * Holds forwarder configuration settings (server hostname, gRPC TLS flag, service autostart flag)
 * as an immutable value read from and written to JSON. Deserialisation goes through the Builder:
 * Jackson calls create(), then the setter matching each JSON key, then build(). Every property is
 * @Nullable and @JsonInclude(NON_NULL) drops null ones from output, so a partial object
 * round-trips without null keys.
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
     * These are the shared JSON keys for accessors and builder setters, so renaming one constant
     * renames both directions.
     */
    public static final String SERVER_HOSTNAME = "server_hostname";
    public static final String GRPC_ENABLE_TLS = "grpc_enable_tls";
    public static final String FORWARDER_SERVICE_AUTOSTART = "forwarder_service_autostart";

    @Nullable
    @JsonProperty(SERVER_HOSTNAME)
    public abstract String serverHostname();

    @Nullable
    @JsonProperty(GRPC_ENABLE_TLS)
    public abstract Boolean grpcEnableTls();

    @Nullable
    @JsonProperty(FORWARDER_SERVICE_AUTOSTART)
    public abstract Boolean forwarderServiceAutostart();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ForwarderConfigurationDto.Builder();
        }

        public abstract ForwarderConfigurationDto build();

        @JsonProperty(SERVER_HOSTNAME)
        public abstract Builder serverHostname(String randomHostname);

        @JsonProperty(GRPC_ENABLE_TLS)
        public abstract Builder grpcEnableTls(Boolean grpcEnableTls);

        @JsonProperty(FORWARDER_SERVICE_AUTOSTART)
        public abstract Builder forwarderServiceAutostart(Boolean forwarderServiceAutostart);
    }
}
