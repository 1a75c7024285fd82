// Stand-in for the host server's stream events: the server that loads the plug-ins is not part of this project.
package org.graylog2.streams.events;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Posted on the cluster event bus after a stream was deleted. */
public record StreamDeletedEvent(@JsonProperty("stream_id") String streamId, @JsonProperty("stream_title") String streamTitle) {
}
