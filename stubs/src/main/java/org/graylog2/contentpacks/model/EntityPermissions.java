// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model;

import java.util.Optional;
import java.util.Set;

/** The permissions that installing an entity needs. */
public record EntityPermissions(Set<String> permissions) {
    public static Optional<EntityPermissions> of(String... permissions) {
        return Optional.of(new EntityPermissions(Set.of(permissions)));
    }
}
