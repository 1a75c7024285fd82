// Stand-in for the host server's entity ownership: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.entities;

import jakarta.inject.Inject;
import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypes;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;

/** Makes the creator of an entity its owner (an OWN grant), and drops the entity's grants when it goes. */
public class EntityOwnershipService {
    private final DBGrantService dbGrantService;

    @Inject
    public EntityOwnershipService(DBGrantService dbGrantService) {
        this.dbGrantService = dbGrantService;
    }

    public void registerNewEntity(String id, User user, GRNType grnType) {
        dbGrantService.create(GRNTypes.USER.toGRN(user.getId()), Capability.OWN, grnType.toGRN(id), user.getName());
    }

    public void unregisterEntity(String id, GRNType grnType) {
        dbGrantService.deleteForTarget(grnType.toGRN(id));
    }
}
