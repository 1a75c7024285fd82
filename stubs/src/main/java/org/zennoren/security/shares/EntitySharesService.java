// Stand-in for the host server's entity share service: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.shares;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNType;
import org.zennoren.security.DBGrantService;

/** Replaces the grants on an entity by those the request selects; the owner's grant stays. */
@Singleton
public class EntitySharesService {
    private final DBGrantService grantService;
    private final GRNRegistry grnRegistry;

    @Inject
    public EntitySharesService(DBGrantService grantService, GRNRegistry grnRegistry) {
        this.grantService = grantService;
        this.grnRegistry = grnRegistry;
    }

    public void updateEntityShares(GRNType grnType, String entityId, EntityShareRequest request, User sharingUser) {
        request.selectedGranteeCapabilities().ifPresent(selected -> {
            final GRN target = grnRegistry.newGRN(grnType, entityId);
            final GRN owner = grnRegistry.ofUser(sharingUser);
            grantService.deleteForTarget(target);
            grantService.create(owner, org.zennoren.security.Capability.OWN, target, sharingUser.getName());
            selected.forEach((grantee, capability) -> {
                if (!grantee.equals(owner)) {
                    grantService.create(grantee, capability, target, sharingUser.getName());
                }
            });
        });
    }
}
