/*
 * REST endpoint, POST at team-sync/test/backend, that tests a team-sync backend configuration and
 * returns the result as JSON. It needs authentication and the teamsynctestbackend:execute
 * permission. When the request names a stored authentication service backend, the endpoint also
 * checks read access to that backend and to any team-sync backend tied to it. Only then does it
 * hand the request to TeamSyncBackendTestService.
 */
package org.zennoren.plugins.security.teams.sync.test;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Path("/team-sync/test")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "TeamSync/Backends/test", description = "Test team sync backend configuration")
@RequiresAuthentication
public class TeamSyncTestsResource extends RestResource implements PluginRestResource {

    private final TeamSyncBackendTestService backendTestService;
    private final DBAuthServiceBackendService authServiceBackendService;
    private final DBTeamSyncBackendsService teamSyncBackendsService;

    @Inject
    public TeamSyncTestsResource(TeamSyncBackendTestService backendTestService,
                                 DBAuthServiceBackendService authServiceBackendService,
                                 DBTeamSyncBackendsService teamSyncBackendsService) {
        this.backendTestService = backendTestService;
        this.authServiceBackendService = authServiceBackendService;
        this.teamSyncBackendsService = teamSyncBackendsService;
    }

    @POST
    @Path("backend")
    @Operation(summary = "Test team-sync backend configuration")
    @RequiresPermissions("teamsynctestbackend:execute")
    @NoAuditEvent("Test resource - doesn't change any data")
    public Response test(@RequestBody(required = true) @NotNull TeamSyncTestBackendRequest request) {
        // Without an id no stored configuration is involved, so only the execute permission
        // applies.
        if (request.authServiceBackendId().isPresent()) {
            final String authServiceBackendId = request.authServiceBackendId().get();
            checkPermission("authservicebackend:read", authServiceBackendId);

            // An unknown id ends the request with 404 Not Found through NotFoundException, instead
            // of testing without stored config.
            final AuthServiceBackendDTO authServiceBackend = authServiceBackendService.get(authServiceBackendId)
                    .orElseThrow(() -> new NotFoundException("Couldn't find authentication service backend: " + authServiceBackendId));

            TeamSyncBackendDTO teamSyncBackend = teamSyncBackendsService.getForAuthService(authServiceBackend).orElse(null);
            // A missing team-sync backend is not an error; only an existing one needs the read
            // permission, checked against its own id.
            if (teamSyncBackend != null) {
                checkPermission("teamsyncbackend:read", teamSyncBackend.id());
            }
        }

        final TeamSyncBackendTestResult result = backendTestService.test(request);
        // A completed test is returned as 200 OK whether it passed or failed; the outcome is
        // carried in the result body.
        return Response.ok(result).build();
    }

}
