// Stand-in for the host server's built-in roles: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authzroles;

import java.util.Set;

/** A role that a plug-in brings, with its permissions. */
public record BuiltinRole(String name, String description, Set<String> permissions) {
    public static BuiltinRole create(String name, String description, Set<String> permissions) {
        return new BuiltinRole(name, description, permissions);
    }
}
