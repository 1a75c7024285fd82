// Stand-in for the host server's search server node info: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.stats.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;

/** A search server node: its version and the "os" section of its info (e.g. allocated_processors). */
public record NodeInfo(String version, JsonNode os) {
}
