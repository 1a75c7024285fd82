/*
 * Pairs a ForwarderDto with a free-form context map and exposes them under the JSON keys forwarder
 * and context.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.zennoren.plugins.forwarder.db.model.ForwarderDto;

@JsonAutoDetect
@AutoValue
public abstract class ForwarderResponse {

    @JsonProperty("forwarder")
    public abstract ForwarderDto forwarder();

    @JsonProperty("context")
    public abstract Map<String, Object> context();

    /**
     * Delegates to AutoValue_ForwarderResponse, whose constructor throws NullPointerException if
     * either argument is null.
     */
    public static ForwarderResponse create(@JsonProperty("forwarder") ForwarderDto forwarder, @JsonProperty("context") Map<String, Object> context) {
        return new AutoValue_ForwarderResponse(forwarder, context);
    }
}
