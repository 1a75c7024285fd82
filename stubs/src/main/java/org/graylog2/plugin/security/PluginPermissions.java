// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.security;

import java.util.Set;

public interface PluginPermissions {
    Set<Permission> permissions();

    Set<Permission> readerBasePermissions();
}
