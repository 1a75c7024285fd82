/*
 * Serves the REST endpoints under data_lake/retrievals: a paged, filtered list of finished
 * retrievals and a lookup of one retrieval by id. Both require the data_lake:read permission, and
 * both get their data from the injected result service. Access to each stream is decided here and
 * not in the service. The list passes the service a predicate that tests the stream read
 * permission per stream id, and the single lookup filters the returned Optional with the same
 * test.
 */
package org.zennoren.plugins.datalake.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datalake.DataLakeRetrievalResult;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.RestPermissions;

/**
 * Lists the finished Data Lake retrievals of the streams the user may read.
 */
@Tag(name = "DataLake/Retrievals", description = "Finished Data Lake retrievals")
@Path("data_lake/retrievals")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakeRetrievalResultsResource extends RestResource implements PluginRestResource {
    /**
     * The only dependency; every result this resource returns comes from this service.
     */
    private final DataLakeRetrievalResultService retrievalResultService;

    @Inject
    public DataLakeRetrievalResultsResource(DataLakeRetrievalResultService retrievalResultService) {
        this.retrievalResultService = retrievalResultService;
    }

    /**
     * Besides data_lake:read, which is checked before the method runs, the service receives a
     * predicate that calls isPermitted with the stream read permission for whatever stream id it
     * tests.
     */
    @GET
    @Operation(summary = "Returns a page of finished retrievals")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_READ)
    public PageListResponse<DataLakeRetrievalResult> getRetrievals(@Parameter(name = "pagination parameters") @BeanParam PaginationParameters paginationParams,
                                                                   @Parameter(name = "filters") @QueryParam("filters") List<String> filters) {
        // A null filters list is replaced by an empty one, so the service never receives null;
        // repeated parameters such as filters=a&filters=b arrive as a list of two strings and are
        // passed on unchanged.
        return retrievalResultService.getRetrievals(streamId -> isPermitted(RestPermissions.STREAMS_READ, streamId),
                paginationParams, filters == null ? List.of() : filters);
    }

    /**
     * The stream check can only run after the lookup, because the stream id comes from the found
     * result; NotFoundException becomes a 404 response for both an unknown id and an unreadable
     * stream.
     */
    @GET
    @Path("{retrievalId}")
    @Operation(summary = "Returns one finished retrieval")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_READ)
    public DataLakeRetrievalResult getRetrieval(@Parameter(name = "retrievalId") @PathParam("retrievalId") String retrievalId) {
        // A retrieval of a stream the user may not read is reported as missing.
        return retrievalResultService.getRetrievalResult(retrievalId)
                .filter(result -> isPermitted(RestPermissions.STREAMS_READ, result.streamId()))
                .orElseThrow(() -> new NotFoundException("No retrieval with id " + retrievalId));
    }
}
