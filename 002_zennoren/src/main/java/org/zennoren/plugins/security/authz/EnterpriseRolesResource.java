/*
 * Serves REST endpoints under /authz/roles that link roles to teams. A paginated listing shows
 * which teams hold a role, filtered by a name/description search and by the caller's team read
 * permission. Two update endpoints first check the teams license and then hand off to
 * updateTeamRole, passing either Set::add or Set::remove along with an audit type. That method
 * confirms the role exists and that the caller may assign it. It then checks per-team permission
 * for each team, rewrites the team's role set, saves the team, and sends one audit event per team.
 * The search parser is built once in the constructor and reused.
 */
package org.zennoren.plugins.security.authz;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAllowedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Objects;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.security.TeamsLicenseCheck;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.security.UserContext;
import org.zennoren.security.authzroles.AuthzRoleDTO;
import org.zennoren.security.authzroles.PaginatedAuthzRolesService;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.database.ValidationException;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;

@RequiresAuthentication
@PublicCloudAPI
@Tag(name = "Authz/Roles/Teams", description = "Role management for teams")
@Path("/authz/roles")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class EnterpriseRolesResource extends RestResource implements PluginRestResource {
    /**
     * Only these two fields are searchable; the keys are the names users type in queries.
     */
    protected static final ImmutableMap<String, SearchQueryField> TEAM_SEARCH_FIELD_MAPPING =
            ImmutableMap.<String, SearchQueryField>builder()
                    .put("name", SearchQueryField.create("name"))
                    .put("description", SearchQueryField.create("description"))
                    .build();

    private final SearchQueryParser teamSearchQueryParser;
    private final TeamsService teamsService;
    private final PaginatedAuthzRolesService roleService;
    private final AuditEventSender auditEventSender;
    private final TeamsLicenseCheck teamsLicenseCheck;

    @Inject
    public EnterpriseRolesResource(TeamsService teamsService,
                                   PaginatedAuthzRolesService roleService,
                                   AuditEventSender auditEventSender,
                                   TeamsLicenseCheck teamsLicenseCheck) {
        this.teamsService = teamsService;
        this.roleService = roleService;
        this.auditEventSender = auditEventSender;

        this.teamsLicenseCheck= teamsLicenseCheck;

        // Terms without a field prefix are matched against name.
        this.teamSearchQueryParser = new SearchQueryParser("name", TEAM_SEARCH_FIELD_MAPPING);
    }

    @GET
    @Operation(summary = "Get a paginated list of teams for a role")
    @Path("/{roleId}/teams")
    public PaginatedResponse<TeamDTO> getUsersForRole(@Parameter(name = "roleId") @PathParam("roleId") @NotBlank String roleId,
                                                      @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                      @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                      @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                      @Parameter(name = "sort", description = "The field to sort the result on",
                                                              required = true, schema = @Schema(allowableValues = {"name", "description"})) @DefaultValue("name") @QueryParam("sort") String sort,
                                                      @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"})) @DefaultValue("asc") @QueryParam("order") SortOrder order) {

        // An unknown role here raises IllegalArgumentException, unlike the ValidationException
        // raised by the update path.
        final AuthzRoleDTO role = roleService.get(roleId)
                .orElseThrow(() -> new IllegalArgumentException("Could not find Role with id: " + roleId));
        // Read permission is checked against the role's name, not its ID.
        checkPermission("roles:read", role.name());

        final SearchQuery searchQuery = parseSearchQuery(teamSearchQueryParser, query);
        // The predicate drops teams the caller cannot read, so the page holds only readable teams
        // holding roleId.
        final PaginatedList<TeamDTO> result = teamsService.findPaginatedForRole(searchQuery,
                (team) -> isPermitted("team:read", team.id()),
                page, perPage, sort, order, roleId);
        // The list is returned under the key teams, with the original query string echoed back.
        return PaginatedResponse.create("teams", result, query);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @NoAuditEvent("will be handled in the function body")
    @AuditEvent(type = "security:team:update")
    @Path("/{roleId}/teams/add")
    @Operation(summary = "Assign a role to many teams")
    public void addRoleToTeams(@Parameter(name = "roleId") @PathParam("roleId") @NotBlank String roleId,
                               @Parameter(name = "teamIds") Set<String> teamIds,
                               @Context UserContext userContext) throws ValidationException {
        // An unlicensed installation is rejected with 402 before any role or team is looked up.
        checkLicense();
        // Set::add fits UpdateRoles because it takes the set and the role ID and returns a
        // boolean.
        updateTeamRole(roleId, teamIds, Set::add, userContext, "security:team:addroles");
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @NoAuditEvent("will be handled in the function body")
    @AuditEvent(type = "security:team:update")
    @Path("/{roleId}/teams/remove")
    @Operation(summary = "Remove a role from a team")
    public void removeRoleFromTeam(@Parameter(name = "roleId") @PathParam("roleId") @NotBlank String roleId,
                                      @Parameter(name = "teamId") String teamId,
                                      @Context UserContext userContext) throws ValidationException {
        checkLicense();
        // The single team ID is wrapped in a one-element set so both endpoints share one update
        // path.
        updateTeamRole(roleId, ImmutableSet.of(teamId), Set::remove, userContext, "security:team:removeroles");
    }

    private void updateTeamRole(String roleId, Set<String> teamIds, UpdateRoles roleUpdater, UserContext userContext, String auditType) throws ValidationException {
        // A missing role stops the call before any permission or team is touched.
        final AuthzRoleDTO roleDTO = roleService.get(roleId)
                .orElseThrow(() -> new ValidationException("Could not find Role with id: " + roleId));

        // Assign permission is checked once on the role's name, then per team below.
        checkPermission("roles:assign", roleDTO.name());
        // Teams are handled one at a time. If a later team fails its permission check or is not
        // found, the exception stops the loop, but earlier teams stay saved and audited.
        teamIds.forEach(teamId -> {
            // The team check goes through the request's UserContext, keyed by team ID.
            if (!userContext.isPermitted("team:rolesedit", teamId)) {
                throw new ForbiddenException("Missing permissions to access a team with id: " + teamId);
            }

            final TeamDTO teamDTO = loadTeam(teamId);
            // The set taken from the DTO is changed in place and then passed to the builder.
            final Set<String> roles = teamDTO.roles();
            // The boolean result is ignored: adding a role the team already has, or removing one
            // it lacks, leaves the set unchanged, yet the team is still saved and audited.
            roleUpdater.update(roles, roleId);
            final TeamDTO newTeamDTO = teamDTO.toBuilder()
                    .roles(roles)
                    .build();
            teamsService.createOrUpdate(newTeamDTO);

            // Audit!
            AuditActor actor = AuditActor.user(userContext.getUser().getName());
            // Each audit entry records the team ID, which must be non-null after saving, plus the
            // team name, the acting user and the role name under the key roles.
            auditEventSender.success(actor, auditType,
                    ImmutableMap.of(
                            "teamId", Objects.requireNonNull(newTeamDTO.id()),
                            "teamName", newTeamDTO.name(),
                            "username", userContext.getUser().getName(),
                            "roles", roleDTO.name()
                    ));
        });
    }


    /**
     * Turns parser argument errors into 400 responses that include the parser's message.
     */
    private SearchQuery parseSearchQuery(SearchQueryParser parser, String query) {
        try {
            return parser.parse(query);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid argument in search query: " + e.getMessage());
        }
    }

    /**
     * An unknown team ID becomes a 404 naming the ID.
     */
    private TeamDTO loadTeam(@NotEmpty String teamId) {
        return teamsService.get(teamId)
                .orElseThrow(() -> new NotFoundException("Team <" + teamId + "> doesn't exist"));
    }

    private void checkLicense() {
        // A failed license check throws 402 Payment Required rather than 403.
        if (!teamsLicenseCheck.isValid()) {
            throw new ClientErrorException("No valid enterprise license found.", Response.Status.PAYMENT_REQUIRED);
        }
    }

    /**
     * Abstracts the set operation so adding and removing share updateTeamRole; implementations
     * change the given set in place.
     */
    interface UpdateRoles {
        boolean update(Set<String> roles, String roleid);
    }
}
