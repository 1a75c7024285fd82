/*
 * Exposes two POST endpoints that pass a stream's Data Lake query to the Iceberg table scan query
 * service. Access is checked in three layers: class-level authentication, the Data Lake read
 * permission on each method, and then stream read permission for the stream id in the request
 * body. The query service reports a missing table or message as the database NotFoundException,
 * which both endpoints turn into a JAX-RS 404 with the same message. Only preview checks its
 * required request fields before the permission check.
 */
package org.zennoren.plugins.datalake.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.RestPermissions;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeNativeIcebergTableScanQueryService;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datalake.iceberg.query.progress.NoOpQueryProgressListener;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datalake.iceberg.query.request.SingleMessageQueryRequest;

/**
 * Previews a stream's Data Lake data: the rows matching a time range and field filters, or one
 * message by id and timestamp. The caller must be allowed to read the stream. A preview that
 * cannot read the stream's table ends with status ERROR and the reason; a single message of a
 * stream without Data Lake data gives 404.
 */
@Tag(name = "DataLake/Query", description = "Preview Data Lake data")
@Path("data_lake/query")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakeQueryResource extends RestResource implements PluginRestResource {
    /**
     * The single query service shared by both endpoints; this resource adds only request checks
     * and error mapping.
     */
    private final DataLakeNativeIcebergTableScanQueryService queryService;

    @Inject
    public DataLakeQueryResource(DataLakeNativeIcebergTableScanQueryService queryService) {
        this.queryService = queryService;
    }

    @POST
    @Path("preview")
    @Operation(summary = "Returns the rows of a stream's Data Lake data that match the request")
    @NoAuditEvent("No data is changed.")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_READ)
    public DataLakeQueryResult preview(@Parameter(name = "request", required = true) @NotNull DataLakeQueryRequest request) {
        // The field check comes first, so a body without stream_id is rejected with 400 before a
        // permission is checked against a null id.
        if (request.streamId() == null || request.timerange() == null) {
            throw new BadRequestException("A preview needs <stream_id> and <timerange>");
        }
        // The permission is scoped to this one stream id, so Data Lake read access alone does not
        // let a caller preview every stream.
        checkPermission(RestPermissions.STREAMS_READ, request.streamId());
        try {
            // Preview passes null for the three extra arguments and a listener that ignores
            // progress, and returns the whole result at once.
            return queryService.query(request, null, null, null, new NoOpQueryProgressListener());
        } catch (NotFoundException e) {
            // Qualified in full because the imported NotFoundException is the database one; this
            // is the JAX-RS exception that maps to 404.
            throw new jakarta.ws.rs.NotFoundException(e.getMessage());
        }
    }

    @POST
    @Path("message")
    @Operation(summary = "Returns one message of a stream's Data Lake data")
    @NoAuditEvent("No data is changed.")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_READ)
    public DataLakeQueryResult message(@Parameter(name = "request", required = true) @NotNull SingleMessageQueryRequest request) {
        // The request's fields are not checked here before the permission check, unlike in
        // preview.
        checkPermission(RestPermissions.STREAMS_READ, request.streamId());
        try {
            // Uses the single-argument query overload, which takes no extra arguments and no
            // progress listener.
            return queryService.query(request);
        } catch (NotFoundException e) {
            // Only the message carries over to the 404; the database exception is not attached as
            // a cause.
            throw new jakarta.ws.rs.NotFoundException(e.getMessage());
        }
    }
}
