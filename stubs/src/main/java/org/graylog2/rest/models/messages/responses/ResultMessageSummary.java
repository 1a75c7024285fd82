// Stand-in for the host server's REST models: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models.messages.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/** A message found by a search: its fields and the index it is stored in. */
public record ResultMessageSummary(@JsonProperty("message") Map<String, Object> message,
                                   @JsonProperty("index") String index) {
    /** The highlight ranges are not kept by the stand-in. */
    public static ResultMessageSummary create(Map<String, Object> highlightRanges, Map<String, ?> message, String index) {
        return new ResultMessageSummary(new java.util.LinkedHashMap<>(message), index);
    }
}
