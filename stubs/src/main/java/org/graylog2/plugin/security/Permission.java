// Stand-in for the host server's permission type: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.security;

public record Permission(String permission, String description) {
    public static Permission create(String permission, String description) {
        return new Permission(permission, description);
    }
}
