/*
 * Request body listing input profile ids under the key input_profile_ids. create() passes the list
 * through to a constructor that rejects null but keeps the list uncopied.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * Body of a request for the input profiles with the given ids.
 */
@JsonAutoDetect
@AutoValue
public abstract class GetInputProfilesByIdsRequest {
    @JsonProperty("input_profile_ids")
    public abstract List<String> inputProfileIds();

    /**
     * With Jackson's default handling, an absent key arrives here as null and then fails with
     * NullPointerException.
     */
    @JsonCreator
    public static GetInputProfilesByIdsRequest create(@JsonProperty("input_profile_ids") List<String> inputProfileIds) {
        return new AutoValue_GetInputProfilesByIdsRequest(inputProfileIds);
    }
}
