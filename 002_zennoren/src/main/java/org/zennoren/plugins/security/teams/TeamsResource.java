/*
 * Serves the REST endpoints under /teams: creating, updating and deleting teams, adding and
 * removing members, and listing teams, their members, their roles and the entities shared with a
 * team. Each write endpoint calls checkLicense before its own permission checks, validation or
 * writes. Write endpoints then load the team through loadTeam, which turns a missing team into a
 * 404. Create and update gather every problem into one ValidationResult and answer 400 with it, so
 * the caller sees all errors together. Membership changes write their audit events by hand, one
 * per user and team. List endpoints parse the free-text query with a parser built for that
 * entity's fields and turn bad syntax into a 400.
 */
package org.zennoren.plugins.security.teams;

import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.plugins.security.TeamsLicenseCheck;
import org.zennoren.security.UserContext;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authzroles.AuthzRoleDTO;
import org.zennoren.security.authzroles.PaginatedAuthzRolesService;
import org.zennoren.security.entities.EntityDescriptor;
import org.zennoren.security.shares.CreateEntityRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.zennoren.security.shares.GranteeSharesService;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.database.Persisted;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.users.UserService;
import org.graylog2.users.PaginatedUserService;
import org.graylog2.users.UserOverviewDTO;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Every endpoint needs an authenticated caller. Only create and getListForUsername carry a
 * method-level permission annotation; the other endpoints check permissions inside the method,
 * with the team id as the permission instance.
 */
@RequiresAuthentication
@PublicCloudAPI
@Tag(name = "Teams", description = "Manage Teams")
@Path("/teams")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TeamsResource extends RestResource implements PluginRestResource {
    /**
     * Team queries may only name these fields; the team parser built in the constructor pairs this
     * mapping with "name".
     */
    protected static final ImmutableMap<String, SearchQueryField> TEAM_SEARCH_FIELD_MAPPING
            = ImmutableMap.<String, SearchQueryField>builder()
            .put("name", SearchQueryField.create("name"))
            .put("description", SearchQueryField.create("description"))
            .build();

    /**
     * Fields allowed in member queries for a team; the user parser pairs this mapping with
     * "username".
     */
    protected static final ImmutableMap<String, SearchQueryField> USER_SEARCH_FIELD_MAPPING
            = ImmutableMap.<String, SearchQueryField>builder()
            .put("username", SearchQueryField.create("username"))
            .put("full_name", SearchQueryField.create("full_name"))
            .put("email", SearchQueryField.create("email"))
            .build();

    /**
     * Fields allowed in role queries for a team; the role parser pairs this mapping with "name".
     */
    protected static final ImmutableMap<String, SearchQueryField> ROLE_SEARCH_FIELD_MAPPING
            = ImmutableMap.<String, SearchQueryField>builder()
            .put("name", SearchQueryField.create("name"))
            .put("description", SearchQueryField.create("description"))
            .build();

    private final TeamsService teamsService;
    private final DBAuthServiceBackendService authService;
    private final SearchQueryParser teamSearchQueryParser;
    private final UserService userService;
    private final SearchQueryParser userSearchQueryParser;
    private final SearchQueryParser roleSearchQueryParser;
    private final PaginatedUserService paginatedUserService;
    private final GranteeSharesService granteeSharesService;
    private final GRNRegistry grnRegistry;
    private final PaginatedAuthzRolesService roleService;
    private final AuditEventSender auditEventSender;
    private final TeamsLicenseCheck teamsLicenseCheck;
    private final EntitySharesService entitySharesService;

    @Inject
    public TeamsResource(TeamsService teamsService,
                         DBAuthServiceBackendService authService,
                         PaginatedUserService paginatedUserService,
                         UserService userService,
                         GranteeSharesService granteeSharesService,
                         GRNRegistry grnRegistry,
                         PaginatedAuthzRolesService roleService,
                         AuditEventSender auditEventSender,
                         TeamsLicenseCheck teamsLicenseCheck,
                         EntitySharesService entitySharesService) {
        this.teamsService = teamsService;
        this.authService = authService;
        this.paginatedUserService = paginatedUserService;
        this.userService = userService;
        this.granteeSharesService = granteeSharesService;
        this.grnRegistry = grnRegistry;
        this.roleService = roleService;
        this.auditEventSender = auditEventSender;
        this.teamsLicenseCheck = teamsLicenseCheck;
        this.entitySharesService = entitySharesService;
        // The three parsers are built once per resource from the static mappings, so all requests
        // share the same allowed field set for each entity.
        teamSearchQueryParser = new SearchQueryParser("name", TEAM_SEARCH_FIELD_MAPPING);
        userSearchQueryParser = new SearchQueryParser("username", USER_SEARCH_FIELD_MAPPING);
        roleSearchQueryParser = new SearchQueryParser("name", ROLE_SEARCH_FIELD_MAPPING);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a new team")
    @AuditEvent(type = "security:team:create")
    @RequiresPermissions("team:create")
    public Response create(@Parameter(name = "JSON Body") final CreateEntityRequest<TeamDTO> createEntityRequest,
                           @Context UserContext userContext) {
        final var dto = createEntityRequest.entity();
        // The license is checked before validation, so an unlicensed caller gets 402 even when the
        // body is also invalid.
        checkLicense();

        // All three validators add to the same result instead of throwing, so a single 400 lists
        // unknown users, unknown roles and type errors together.
        final var result = new ValidationResult();
        validateType(result, dto);
        validateUsers(result, dto);
        // On create every requested role is checked, including roles:assign for each one; update
        // only checks roles that change.
        validateRoles(result, dto.roles());

        if (result.failed()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }

        // Shares are applied only after the team exists, because the share target is built from
        // the id the service gave the new team.
        TeamDTO newDto = teamsService.createTeam(dto, getCurrentUser());
        createEntityRequest.shareRequest().ifPresent(shareRequest ->
                entitySharesService.updateEntityShares(TeamGRNTypes.TEAM, newDto.id(), shareRequest, userContext.getUser())
        );
        return Response.ok().entity(newDto).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update a team")
    @AuditEvent(type = "security:team:update")
    @Path("{teamId}")
    public Response update(@Parameter(name = "teamId") @PathParam("teamId") @NotBlank String teamId,
                           @Parameter(name = "JSON Body") final TeamDTO dto) {
        checkLicense();
        checkPermission("team:edit", teamId);

        final var savedTeam = loadTeam(teamId);

        final var result = new ValidationResult();

        // A mismatch between path and body id is recorded as an error rather than thrown, so it is
        // reported together with the user and role errors.
        if (!teamId.equals(dto.id())) {
            result.addError("id", "Team IDs don't match");
        }

        validateUsers(result, dto);

        // Pull roles which should change
        final var updatedRoles = Sets.symmetricDifference(savedTeam.roles(), dto.roles());
        // When the role set is unchanged, neither team:rolesedit nor roles:assign is required, so
        // a caller with only team:edit can still change other fields.
        if (!updatedRoles.isEmpty()) {
            // If change roles, we need "team:rolesedit"
            checkPermission("team:rolesedit", teamId);
            // Let's validate them to error is some role cannot be assigned by this user/not present
            validateRoles(result, updatedRoles);
        }

        if (result.failed()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }

        // SYNCED team updates only their role as it's impossible to add a member to synced team.
        return switch (savedTeam.type()) {
            // An INTERNAL team is stored exactly as sent in the body.
            case INTERNAL -> Response.ok().entity(teamsService.createOrUpdate(dto)).build();
            // A SYNCED team keeps its saved state and takes only the role set from the body; any
            // name or member changes in the body are dropped.
            case SYNCED -> {
                final var updatedTeam = savedTeam.toBuilder().roles(dto.roles()).build();
                yield Response.ok().entity(teamsService.createOrUpdate(updatedTeam)).build();
            }
            default -> throw new IllegalStateException("Unexpected value: " + savedTeam.type());
        };
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Add a members to a team")
    @NoAuditEvent("will be handled in the function body")
    @Path("{teamId}/members")
    public Response addMember(@Parameter(name = "teamId") @PathParam("teamId") @NotBlank String teamId,
                              @Parameter(name = "userIds") Set<String> userIds) {
        checkLicense();
        checkPermission("team_users:edit", teamId);

        final var teamDTO = loadTeam(teamId);
        // Only INTERNAL teams may gain members here; any other type gets a 403 before any user is
        // touched.
        ensureInternalTeam(teamDTO, "Modification of a non-INTERNAL team is not allowed");

        // A one-element array serves as a mutable holder because the lambda can only capture
        // effectively final locals. Each addMember call gets the team returned by the previous
        // call, so members build up. For example, with ids {u1, u2} the first call returns the
        // team with u1 and the second adds u2 to that result.
        final TeamDTO[] currentTeam = {teamDTO};
        userIds.forEach(userId -> {
            // An unknown user id throws a 404 partway through the loop; users handled earlier in
            // the loop stay added and audited. The order follows the iteration order of the Set.
            final var user = loadUser(userId);
            final var modifiedTeam = teamsService.addMember(currentTeam[0], userId);
            currentTeam[0] = modifiedTeam;
            // The method is marked NoAuditEvent, so one audit entry is written per added user
            // instead.
            createMembershipModificationAuditLogEntry(user, modifiedTeam, "security:team:adduser");
        });

        // With an empty id set, the team is returned as loaded, unchanged.
        return Response.ok().entity(currentTeam[0]).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @NoAuditEvent("will be handled in the function body")
    @Operation(summary = "Add a user to a set of teams")
    @Path("{userId}/teams")
    public Response addMemberToTeams(@Parameter(name = "userId") @PathParam("userId") @NotBlank String userId,
                                     @Parameter(name = "teams") Set<String> teamIds) {
        checkLicense();

        // The user is loaded once before the loop, so an unknown user fails with 404 before any
        // team is changed.
        final var user = loadUser(userId);

        teamIds.forEach(teamId -> {
            // Permission is checked per team inside the loop, so a 403 or 404 on a later team
            // leaves the earlier teams already changed.
            checkPermission("team_users:edit", teamId);

            final var teamDTO = loadTeam(teamId);
            ensureInternalTeam(teamDTO, "Modification of a non-INTERNAL team is not allowed");

            // Each team is loaded fresh and changed on its own, unlike addMember, which chains one
            // team through all calls.
            final var modifiedTeam = teamsService.addMember(teamDTO, userId);
            createMembershipModificationAuditLogEntry(user, modifiedTeam, "security:team:adduser");
        });

        return Response.ok().build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Remove a member from a team")
    @NoAuditEvent("will be handled in the function body")
    @Path("{teamId}/members/{userId}")
    public Response removeMember(@Parameter(name = "teamId") @PathParam("teamId") @NotBlank String teamId,
                                 @Parameter(name = "userId") @PathParam("userId") @NotBlank String userId) {
        checkLicense();
        checkPermission("team_users:edit", teamId);

        // Both the team and the user are loaded before the type check, so a missing team or user
        // gives 404 even when the team is not INTERNAL.
        final var teamDTO = loadTeam(teamId);
        final var user = loadUser(userId);

        ensureInternalTeam(teamDTO, "Modification of a non-INTERNAL team is not allowed");
        final var modifiedTeam = teamsService.removeMember(teamDTO, userId);
        createMembershipModificationAuditLogEntry(user, modifiedTeam, "security:team:removeuser");
        return Response.ok().entity(modifiedTeam).build();
    }

    @GET
    @Timed
    @Operation(summary = "Get a paginated list of all teams")
    @Produces(MediaType.APPLICATION_JSON)
    public PaginatedResponse<TeamDTO> getList(
            @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
            @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"name", "description"}))
            @DefaultValue("name") @QueryParam("sort") String sort,
            @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"}))
            @DefaultValue("asc") @QueryParam("order") SortOrder order,
            @Context UserContext userContext) {
        // Teams are filtered by a predicate over team ids that accepts a team when the caller
        // holds team:read for it or is a member of it.
        final PaginatedList<TeamDTO> result =
                teamsService.findPaginated(hasTeamPermissionOrMembershipPredicate(userContext, "team:read"),
                        parseSearchQuery(teamSearchQueryParser, query),
                        page,
                        perPage,
                        sort,
                        order);

        // The context maps user ids and role ids to {"title": name} for the teams on this page
        // only, so clients can show names instead of raw ids.
        return PaginatedResponse.create("teams",
                result,
                query,
                ImmutableMap.of("users", createUserContext(result.delegate()),
                        "roles", createRoleContext(result.delegate()))
        );
    }

    @GET
    @Timed
    @Path("member/{userId}")
    @Operation(summary = "Get a paginated list of teams containing a user")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermissions("team:read")
    public PaginatedResponse<TeamDTO> getListForUsername(
            @Parameter(name = "userId") @PathParam("userId") @NotEmpty String userId,
            @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
            @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"name", "description"}))
            @DefaultValue("name") @QueryParam("sort") String sort,
            @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"}))
            @DefaultValue("asc") @QueryParam("order") SortOrder order) {

        // Access rests only on the method-level team:read permission; the teams are not checked
        // one by one against the caller.
        final PaginatedList<TeamDTO> result = teamsService.findPaginatedForUser(parseSearchQuery(teamSearchQueryParser, query), page, perPage, sort, order, userId);

        return PaginatedResponse.create("teams", result, query);
    }

    @GET
    @Timed
    @Path("{teamId}/members")
    @Operation(summary = "Get a paginated list of users assigned to a team")
    @Produces(MediaType.APPLICATION_JSON)
    public PaginatedResponse<UserOverviewDTO> getListOfUsers(
            @Parameter(name = "teamId") @PathParam("teamId") @NotEmpty String teamId,
            @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
            @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"name", "full_name"}))
            @DefaultValue("username") @QueryParam("sort") String sort,
            @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"}))
            @DefaultValue("asc") @QueryParam("order") SortOrder order,
            @Context UserContext userContext) {

        // Listing members needs team_users:list on this team or membership in it; the predicate is
        // built and tested once for this id.
        if (!hasTeamPermissionOrMembershipPredicate(userContext, "team_users:list").test(teamId)) {
            throw new ForbiddenException("Missing permissions to access a team with id: " + teamId);
        }

        // The team is loaded only after the permission check; its user id set limits which users
        // the paginated user query can return.
        final PaginatedList<UserOverviewDTO> result =
                paginatedUserService.findPaginatedByUserId(parseSearchQuery(userSearchQueryParser, query), page, perPage, sort, order, loadTeam(teamId).users());

        return PaginatedResponse.create("users", result, query);
    }

    @GET
    @Timed
    @Path("{teamId}/roles")
    @Operation(summary = "Get a paginated list of roles assigned to a team")
    @Produces(MediaType.APPLICATION_JSON)
    public PaginatedResponse<AuthzRoleDTO> getListOfRoles(
            @Parameter(name = "teamId") @PathParam("teamId") @NotEmpty String teamId,
            @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
            @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"name", "description"}))
            @DefaultValue("name") @QueryParam("sort") String sort,
            @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"}))
            @DefaultValue("asc") @QueryParam("order") SortOrder order,
            @Context UserContext userContext) {
        // Allows the call when the caller holds team:read for this team or is a member; otherwise
        // 403.
        checkTeamPermissions(teamId, userContext);

        final PaginatedList<AuthzRoleDTO> result =
                roleService.findPaginatedByIds(roleName -> true,
                        parseSearchQuery(roleSearchQueryParser, query),
                        page,
                        perPage,
                        sort,
                        order,
                        loadTeam(teamId).roles()
                );
        return PaginatedResponse.create("roles", result, query);
    }

    @DELETE
    @Path("{teamId}")
    @AuditEvent(type = "security:team:delete")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Delete a team")
    public void delete(@Parameter(name = "teamId") @PathParam("teamId") @NotBlank String teamId) {
        checkLicense();
        checkPermission("team:delete", teamId);

        // That will also validate if the team exists
        int deleted = teamsService.delete(teamId);
        // The service returns how many teams it removed; zero means no team had this id, which
        // becomes a 404.
        if (deleted < 1) {
            throw new NotFoundException("Could not delete team with id: " + teamId);
        }
    }

    @GET
    @Path("{teamId}")
    @Operation(summary = "Return shares for a team")
    public TeamDTO get(@Parameter(name = "teamId") @PathParam("teamId") @NotBlank String teamId) {
        // Only the team:read permission grants access here; unlike the shares and roles endpoints,
        // membership alone is not enough.
        checkPermission("team:read", teamId);
        return loadTeam(teamId);
    }

    @GET
    @Operation(summary = "Return shares for a team")
    @Path("shares/{teamId}")
    public PaginatedResponse<EntityDescriptor> get(@Parameter(name = "pagination parameters") @BeanParam PaginationParameters paginationParameters,
                                                   @Parameter(name = "teamId", required = true) @PathParam("teamId") @NotBlank String teamId,
                                                   @Parameter(name = "capability") @QueryParam("capability") @DefaultValue("") String capabilityFilter,
                                                   @Parameter(name = "entity_type") @QueryParam("entity_type") @DefaultValue("") String entityTypeFilter,
                                                   @Context UserContext userContext) {
        checkTeamPermissions(teamId, userContext);

        // loadTeam also gives a 404 for a missing team before any share lookup; the grantee GRN is
        // built from the stored team's id.
        final GRN grantee = grnRegistry.newGRN(TeamGRNTypes.TEAM, loadTeam(teamId).id());
        final GranteeSharesService.SharesResponse response = granteeSharesService.getPaginatedSharesFor(
                grantee,
                paginationParameters,
                capabilityFilter,
                entityTypeFilter
        );

        // The grantee's capabilities are returned in the response context under
        // "grantee_capabilities", next to the paginated entities.
        return PaginatedResponse.create("entities", response.paginatedEntities(), Collections.singletonMap("grantee_capabilities", response.capabilities()));
    }

    /**
     * Checks the permission through the passed UserContext; access is also allowed for members of
     * the team, and anyone else gets a 403.
     */
    private void checkTeamPermissions(String teamId, UserContext userContext) {
        if (!userContext.isPermitted("team:read", teamId) && !teamsService.isMember(teamId, userContext.getUserId())) {
            throw new ForbiddenException("Missing permissions to access a team with id: " + teamId);
        }
    }

    /**
     * The predicate is evaluated lazily, so each test call checks the permission and the
     * membership for the team id it is given.
     */
    private Predicate<String> hasTeamPermissionOrMembershipPredicate(UserContext userContext, String permission) {
        return teamId -> isPermitted(permission, teamId) || teamsService.isMember(teamId, userContext.getUserId());
    }

    /**
     * Used by every endpoint that needs the stored team, so a missing team always becomes a 404
     * with the id in the message.
     */
    private TeamDTO loadTeam(@NotEmpty String teamId) {
        return teamsService.get(teamId).orElseThrow(() -> new NotFoundException("Team <" + teamId + "> doesn't exist"));
    }

    /**
     * loadById returns null for an unknown id, which is turned into a 404 here.
     */
    private User loadUser(String userId) {
        final var user = userService.loadById(userId);
        if (user == null) {
            throw new NotFoundException("Cannot find user with name: " + userId);
        }
        return user;
    }

    /**
     * Only IllegalArgumentException from the parser is turned into a 400 carrying the parser's
     * message; other exceptions pass through unchanged.
     */
    private SearchQuery parseSearchQuery(SearchQueryParser parser, String query) {
        try {
            return parser.parse(query);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid argument in search query: " + e.getMessage());
        }
    }

    /**
     * Authentication backend types that may not back a SYNCED team, matched against the backend
     * config type.
     */
    private static final Set<String> FORBIDDEN_AUTH_BACKEND_TYPES = Set.of("ldap", "active-directory");

    /**
     * INTERNAL teams pass without checks here. Any other type needs a non-blank name and an
     * existing auth service whose type is not in the forbidden set. It also needs an auth service
     * UID equal to the name. For example, name "ops" with UID "ops" passes, but UID "Ops" fails
     * because the comparison is case-sensitive.
     */
    private void validateType(ValidationResult result, TeamDTO request) {
        if (TeamDTO.Type.INTERNAL == request.type()) {
            return;
        }

        if (StringUtils.isBlank(request.name())) {
            result.addError("name", "The team name can't be blank.");
        }

        // orElse(null) makes an absent id and a blank id produce the same error.
        if (StringUtils.isBlank(request.authServiceId().orElse(null))) {
            result.addError("type", "The authentication service ID must be set when type is SYNCED.");
        } else {
            final var authServiceId = request.authServiceId().get();
            final var authServiceBackend = authService.get(authServiceId);
            // The backend's type is checked only after it is found, so an unknown id reports just
            // its own error.
            if (authServiceBackend.isEmpty()) {
                result.addError("auth_service_id", f("The authentication service with ID <%s> doesn't exist.", authServiceId));
            } else if (FORBIDDEN_AUTH_BACKEND_TYPES.contains(authServiceBackend.get().config().type())) {
                result.addError("type", f("Creating SYNCED teams for following authentication service types is not allowed: %s", FORBIDDEN_AUTH_BACKEND_TYPES));
            } else {
                final var authServiceUid = request.authServiceUid().orElse(null);
                // The UID is checked only when the auth service exists and is allowed, so a
                // request reports at most one auth-service-related error.
                if (StringUtils.isBlank(authServiceUid)) {
                    result.addError("auth_service_uid", "The authentication service UID must be set when type is SYNCED.");
                } else if (!request.name().equals(authServiceUid)) {
                    result.addError("auth_service_uid", "The authentication service UID must be the same as the name if the type is SYNCED.");
                }
            }
        }
    }

    /**
     * Builds the set of all stored user ids and reports any requested id missing from it. The
     * unknown ids go both into the message and into the context under "users". An empty user set
     * never adds an error.
     */
    private void validateUsers(ValidationResult result, TeamDTO request) {
        final var allUsers = userService.loadAll().stream().map(Persisted::getId).collect(Collectors.toSet());
        final var unknownUsers = request.users().stream().filter(u -> !allUsers.contains(u)).collect(Collectors.toSet());
        if (!unknownUsers.isEmpty()) {
            result.addError("users", "The following users don't exist <" + unknownUsers + ">");
            result.addContext("users", unknownUsers);
        }
    }

    /**
     * The map is keyed by role id; its value for a role is used both as the roles:assign
     * permission instance and in the error output.
     */
    private void validateRoles(ValidationResult result, Set<String> updatedRoles) {
        final var rolesByIdAndName = roleService.getRolesByIdAndName();
        final var unknownRoleIds = updatedRoles.stream().filter(roleId -> !rolesByIdAndName.containsKey(roleId)).collect(Collectors.toSet());
        if (!unknownRoleIds.isEmpty()) {
            result.addError("roles", "The following roleIds don't exist < " + unknownRoleIds + ">");
            result.addContext("roles", unknownRoleIds);
            // If any of those don't exist - abort. The following checks require existing roles
            return;
        }

        // Collects the mapped values of roles the caller may not assign, so the error names them
        // instead of listing raw ids.
        final var forbiddenRoles = updatedRoles.stream()
                .filter(rolesByIdAndName::containsKey)
                .filter(roleId -> !isPermitted("roles:assign", rolesByIdAndName.get(roleId)))
                .map(rolesByIdAndName::get)
                .collect(Collectors.toSet());
        // An empty role set produces no error here, because both the unknown and forbidden sets
        // stay empty.
        if (!forbiddenRoles.isEmpty()) {
            result.addError("roles", "You do not have permission to assign or unassign the following roles: " + forbiddenRoles);
            result.addContext("roles", forbiddenRoles);
        }
    }

    /**
     * A wrong team type is answered with 403 rather than a validation error.
     */
    private void ensureInternalTeam(final TeamDTO team, final String message) {
        if (team.type() != TeamDTO.Type.INTERNAL) {
            throw new ForbiddenException(message);
        }
    }

    /**
     * The actor is the current user's name. The details hold the team id, team name and member
     * username. requireNonNull throws if there is no current user or the team has no id.
     * ImmutableMap.of also rejects a null name.
     */
    private void createMembershipModificationAuditLogEntry(final User user, final TeamDTO team, final String eventType) {
        auditEventSender.success(AuditActor.user(Objects.requireNonNull(getCurrentUser()).getName()),
                eventType,
                ImmutableMap.of("teamId", Objects.requireNonNull(team.id()), "teamName", team.name(), "username", user.getName()));
    }

    private void checkLicense() {
        // An invalid license is answered with 402 Payment Required.
        if (!teamsLicenseCheck.isValid()) {
            throw new ClientErrorException("No valid enterprise license found.", Response.Status.PAYMENT_REQUIRED);
        }
    }

    /**
     * User ids are gathered across all teams on the page into a set, so each user is loaded once.
     * Ids with no loaded user are simply absent from the map. The raw cast makes the nested map
     * fit the Map<String, Object> return type.
     */
    private Map<String, Object> createUserContext(List<TeamDTO> teams) {
        final var userIds = teams.stream().flatMap(team -> team.users().stream()).collect(Collectors.toSet());
        //noinspection unchecked
        return (Map) userService.loadByIds(userIds).stream().collect(Collectors.toMap(Persisted::getId, user -> Collections.singletonMap("title", user.getName())));
    }

    /**
     * Works the same way as createUserContext, but for role ids, with each role's name as the
     * title.
     */
    private Map<String, Object> createRoleContext(List<TeamDTO> teams) {
        final var roleIds = teams.stream().flatMap(team -> team.roles().stream()).collect(Collectors.toSet());
        //noinspection unchecked
        return (Map) roleService.findByIds(roleIds).stream().collect(Collectors.toMap(AuthzRoleDTO::id, role -> Collections.singletonMap("title", role.name())));
    }

}
