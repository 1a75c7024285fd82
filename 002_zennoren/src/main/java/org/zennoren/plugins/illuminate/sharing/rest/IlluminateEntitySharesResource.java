/*
 * Exposes one POST endpoint that lets a caller holding the bundle-install permission change the
 * grants on an entity, but only after the entity source record for that id shows Illuminate
 * installed it. The check goes through the injected EntitySourceService and the share update
 * through the injected EntitySharesService. The endpoint keeps no state between calls, and each
 * call is audited as a bundle install.
 */
package org.zennoren.plugins.illuminate.sharing.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.grn.GRNType;
import org.zennoren.plugins.illuminate.audit.IlluminateBundleManagementAuditEventTypes;
import org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions;
import org.zennoren.security.shares.EntityShareRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.entities.source.EntitySourceService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Shares an entity that Illuminate installed (one whose entity source is "ILLUMINATE") with the
 * grantees of the request; the caller becomes its owner. Other entities are shared through their
 * own resources and are not found here.
 */
@RequiresAuthentication
@Path("/illuminate/entity_shares")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "Illuminate/Entity shares", description = "Share the entities that Illuminate installed")
public class IlluminateEntitySharesResource extends RestResource implements PluginRestResource {
    /**
     * Package-private, and compared exactly (case included) with the source value of the entity's
     * source record.
     */
    static final String ILLUMINATE_SOURCE = "ILLUMINATE";

    private final EntitySourceService entitySourceService;
    private final EntitySharesService entitySharesService;

    @Inject
    public IlluminateEntitySharesResource(EntitySourceService entitySourceService, EntitySharesService entitySharesService) {
        this.entitySourceService = entitySourceService;
        this.entitySharesService = entitySharesService;
    }

    @POST
    @Path("/{entityType}/{entityId}")
    @Operation(summary = "Share an entity that Illuminate installed")
    @RequiresPermissions(BundleManagementRestPermissions.ILLUMINATE_BUNDLE_INSTALL)
    @AuditEvent(type = IlluminateBundleManagementAuditEventTypes.BUNDLE_INSTALL)
    public void updateShares(@PathParam("entityType") @Parameter(name = "entityType", required = true) String entityType,
                             @PathParam("entityId") @Parameter(name = "entityId", required = true) String entityId,
                             @NotNull EntityShareRequest request) {
        // Three cases end in a 404: an id with no source record, a record from another source, and
        // a record whose type differs from the type in the path. A record with no type matches any
        // path type. For example, POST /dashboard/abc passes with a record {ILLUMINATE, type null}
        // and is rejected with a record {ILLUMINATE, stream}.
        final boolean installedByIlluminate = entitySourceService.getByEntityId(entityId)
                .filter(source -> ILLUMINATE_SOURCE.equals(source.source()))
                .filter(source -> source.entityType() == null || source.entityType().equals(entityType))
                .isPresent();
        if (!installedByIlluminate) {
            throw new NotFoundException("No " + entityType + " <" + entityId + "> installed by Illuminate");
        }
        // Reached only when the check above passes. The type string from the path is turned into a
        // GRN type, and the current user is passed as the one making the change.
        entitySharesService.updateEntityShares(GRNType.create(entityType), entityId, request, getCurrentUser());
    }
}
