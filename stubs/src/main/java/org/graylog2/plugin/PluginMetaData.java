// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import java.net.URI;
import java.util.Set;

public interface PluginMetaData {
    String getUniqueId();

    String getName();

    String getAuthor();

    URI getURL();

    Version getVersion();

    String getDescription();

    Version getRequiredVersion();

    Set<ServerStatus.Capability> getRequiredCapabilities();
}
