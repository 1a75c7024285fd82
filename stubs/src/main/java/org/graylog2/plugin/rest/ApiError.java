// Stand-in for the host server's REST error body: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The JSON body of an error answer: {"type": "ApiError", "message": ...}. */
public record ApiError(@JsonProperty("type") String type, @JsonProperty("message") String message) {
    public static ApiError create(String message) {
        return new ApiError("ApiError", message);
    }
}
