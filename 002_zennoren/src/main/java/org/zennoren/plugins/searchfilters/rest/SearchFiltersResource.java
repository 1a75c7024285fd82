/*
 * Serves REST endpoints under /search_filters to create, update, delete, fetch one, list all and
 * page through search filters, and passes the storage work to SearchFilterService. Every endpoint
 * requires an authenticated caller. The create, update and delete endpoints also carry a license
 * requirement and an audit event type. Update and delete check the per-filter permission before
 * calling the service. Single fetches check read permission once the filter is found. List and
 * page requests pass the service a predicate that tests each filter's id against a permission.
 * Create can also apply sharing through EntitySharesService once the new filter exists.
 */
package org.zennoren.plugins.searchfilters.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotEmpty;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.searchfilters.db.SearchFilterService;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.searchfilters.responses.SearchFilterPageListResponse;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.shares.CreateEntityRequest;
import org.zennoren.security.shares.EntityShareRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;

@PublicCloudAPI
@Tag(name = "SearchFilters", description = "Search Filters")
@Path(SearchFiltersResource.REST_PATH)
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SearchFiltersResource extends RestResource implements PluginRestResource {

    /**
     * Base path that the method-level paths are appended to, for example
     * /search_filters/{filterId} and /search_filters/paginated.
     */
    public static final String REST_PATH = "/search_filters";

    /**
     * Does all persistence, including permission filtering of lists through the predicates passed
     * to it.
     */
    private final SearchFilterService searchFilterService;
    /**
     * Used only by create, to apply an optional share request to a newly stored filter.
     */
    private final EntitySharesService entitySharesService;

    @Inject
    public SearchFiltersResource(
            final SearchFilterService searchFilterService,
            final EntitySharesService entitySharesService
    ) {
        this.searchFilterService = searchFilterService;
        this.entitySharesService = entitySharesService;
    }

    @POST
    @Timed
    @Operation(summary = "Create a search filter")
    @AuditEvent(type = "search_filters:search_filter:create")
    @RequiresLicense(message = "Could not create a new Search Filter. A valid Enterprise License was not found.",
            subject = "/license/enterprise")
    public Response create(@Parameter(name = "Search filter in JSON format", required = true) final CreateEntityRequest<SearchFilter> createEntityRequest,
                           @Context final SearchUser searchUser) {
        // The request wraps both the filter to store and an optional share request.
        final SearchFilter searchFilter = createEntityRequest.entity();
        final Optional<SearchFilter> newSearchFilter = searchFilterService.create(searchFilter, searchUser);
        // Shares are applied only when the service returned a stored filter and the request
        // carried a share request. They are keyed by the stored filter's id under the
        // search-filter type, on behalf of the calling user.
        if (newSearchFilter.isPresent() && createEntityRequest.shareRequest().isPresent()) {
            final EntityShareRequest shareRequest = createEntityRequest.shareRequest().get();
            entitySharesService.updateEntityShares(GRNTypes.SEARCH_FILTER, newSearchFilter.get().id(), shareRequest, searchUser.getUser());
        }
        // A stored filter gives 201 with the filter as body. An empty result gives a 500 with no
        // body.
        return newSearchFilter
                .map(f -> buildResponseWithEntity(f, Response.Status.CREATED))
                .orElseGet(() -> Response.serverError().build());
    }

    @PUT
    @Path("/{filterId}")
    @Timed
    @Operation(summary = "Update a search filter")
    @AuditEvent(type = "search_filters:search_filter:update")
    @RequiresLicense(message = "Could not update existing Search Filter. A valid Enterprise License was not found.",
            subject = "/license/enterprise")
    public Response update(@Parameter(name = "filterId", required = true) @PathParam("filterId") @NotEmpty final String filterId,
                           @Parameter(name = "Search filter in JSON format", required = true) SearchFilter searchFilter,
                           @Context final SearchUser searchUser) {
        // The edit permission for this id is checked before the service call, so the update is
        // never attempted for a caller who lacks it.
        checkPermission("search_filters:edit", filterId);
        final Optional<SearchFilter> updatedSearchFilter = searchFilterService.update(filterId, searchFilter, searchUser);
        // An empty result from the service gives a 500, not a 404.
        return updatedSearchFilter
                .map(f -> buildResponseWithEntity(f, Response.Status.OK))
                .orElseGet(() -> Response.serverError().build());
    }

    @DELETE
    @Path("/{filterId}")
    @Timed
    @Operation(summary = "Delete a search filter")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Search filter not found.")
    })
    @AuditEvent(type = "search_filters:search_filter:delete")
    @RequiresLicense(message = "Could not delete existing Search Filter. A valid Enterprise License was not found.",
            subject = "/license/enterprise")
    public Response delete(@Parameter(name = "filterId", required = true) @PathParam("filterId") final String filterId,
                           @Context final SearchUser searchUser) {
        // The delete permission is checked first. Then the service's boolean result selects 200
        // for true or 404 for false.
        checkPermission("search_filters:delete", filterId);
        if (searchFilterService.delete(filterId, searchUser)) {
            return Response.ok().build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @GET
    @Path("/{filterId}")
    @Timed
    @Operation(summary = "Get a single search filter")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", content = @Content(schema = @Schema(implementation = SearchFilter.class))),
            @ApiResponse(responseCode = "404", description = "Search filter not found.")
    })
    public Response get(@Parameter(name = "filterId", required = true) @PathParam("filterId") @NotEmpty final String filterId) {
        // The lookup runs before any permission check.
        final Optional<SearchFilter> searchFilter = searchFilterService.get(filterId);
        final Response response = searchFilter
                .map(f -> buildResponseWithEntity(f, Response.Status.OK))
                .orElseGet(() -> Response.status(Response.Status.NOT_FOUND).build());
        // Read permission is checked only when the filter exists. A missing id therefore yields
        // 404 without any permission check, and a found filter is returned only after the check
        // passes.
        if (response.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
            checkPermission("search_filters:read", filterId);
        }
        return response;
    }

    @GET
    @Timed
    @Operation(summary = "Get a list of available search filters")
    public List<SearchFilter> getAll() {
        // The service receives a predicate that tests read permission against each filter's id and
        // uses it to choose which filters come back.
        return searchFilterService.getAll(getPermissionChecker("search_filters:read"));
    }

    @GET
    @Timed
    @Path(("/paginated"))
    @Operation(summary = "Get a paginated list of search filters")
    public SearchFilterPageListResponse getPage(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                @Parameter(name = "scope", schema = @Schema(allowableValues = {"ALL", "OWNED"})) @QueryParam("scope") @DefaultValue("ALL") Scope scope,
                                                @Parameter(name = "sort", description = "The field to sort the result on", required = true,
                                                        schema = @Schema(allowableValues = {"title"}))
                                                @DefaultValue("title")
                                                @QueryParam("sort") String sort,
                                                @Parameter(name = "order", description = "The sort direction",
                                                        schema = @Schema(allowableValues = {"asc", "desc"}))
                                                @DefaultValue("asc")
                                                @QueryParam("order") SortOrder order) {
        try {
            // The query is percent-decoded as UTF-8 before parsing, for example "title%3Afoo"
            // becomes "title:foo". The response still echoes the raw, undecoded query.
            final String decodedQuery = URLDecoder.decode(query, StandardCharsets.UTF_8);
            // scope selects the permission used to filter results: ALL filters by read permission,
            // OWNED by delete permission.
            final PaginatedList<SearchFilter> result = searchFilterService.findPaginated(decodedQuery, getPermissionChecker(scope.getRelatedPermission()), page, perPage, sort, order);
            // The total is taken from the page's pagination info, and the SortOrder is turned into
            // its string form for the response.
            return SearchFilterPageListResponse.create(query, result.pagination(), result.pagination().total(), sort, order.toString(), result);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from decoding, such as a malformed percent escape, or
            // from findPaginated is turned into a 400 response with the original message.
            throw new BadRequestException("Invalid argument in search query: " + e.getMessage());
        }
    }

    private Predicate<SearchFilter> getPermissionChecker(String permission) {
        // isPermitted runs each time the predicate is tested, once per filter id, not when the
        // predicate is built.
        return filter -> isPermitted(permission, filter.id());
    }

    private Response buildResponseWithEntity(final SearchFilter entity, final Response.Status status) {
        // Every successful single-filter response uses the filter itself as the JSON body, with
        // the given status.
        return Response.status(status)
                .entity(entity)
                .build();
    }

    /**
     * Maps each paging scope to the permission a filter must grant to be included. OWNED treats
     * delete permission as ownership.
     */
    public enum Scope {
        ALL("search_filters:read"),
        OWNED("search_filters:delete");

        private final String relatedPermission;

        Scope(String relatedPermission) {
            this.relatedPermission = relatedPermission;
        }

        public String getRelatedPermission() {
            return relatedPermission;
        }
    }
}
