// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.security;

import java.util.Set;

public interface PluginPermissions {
    Set<Permission> permissions();

    Set<Permission> readerBasePermissions();

    /** The names of all permissions the plug-in brings. */
    default Set<String> allPermissions() {
        return permissions().stream().map(Permission::permission).collect(java.util.stream.Collectors.toSet());
    }

    /** Roles the plug-in brings; none unless it says so. */
    default Set<org.zennoren.security.authzroles.BuiltinRole> builtinRoles() {
        return Set.of();
    }
}
