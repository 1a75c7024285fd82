// Stand-in for the host server's entity registration hook: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.entities;

import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRN;

/** Told by the entity registrar when an entity is registered for its creator or unregistered on deletion. */
public interface EntityRegistrationHandler {
    default void handleRegistration(GRN entity, User user) {
    }

    default void handleUnregistration(GRN entity) {
    }
}
