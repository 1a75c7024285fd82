/*
 * Forwarder-registration body: title and node id are plain strings, while description, hostname
 * and input profile id are Optional. Jackson constructs it through create(), which forwards every
 * argument to a constructor that throws NullPointerException on any null, including null given in
 * place of an Optional.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;

/**
 * Body of a request that registers a forwarder by its node id.
 */
@JsonAutoDetect
@AutoValue
public abstract class CreateForwarderRequest {
    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    public abstract Optional<String> description();

    @JsonProperty("node_id")
    public abstract String nodeId();

    @JsonProperty("hostname")
    public abstract Optional<String> hostname();

    @JsonProperty("input_profile_id")
    public abstract Optional<String> inputProfileId();

    /**
     * The key node_id maps to nodeId and input_profile_id to inputProfileId. The argument order
     * here must match the constructor's order; title and nodeId are both Strings, so a swap would
     * still compile.
     */
    @JsonCreator
    public static CreateForwarderRequest create(@JsonProperty("title") String title,
                                                @JsonProperty("description") Optional<String> description,
                                                @JsonProperty("node_id") String nodeId,
                                                @JsonProperty("hostname") Optional<String> hostname,
                                                @JsonProperty("input_profile_id") Optional<String> inputProfileId) {
        return new AutoValue_CreateForwarderRequest(title, description, nodeId, hostname, inputProfileId);
    }
}
