// Stand-in for the host server's search server configuration: the server that loads the plug-ins is not part of this project.
package org.graylog2.configuration;

import java.net.URI;
import java.util.List;

/** The search servers that the host is configured with and those of them that it uses. */
public record SearchIndexerHosts(List<URI> configuredHosts, List<URI> activeHosts) {
}
