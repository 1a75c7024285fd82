/*
 * Exposes one POST endpoint that starts a team sync for an authentication service and returns the
 * sync result as the response body. The license check comes first and answers 402 Payment
 * Required. Then come read permission on the service id, a lookup answering 404 if the service is
 * missing, and, only when a team sync configuration exists, read and execute permission on that
 * configuration's id. The resolved service is then handed to TeamSyncService.triggerSync. When no
 * configuration exists, no backend permission is checked, and the service returns a success result
 * saying there is no team-sync configuration.
 */
package org.zennoren.plugins.security.teams.sync;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.security.TeamsLicenseCheck;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Path("/team-sync")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "TeamSync", description = "Manage team sync")
@RequiresAuthentication
public class TeamSyncResource extends RestResource implements PluginRestResource {
    private final TeamSyncService teamSyncService;
    private final DBAuthServiceBackendService authServiceBackendService;
    private final DBTeamSyncBackendsService teamSyncBackendsService;
    private final TeamsLicenseCheck teamsLicenseCheck;

    @Inject
    public TeamSyncResource(TeamSyncService teamSyncService,
                            DBAuthServiceBackendService authServiceBackendService,
                            DBTeamSyncBackendsService teamSyncBackendsService,
                            TeamsLicenseCheck teamsLicenseCheck) {
        this.teamSyncService = teamSyncService;
        this.authServiceBackendService = authServiceBackendService;
        this.teamSyncBackendsService = teamSyncBackendsService;
        this.teamsLicenseCheck = teamsLicenseCheck;
    }

    @POST
    @Consumes({MediaType.WILDCARD})
    @Path("trigger/{authServiceId}")
    @Operation(summary = "Trigger team sync for the given authentication service backend")
    @AuditEvent(type = "security:team-sync-backend:trigger")
    public Response triggerSync(@Parameter(name = "authServiceId", required = true) @PathParam("authServiceId") @NotBlank String authServiceId) {
        // Runs before the permission checks, so without a valid license every caller gets 402,
        // whatever their rights.
        if (!teamsLicenseCheck.isValid()) {
            throw new ClientErrorException("No valid enterprise license found.", Response.Status.PAYMENT_REQUIRED);
        }

        checkPermission("authservicebackend:read", authServiceId);

        final AuthServiceBackendDTO authServiceBackend = authServiceBackendService.get(authServiceId)
                .orElseThrow(() -> new NotFoundException("Couldn't find authentication service: " + authServiceId));
        final Optional<TeamSyncBackendDTO> teamSyncBackend = teamSyncBackendsService.getForAuthService(authServiceBackend);
        // Backend permissions apply only when a configuration exists, and both read and execute
        // must pass.
        if (teamSyncBackend.isPresent()) {
            checkPermission("teamsyncbackend:read", teamSyncBackend.get().id());
            checkPermission("teamsyncbackend:execute", teamSyncBackend.get().id());
        }

        // Passing the resolved DTO rather than the id lets the service skip a second lookup of the
        // authentication service.
        return Response.ok(teamSyncService.triggerSync(authServiceBackend)).build();
    }
}
