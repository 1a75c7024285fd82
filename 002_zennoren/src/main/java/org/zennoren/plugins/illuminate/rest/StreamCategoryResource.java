/*
 * REST endpoints for stream categories: one lists every distinct category across the streams the
 * caller may read, and one replaces the category list of a single stream. The read path loads all
 * streams, drops those lacking streams:read permission or with a null category list, and merges
 * the rest into a set. The write path checks streams:edit, refuses streams the service reports as
 * not editable, then saves a rebuilt copy of the loaded stream carrying the new list.
 */
package org.zennoren.plugins.illuminate.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.database.ValidationException;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.streams.StreamImpl;
import org.graylog2.streams.StreamService;

@RequiresAuthentication
@Tag(name = "Streams/Categories", description = "Manage stream categories")
@Path("/stream_categories")
public class StreamCategoryResource extends RestResource implements PluginRestResource {
    private final StreamService streamService;

    @Inject
    public StreamCategoryResource(StreamService streamService) {
        this.streamService = streamService;
    }

    @GET
    @Operation(summary = "Get all distinct stream categories")
    @Produces(MediaType.APPLICATION_JSON)
    public Set<String> getAllCategories() {
        // Permission is checked per stream id. The null filter must come before flatMap, which
        // would otherwise throw on a stream without categories. Collecting into a set removes
        // repeats, so streams with [a, b] and [b] give {a, b}, in no fixed order.
        return streamService.loadAll().stream()
                .filter(s -> isPermitted("streams:read", s.getId()))
                .filter(s -> s.getCategories() != null)
                .flatMap(s -> s.getCategories().stream())
                .collect(Collectors.toSet());
    }

    @PUT
    @Path("/{streamId}")
    @Operation(summary = "Update categories for a stream")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "400", description = "Stream is not user-editable."),
            @ApiResponse(responseCode = "404", description = "Stream not found.")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AuditEvent(type = "server:stream:update")
    public Response updateStreamCategories(
            @Parameter(name = "streamId", required = true) @PathParam("streamId") String streamId,
            List<String> categories) throws NotFoundException, ValidationException {
        // This runs before the editable check and the load, so a caller without edit rights on
        // this stream is rejected before either lookup.
        checkPermission("streams:edit", streamId);

        // A stream the service marks as not editable is answered with 400 through
        // BadRequestException.
        if (!streamService.isEditable(streamId)) {
            throw new BadRequestException("Cannot modify categories for streams managed by the system.");
        }

        // If load finds no stream, its NotFoundException propagates, matching the documented 404.
        // toBuilder keeps the stream's other fields, and the given list replaces the old
        // categories outright, so sending [] clears them.
        final StreamImpl stream = (StreamImpl)streamService.load(streamId);
        streamService.save(stream.toBuilder().categories(categories).build());
        // Replies 200 with no entity; the saved stream is not echoed back.
        return Response.ok().build();
    }
}
