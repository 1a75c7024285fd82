/*
 * REST endpoints under /security_events for listing, opening, reading and upserting security
 * events and for listing the users and teams they can be assigned to. listEvents picks one of two
 * paths: a sort on owner or status goes to the Mongo-backed findPaginatedMongo with the raw
 * filters string; any other sort builds EventsSearchParameters for the event search, whose query
 * combines the free text, the openSearchFilters and a clause excluding system notification events.
 * IllegalArgumentException from the service becomes a 400 response, except for the single-event
 * lookup where it becomes 404. Every endpoint needs an authenticated user and a valid license,
 * plus the permissions named on each method.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.google.common.collect.ImmutableSet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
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

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.common.SecurityAppPermissionsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.rest.TeamsResponse;
import org.zennoren.plugins.securityapp.investigations.rest.UsersResponse;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.UserContext;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTimeZone;

import static org.graylog2.shared.utilities.StringUtils.f;

@Api(value = "SecurityApp/SecurityEvents", description = "Security-specific state management of Graylog Events")
@Path("/security_events")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class SecurityEventResource extends RestResource implements PluginRestResource {
    private final SecurityEventService securityEventService;

    private final SecurityAppPermissionsService permissionsService;

    /**
     * Sort columns accepted for the event search path; any other value, after lower-casing, is
     * replaced by "timestamp" in validateSort.
     */
    private static final Set<String> ALLOWED_SORT_COLUMNS = ImmutableSet.of("alert",
            "key",
            "scores.raw_risk",
            "timestamp"
    );

    /**
     * Sorts on these columns go to findPaginatedMongo instead of the event search; the match is
     * case-sensitive, so "Owner" takes the event search path and ends up sorted by timestamp.
     */
    private static final Set<String> MONGO_SORT_COLUMNS = ImmutableSet.of("owner",
            "status"
    );

    @Inject
    public SecurityEventResource(SecurityEventService securityEventService, SecurityAppPermissionsService permissionsService) {
        this.securityEventService = securityEventService;
        this.permissionsService = permissionsService;
    }

    @GET
    @ApiOperation(value = "Get a paginated list of security events")
    @NoAuditEvent("Doesn't change any data, only searches for security events")
    @RequiresPermissions("security_event:read")
    public PaginatedResponse<SecurityEvent> listEvents(
            @ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
            @ApiParam(name = "timerange") @QueryParam("timerange") int timerange,
            @ApiParam(name = "alerts") @QueryParam("alerts") String alerts,
            @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
            @ApiParam(name = "filters") @QueryParam("filters") @DefaultValue("") String mongoFilters,
            @ApiParam(name = "openSearchFilters") @QueryParam("openSearchFilters") @DefaultValue("") String openSearchFilters,
            @QueryParam("sort") @DefaultValue("timestamp") String sort,
            @ApiParam(name = "direction", value = "The sort direction", allowableValues = "asc,desc") @QueryParam("direction") @DefaultValue("asc") String order,
            @ApiParam(name = "user_timezone") @QueryParam("user_timezone") @DefaultValue("UTC") String timeZone) {
        if (MONGO_SORT_COLUMNS.contains(sort)) {
            // On this path the alerts, query and openSearchFilters parameters are not used, and an
            // unknown time zone id makes DateTimeZone.forID throw IllegalArgumentException here,
            // before the try block below.
            return securityEventService.findPaginatedMongo(mongoFilters, RelativeRange.create(timerange), page, perPage, sort, order, DateTimeZone.forID(timeZone));
        }

        // alerts has no default, so a request without it passes null to parseAlert and gets a 400
        // reading "null is an invalid value for [alerts]".
        final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                .timerange(RelativeRange.create(timerange))
                .filter(EventsSearchFilter.builder().alerts(parseAlert(alerts)).build())
                .page(page)
                .perPage(perPage)
                .sortBy(validateSort(sort))
                .sortDirection(parseOrder(order));
        // The check uses the normalized sort column. sortUnmappedType lets indices without a mapping for the
        // field sort it as a double instead of failing.
        if ("scores.raw_risk".equals(validateSort(sort))) {
            paramBuilder.sortUnmappedType("double");
        }
        // With query "foo" and no openSearchFilters the search query is foo AND NOT
        // event_definition_type: "system-notifications-v1".
        paramBuilder.query(prepareSearchFilters(query, openSearchFilters));

        // The service's IllegalArgumentException, e.g. from a query it cannot parse, becomes a 400
        // carrying the root cause message instead of a server error.
        try {
            var paginated = securityEventService.findPaginated(paramBuilder.build(), mongoFilters, timeZone, getSubject());
            return paginated;
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * Prepares a search query by combining the provided query and openSearchFilters.
     * Filters out any null, empty, or whitespace-only strings, and joins the remaining
     * parts with "AND".
     *
     * @param query The main search query string.
     * @param openSearchFilters Additional filters to be applied in the search.
     * @return A single string that combines the non-null and non-empty query and openSearchFilters,
     *         excluding events belonging to the system notifications event definition,
     *         joined by the "AND" keyword.
     */
    static String prepareSearchFilters(final String query, final String openSearchFilters) {
        // The system-events clause is never blank, so the result is never empty; with query "  "
        // and openSearchFilters "a:b" the whitespace-only query is dropped and the result is a:b
        // AND NOT event_definition_type: "system-notifications-v1".
        return Stream.of(
                query,
                openSearchFilters,
                notSystemEventsQuery()
        )
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" AND "));
    }

    static String notSystemEventsQuery() {
        // f fills the field name and quoted value, giving NOT event_definition_type:
        // "system-notifications-v1".
        return f("NOT %s: \"%s\"", "event_definition_type", "system-notifications-v1");
    }

    /**
     * Matching ignores case because the value is upper-cased with Locale.US before valueOf; null
     * (NullPointerException) or an unknown name (IllegalArgumentException) both become a 400.
     */
    private static EventsSearchFilter.Alerts parseAlert(String val) {
        try {
            return EventsSearchFilter.Alerts.valueOf(val.toUpperCase(Locale.US));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new BadRequestException(val + " is an invalid value for [alerts]");
        }
    }

    /**
     * Unlike parseAlert, a null or unknown direction does not fail but falls back to ASC; "desc"
     * and "DESC" both give DESC, and Locale.ENGLISH keeps upper-casing independent of the server
     * locale.
     */
    private static EventsSearchParameters.SortDirection parseOrder(String order) {
        try {
            return EventsSearchParameters.SortDirection.valueOf(order.toUpperCase(Locale.ENGLISH));
        } catch (Exception ignored) {
            return EventsSearchParameters.SortDirection.ASC;
        }
    }

    /**
     * The membership check ignores case, and the value is returned in lower case. "Timestamp" passes
     * and is returned as "timestamp".
     */
    private static String validateSort(String sort) {
        if (sort == null || !ALLOWED_SORT_COLUMNS.contains(sort.toLowerCase(Locale.ENGLISH))) {
            return "timestamp"; // fall back to the default sort column
        }

        return sort.toLowerCase(Locale.ENGLISH);
    }

    @POST
    @ApiOperation(value = "Open a new security event")
    @AuditEvent(type = "security_events:event:create")
    @RequiresPermissions("security_event:create")
    public SecurityEvent openEvent(@ApiParam(name = "JSON Body") CreateSecurityEventRequest request) {
        try {
            // The calling subject goes to the service with the request; an
            // IllegalArgumentException becomes a 400 whose message is prefixed with "Failed to
            // open security event.".
            return securityEventService.createSecurityEvent(request, getSubject());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(f("Failed to open security event. %s", e.getMessage()), e);
        }
    }

    @GET
    @Path("/{eventId}")
    @ApiOperation(value = "Get a Security Event by ID.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Unable to find security event.")
    })
    @RequiresPermissions("security_event:read")
    public SecurityEventResponse getSecurityEvent(@ApiParam(name = "eventId", required = true) @PathParam("eventId") String eventId) {
        try {
            // Here the service's IllegalArgumentException is read as a missing event and becomes a
            // 404 with the service's message.
            return securityEventService.getSecurityEventResponse(eventId, getSubject());
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    @PUT
    @Path("{eventId}")
    @ApiOperation(value = "Upsert a security event." +
            "Automatically creates a security event for the specified event id if one does not exist yet.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such security event")
    })
    @AuditEvent(type = "security_events:event:update")
    @RequiresPermissions({"security_event:create", "security_event:edit"})
    public Response upsertEvent(@ApiParam(name = "eventId", required = true) @PathParam("eventId") String eventId,
                                @ApiParam(name = "JSON Body") UpdateSecurityEventRequest request,
                                @Context SearchUser searchUser) {
        // The response shape depends on the outcome: when the service reports upserted() the whole
        // result object is returned with 201 Created, otherwise only its securityEvent() is
        // returned with 200.
        try {
            var entity = securityEventService.upsertSecurityEvent(eventId, request, getSubject(), searchUser);
            if (entity.upserted()) {
                return Response.status(Response.Status.CREATED).entity(entity).build();
            } else {
                return Response.ok(entity.securityEvent()).build();
            }
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(f("Failed to edit security event. %s", e.getMessage()), e);
        }
    }

    @GET
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation("Retrieve list of users available to be assigned to security events")
    @RequiresPermissions({"security_event:read"})
    public UsersResponse getInvestigationUsers(@Context UserContext userContext) {
        // Users are filtered by what the calling user may see for the security_event:read
        // permission, and the same permission string is passed to the lookup.
        final Set<SimpleUserDto> visibleUsers = permissionsService.getVisibleUsers("security_event:read", userContext.getUser());

        return UsersResponse.create(visibleUsers);
    }

    @GET
    @Path("/teams")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation("Retrieve list of teams available to be assigned to security events")
    @RequiresPermissions({"security_event:read"})
    public TeamsResponse getInvestigationTeams(@Context UserContext userContext) {
        // Only teams visible to the calling user are returned, through the same permissions
        // service as the users endpoint.
        return TeamsResponse.create(permissionsService.getVisibleTeams(userContext.getUser()));
    }
}
