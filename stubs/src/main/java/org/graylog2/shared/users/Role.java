// Stand-in for the host server's role type: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.users;

public interface Role {
    String getId();

    String getName();

    /** The permissions the role grants; none unless the stored role lists some. */
    default java.util.Set<String> getPermissions() {
        return java.util.Set.of();
    }
}
