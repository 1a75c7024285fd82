// Stand-in for the host server's event: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.events;

import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRN;
import org.zennoren.security.Capability;

import java.util.List;
import java.util.Optional;

/** The shares of an entity that a user created, deleted and changed in one update. */
public record EntitySharesUpdateEvent(User user, GRN entity, List<Share> creates, List<Share> deletes, List<Share> updates) {
    public record Share(GRN grantee, Capability capability, Optional<Capability> formerCapability) {
    }
}
