// Stand-in for the host server's REST error type: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An error as the REST API returns it. */
public interface GenericError {
    @JsonProperty("message")
    String message();
}
