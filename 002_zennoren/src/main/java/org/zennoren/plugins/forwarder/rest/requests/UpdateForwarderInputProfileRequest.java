/*
 * Update body that replaces an input profile's title and description; create() is the JSON entry
 * point and both values are required.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * Body of a request that changes an input profile's title and description.
 */
@JsonAutoDetect
@AutoValue
public abstract class UpdateForwarderInputProfileRequest {
    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    public abstract String description();

    /**
     * By default a body missing either key gives null here, and the constructor then throws
     * NullPointerException naming that field.
     */
    @JsonCreator
    public static UpdateForwarderInputProfileRequest create(@JsonProperty("title") String title,
                                                            @JsonProperty("description") String description) {
        return new AutoValue_UpdateForwarderInputProfileRequest(title, description);
    }
}
