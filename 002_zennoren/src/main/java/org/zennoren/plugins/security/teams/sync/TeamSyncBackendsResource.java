/*
 * Serves REST endpoints under /team-sync/services/{authServiceId}/backend that read, create,
 * update and delete the team sync configuration tied to one authentication service, and list the
 * teams synced from it. Each handler first checks read permission on the authentication service id
 * and resolves that service, answering 404 when it is absent. Handlers that act on an existing
 * configuration then load it and check a second permission against the configuration's own id.
 * Create and update validate the submitted DTO and bind it to the resolved service before saving,
 * and every single-object response wraps the entity under a "backend" key. The teams listing adds
 * role and user title maps and hides names the caller may not read.
 */
package org.zennoren.plugins.security.teams.sync;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.rest.ValidationFailureException;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.users.UserService;
import org.graylog2.users.RoleService;

@Path("/team-sync/services/{authServiceId}/backend")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Tag(name = "TeamSync/Backends", description = "Manage team sync backend configuration")
@RequiresAuthentication
public class TeamSyncBackendsResource extends RestResource implements PluginRestResource {
    /**
     * Fields the teams search query may filter on.
     */
    private static final ImmutableMap<String, SearchQueryField> SEARCH_FIELD_MAPPING = ImmutableMap.<String, SearchQueryField>builder()
            .put("name", SearchQueryField.create("name"))
            .put("description", SearchQueryField.create("description"))
            .build();

    private final DBTeamSyncBackendsService teamSyncService;
    private final TeamsService teamsService;
    private final RoleService roleService;
    private final DBAuthServiceBackendService authBackendService;
    private final UserService userService;
    private final SearchQueryParser teamsSearchQueryParser;

    @Inject
    public TeamSyncBackendsResource(DBTeamSyncBackendsService teamSyncService,
                                    TeamsService teamsService,
                                    RoleService roleService,
                                    DBAuthServiceBackendService authBackendService,
                                    UserService userService) {
        this.teamSyncService = teamSyncService;
        this.teamsService = teamsService;
        this.roleService = roleService;
        this.authBackendService = authBackendService;
        this.userService = userService;
        // The parser is built once per instance from the field mapping, and unqualified search
        // terms are matched against "name".
        this.teamsSearchQueryParser = new SearchQueryParser("name", SEARCH_FIELD_MAPPING);
    }

    @GET
    @Operation(summary = "Returns the team sync backend for the given authentication service")
    public Response get(@Parameter(name = "authServiceId", required = true) @PathParam("authServiceId") @NotBlank String authServiceId) {
        // Runs before the lookup, so a caller without read access on this id is rejected before
        // learning whether the service exists.
        checkPermission("authservicebackend:read", authServiceId);

        final AuthServiceBackendDTO authServiceBackend = loadAuthServiceBackend(authServiceId);

        final TeamSyncBackendDTO teamSyncBackend = loadTeamSyncBackend(authServiceBackend);

        // This check can only happen after loading, because it targets the team sync backend's own
        // id, not the authentication service id.
        checkPermission("teamsyncbackend:read", teamSyncBackend.id());

        return toResponse(teamSyncBackend);
    }


    /**
     * Needs both the class-wide create permission and read access on the authentication service.
     */
    @POST
    @Operation(summary = "Creates a new team sync backend configuration for the given authentication service")
    @RequiresPermissions("teamsyncbackend:create")
    @AuditEvent(type = "security:team-sync-backend:create")
    public Response create(@Parameter(name = "authServiceId", required = true) @PathParam("authServiceId") @NotBlank String authServiceId,
                           @RequestBody(required = true) @NotNull TeamSyncBackendDTO newTeamSyncBackend) {
        checkPermission("authservicebackend:read", authServiceId);

        // Validation happens before any lookup, so an invalid body fails validation even when the
        // authentication service is unknown.
        validateConfig(newTeamSyncBackend);

        final AuthServiceBackendDTO authServiceBackend = loadAuthServiceBackend(authServiceId);

        // Only one configuration may exist per authentication service, so an existing one produces
        // 409 Conflict instead of being overwritten.
        if (teamSyncService.getForAuthService(authServiceBackend).isPresent()) {
            throw new ClientErrorException("Team sync config for authentication service <" + authServiceId + "> already exists", Response.Status.CONFLICT);
        }

        // The body is bound to the resolved authentication service before saving, and the stored
        // DTO returned by save is sent back.
        return toResponse(
                teamSyncService.save(
                        newTeamSyncBackend.forAuthServiceBackend(authServiceBackend)
                )
        );
    }

    /**
     * Carries no class-level permission annotation; authorisation comes from the two
     * checkPermission calls, the second on the loaded backend's id.
     */
    @PUT
    @Operation(summary = "Updates the team sync backend configuration for the given authentication service")
    @AuditEvent(type = "security:team-sync-backend:update")
    public Response update(@Parameter(name = "authServiceId", required = true) @PathParam("authServiceId") @NotBlank String authServiceId,
                           @RequestBody(required = true) @NotNull TeamSyncBackendDTO updatedTeamSyncBackend) {
        checkPermission("authservicebackend:read", authServiceId);

        validateConfig(updatedTeamSyncBackend);

        final AuthServiceBackendDTO authServiceBackend = loadAuthServiceBackend(authServiceId);

        final TeamSyncBackendDTO teamSyncBackend = loadTeamSyncBackend(authServiceBackend);

        checkPermission("teamsyncbackend:edit", teamSyncBackend.id());

        return toResponse(
                teamSyncService.save(
                        updatedTeamSyncBackend.withId(teamSyncBackend.id()).forAuthServiceBackend(authServiceBackend)
                )
        );
    }

    /**
     * A void method, so success returns an empty response; absent service or configuration gives
     * 404 before any delete is attempted.
     */
    @DELETE
    @Operation(summary = "Deletes the team sync backend configuration for the given authentication service")
    @AuditEvent(type = "security:team-sync-backend:delete")
    public void delete(@Parameter(name = "authServiceId", required = true) @PathParam("authServiceId") @NotBlank String authServiceId) {
        checkPermission("authservicebackend:read", authServiceId);

        final AuthServiceBackendDTO authServiceBackend = loadAuthServiceBackend(authServiceId);

        final TeamSyncBackendDTO teamSyncBackend = loadTeamSyncBackend(authServiceBackend);

        checkPermission("teamsyncbackend:delete", teamSyncBackend.id());

        // A false result is reported as 500, since the configuration was found just before the
        // delete.
        if (!teamSyncService.deleteForAuthService(authServiceBackend)) {
            throw new InternalServerErrorException("Couldn't delete team sync backend for authentication service: " + authServiceId);
        }
    }


    /**
     * Returns teams, not users, with defaults page 1, 50 per page, empty query, sorted by name
     * ascending.
     */
    @GET
    @Path("teams")
    @Operation(summary = "Get paginated teams for the given authentication service backend")
    @RequiresPermissions("team:read")
    public PaginatedResponse<TeamDTO> getUsers(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                               @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                               @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                               @Parameter(name = "sort", description = "The field to sort the result on", required = true,
                                                       schema = @Schema(allowableValues = {"name", "description"})) @DefaultValue("name") @QueryParam("sort") String sort,
                                               @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"})) @DefaultValue("asc") @QueryParam("order") SortOrder order,
                                               @Parameter(name = "authServiceId", required = true) @PathParam("authServiceId") @NotBlank String authServiceId) {
        checkPermission("authservicebackend:read", authServiceId);

        final AuthServiceBackendDTO authServiceBackend = loadAuthServiceBackend(authServiceId);

        // The query is parsed first, so a malformed query fails with 400 before any lookup. Only
        // teams recorded as synced for this service's id are returned.
        final PaginatedList<TeamDTO> teamsList = teamsService.findPaginatedSyncedForAuthService(parseSearchQuery(query), page, perPage, sort, order, authServiceBackend.id());
        // The context maps let clients show role and user titles for the ids held in the returned
        // page's teams.
        return PaginatedResponse.create("teams", teamsList, query, ImmutableMap.of("roles", createRoleContext(teamsList.delegate()),
                "users", createUserContext(teamsList.delegate())));
    }


    private Map<String, Object> createRoleContext(List<TeamDTO> teamsList) {
        // Role ids are deduplicated across the page, e.g. teams with roles {a,b} and {b} give one
        // lookup for {a,b}.
        final Set<String> roleIds = teamsList.stream()
                .flatMap(team -> team.roles().stream())
                .collect(Collectors.toSet());
        try {
            // Each role id maps to {"title": name} when the caller may read that role by name,
            // otherwise to "unknown".
            return roleService.findIdMap(roleIds).values().stream()
                    .map(role -> Maps.immutableEntry(role.getId(),
                            Collections.singletonMap("title", isPermitted("roles:read", role.getName()) ? role.getName() : "unknown")))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } catch (NotFoundException e) {
            // A lookup failure becomes 404 and lists every requested role id, not just the missing
            // ones.
            throw new jakarta.ws.rs.NotFoundException("Couldn't find roles: " + roleIds);
        }
    }

    private Map<String, Object> createUserContext(List<TeamDTO> teamsList) {
        final Set<String> userIds = teamsList.stream()
                .flatMap(t -> t.users().stream())
                .collect(Collectors.toSet());
        // Users are collected the same way, but permission is checked by user id, not name. Ids
        // that loadByIds does not return simply have no entry.
        return userService.loadByIds(userIds).stream()
                .map(user -> Maps.immutableEntry(user.getId(),
                        Collections.singletonMap("title", isPermitted("users:read", user.getId()) ? user.getName() : "unknown")))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private SearchQuery parseSearchQuery(String query) {
        try {
            // An IllegalArgumentException from the parser becomes 400 with the parser's message.
            return teamsSearchQueryParser.parse(query);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid argument in search query: " + e.getMessage());
        }
    }

    private AuthServiceBackendDTO loadAuthServiceBackend(String authServiceBackendId) {
        // An empty Optional becomes 404 naming the requested id.
        return authBackendService.get(authServiceBackendId)
                .orElseThrow(() -> new jakarta.ws.rs.NotFoundException("Couldn't find authentication service: " + authServiceBackendId));
    }

    private TeamSyncBackendDTO loadTeamSyncBackend(AuthServiceBackendDTO authServiceBackend) {
        // Shared by get, update and delete, so each answers 404 when the service has no team sync
        // configuration.
        return teamSyncService.getForAuthService(authServiceBackend)
                .orElseThrow(() -> new jakarta.ws.rs.NotFoundException("Couldn't find team sync backend for authentication service: " + authServiceBackend.id()));
    }

    private Response toResponse(Object entity) {
        // Always 200, with the entity as the only value under "backend".
        return Response.ok(Collections.singletonMap("backend", entity)).build();
    }

    private void validateConfig(TeamSyncBackendDTO config) {
        // The DTO validates itself, and a failed result is thrown whole so the caller receives
        // every failure it holds.
        ValidationResult validationResult = config.validate();

        if (validationResult.failed()) {
            throw new ValidationFailureException(validationResult);
        }
    }
}
