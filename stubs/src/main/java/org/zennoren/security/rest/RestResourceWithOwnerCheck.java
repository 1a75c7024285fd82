// Stand-in for the host server's REST resource base class: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.rest;

import jakarta.inject.Inject;
import jakarta.ws.rs.ForbiddenException;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.security.DBGrantService;

import java.util.Objects;
import java.util.Set;

/** A resource that also checks that the caller owns an entity (holds an OWN grant on it, or is an administrator). */
public abstract class RestResourceWithOwnerCheck extends RestResource implements PluginRestResource {
    @Inject
    protected DBGrantService ownerCheckGrantService;

    @Inject
    protected GRNRegistry ownerCheckGrnRegistry;

    protected void checkOwnership(GRN entity) {
        if (isPermitted("*")) {
            return;
        }
        final GRN user = ownerCheckGrnRegistry.ofUser(Objects.requireNonNull(getCurrentUser()));
        final Set<GRN> owners = ownerCheckGrantService.getOwnersForTargets(Set.of(entity)).getOrDefault(entity, Set.of());
        if (!owners.contains(user)) {
            throw new ForbiddenException("Not the owner of <" + entity + ">");
        }
    }
}
