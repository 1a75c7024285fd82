/*
 * Exposes three POST endpoints under watchlist, for adding entries, removing entries and checking
 * whether values are on a list. Every endpoint requires an authenticated caller and uses JSON in
 * both directions. add and remove each take exactly one value, pass it to WatchlistService and are
 * audited with the matching event type. checkFieldValues hands the whole request to the service
 * and returns the service's response. An error result from the service becomes an HTTP exception
 * through throwError, so a normal return means 204 or a JSON body.
 */
package org.zennoren.plugins.watchlist;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.watchlist.rest.CheckFieldsRequest;
import org.zennoren.plugins.watchlist.rest.CheckFieldsResponse;
import org.zennoren.plugins.watchlist.rest.WatchlistRequest;
import org.zennoren.plugins.watchlist.results.CheckFieldsResult;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PublicCloudAPI
@Tag(name = "Watchlist", description = "Watchlist lookup/management")
@Path("watchlist")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class WatchlistResource extends RestResource implements PluginRestResource {

    private final Logger LOG = LoggerFactory.getLogger(WatchlistResource.class);

    private final WatchlistService watchlistService;

    @Inject
    public WatchlistResource(WatchlistService watchlistService) {
        this.watchlistService = watchlistService;
    }

    /**
     * Maps the error kind to an HTTP status. Both not-found kinds give 404 with the error's own
     * message. ERROR gives 400, with the caller's text appended to the message. All three
     * ErrorType values are covered, so for any error this method always throws.
     */
    private void throwError(WatchlistResultError error, WatchlistType type, String additionalErrorMessage) {
        if (error.errorType().equals(WatchlistResultError.ErrorType.WATCHLIST_NOT_FOUND)) {
            throw new NotFoundException(error.message());
        }
        if (error.errorType().equals(WatchlistResultError.ErrorType.TYPE_NOT_FOUND)) {
            throw new NotFoundException(error.message());
        }
        if (error.errorType().equals(WatchlistResultError.ErrorType.ERROR)) {
            // For USER on add, this yields "An error occurred: Adding to watchlist 'user' was not
            // successful.", because unknownError's message ends in a colon and a space.
            throw new BadRequestException(error.message() + additionalErrorMessage);
        }
    }

    @POST
    @Operation(summary = "Adds an item to the watchlist")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "402", description = "No valid license found"),
            @ApiResponse(responseCode = "400", description = "Value to add is missing"),
            @ApiResponse(responseCode = "400", description = "Only single value allowed")
    })
    @AuditEvent(type = WatchlistAuditEventTypes.WATCHLIST_ENTRY_ADD)
    @RequiresPermissions("watchlist:edit")
    @RequiresLicense(message = "Couldn't add entry, no valid license found!", subject = "/license/security")
    @Path("/add")
    public void add(@Parameter(name = "request", required = true) @NotNull WatchlistRequest request) {
        // The two size checks together require exactly one value, so the get(0) below cannot go
        // out of range.
        if(request.values().size() == 0) {
            throw new BadRequestException("Value to add is missing");
        }
        if(request.values().size() > 1) {
            throw new BadRequestException("Only single value allowed");
        }
        // Only the error side of the result is inspected here. When no error is present the method
        // returns normally, and the endpoint answers with 204.
        watchlistService.add(request.type(), request.values().get(0)).error()
                .ifPresent(result -> throwError(result, request.type(), "Adding to watchlist '" + request.type().getType() + "' was not successful."));
    }

    @POST
    @Operation(summary = "Remove an item from the watchlist")
    @ApiResponses(value = {@ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "402", description = "No valid license found"),
            @ApiResponse(responseCode = "400", description = "Value to remove is missing"),
            @ApiResponse(responseCode = "400", description = "Only single value allowed")
    })
    @AuditEvent(type = WatchlistAuditEventTypes.WATCHLIST_ENTRY_REMOVE)
    @RequiresPermissions("watchlist:delete")
    @RequiresLicense(message = "Couldn't delete entry, no valid license found!", subject = "/license/security")
    @Path("/remove")
    public void remove(@Parameter(name = "request", required = true) @NotNull WatchlistRequest request) {
        // Same one-value rule as add, with remove-specific wording when the list is empty.
        if(request.values().size() == 0) {
            throw new BadRequestException("Value to remove is missing");
        }
        if(request.values().size() > 1) {
            throw new BadRequestException("Only single value allowed");
        }
        watchlistService.remove(request.type(), request.values().get(0)).error()
                .ifPresent(result -> throwError(result, request.type(), "Deleting from watchlist '" + request.type().getType() + "' was not successful."));
    }

    /**
     * Unlike add and remove, this endpoint has no RequiresPermissions. It relies only on the
     * class-level authentication and the license check, and it is marked as not audited.
     */
    @POST
    @Path("/checkFieldValues")
    @Operation(summary = "Query a watchlist for the existence of values")
    @RequiresLicense(message = "Couldn't check values, no valid license found!", subject = "/license/security")
    @NoAuditEvent("This is not changing any data")
    public CheckFieldsResponse checkValues(@RequestBody(required = true) CheckFieldsRequest request) {

        var result = watchlistService.checkFields(request);
        // Here the type comes from the error itself, and it is concatenated as the enum constant.
        // An IP failure therefore reads "Querying from watchlist 'IP'", not 'ip'.
        result.error().ifPresent(error ->
            throwError(error, error.type(),"Querying from watchlist '" + error.type() + "' was not successful."));
        // This is reached only when no error was present, because throwError always throws for
        // one.
        return result.result();
    }

}
