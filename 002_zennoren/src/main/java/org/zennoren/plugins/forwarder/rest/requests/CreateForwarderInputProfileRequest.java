/*
 * Request body naming a new input profile by title and description; Jackson builds it through
 * create() and writes it back under the same two keys.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * Body of a request that creates an input profile.
 */
@JsonAutoDetect
@AutoValue
public abstract class CreateForwarderInputProfileRequest {
    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    public abstract String description();

    /**
     * Binds each JSON key to the like-named parameter and passes both straight to the value
     * object.
     */
    @JsonCreator
    public static CreateForwarderInputProfileRequest create(@JsonProperty("title") String title,
                                                            @JsonProperty("description") String description) {
        return new AutoValue_CreateForwarderInputProfileRequest(title, description);
    }
}
