// Stand-in for the host server's entity registrar: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.entities;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNType;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;

/** Makes the creating user the owner of a new entity and drops the entity's grants when it goes. */
@Singleton
public class EntityRegistrar {
    private final DBGrantService grantService;
    private final GRNRegistry grnRegistry;

    @Inject
    public EntityRegistrar(DBGrantService grantService, GRNRegistry grnRegistry) {
        this.grantService = grantService;
        this.grnRegistry = grnRegistry;
    }

    private java.util.Set<EntityRegistrationHandler> registrationHandlers = java.util.Set.of();

    /** The plug-ins' registration handlers (PluginModule.addEntityRegistrationHandler), when any module adds one. */
    @com.google.inject.Inject(optional = true)
    void setRegistrationHandlers(java.util.Set<EntityRegistrationHandler> registrationHandlers) {
        this.registrationHandlers = registrationHandlers;
    }

    public void registerNewEntity(String id, User user, GRNType grnType) {
        final GRN target = grnRegistry.newGRN(grnType, id);
        grantService.create(grnRegistry.ofUser(user), Capability.OWN, target, user.getName());
        registrationHandlers.forEach(handler -> handler.handleRegistration(target, user));
    }

    /** The grants on the entity of that type and id. */
    public java.util.List<org.zennoren.security.GrantDTO> getGrantsForTarget(GRNType grnType, String id) {
        return grantService.getForTarget(grnRegistry.newGRN(grnType, id));
    }

    public void unregisterEntity(String id, GRNType grnType) {
        final GRN target = grnRegistry.newGRN(grnType, id);
        grantService.deleteForTarget(target);
        registrationHandlers.forEach(handler -> handler.handleUnregistration(target));
    }
}
