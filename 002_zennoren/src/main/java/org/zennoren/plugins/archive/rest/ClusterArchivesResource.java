/*
 * Exposes cluster-wide archive operations on any node by forwarding each request to the master
 * node. Every endpoint passes a lambda that picks one call on the remote archive interface to a
 * shared helper. The helper builds a remote client, runs the call on the master through the
 * proxied-resource base class and copies the master's status code and body into the local
 * response. Permissions are checked locally before forwarding. The mutating endpoints are marked
 * as not audited here, leaving the audit events to the nodes.
 */
package org.zennoren.plugins.archive.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Named;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.archive.job.IndexAction;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.cluster.NodeService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.RemoteInterfaceProvider;
import org.graylog2.shared.rest.resources.ProxiedResource;

import retrofit2.Call;

@Api(value = "Archive/Cluster/Archives", description = "Manage cluster wide index archives")
@Path("cluster/archives")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class ClusterArchivesResource extends ProxiedResource implements PluginRestResource {

    @Inject
    public ClusterArchivesResource(NodeService nodeService, RemoteInterfaceProvider remoteInterfaceProvider, @Context HttpHeaders httpHeaders, @Named("proxiedRequestsExecutorService") ExecutorService executorService) {
        // The named executor is the one the base class uses to run proxied requests.
        super(httpHeaders, nodeService, remoteInterfaceProvider, executorService);
    }

    @GET
    @ApiOperation("Returns all existing archives")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_READ)
    @Timed
    public Response all() throws IOException {
        // Lists every archive as known to the master node.
        return callMasterAndRespond(RemoteArchiveInterface::all);
    }

    @GET
    @ApiOperation("Returns all existing archives for the given backend")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_READ)
    @Path("backend/{backendId}")
    @Timed
    public Response allForBackend(@ApiParam(name = "backendId") @PathParam("backendId") @NotBlank String backendId) throws IOException {
        // The backend id is passed to the master unchanged; blank ids are rejected by validation
        // before any call is made.
        return callMasterAndRespond(remote -> remote.allForBackend(backendId));
    }

    @GET
    @Path("/catalog")
    @ApiOperation("Returns the matching archives from the catalog")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_READ)
    @Timed
    public Response catalog(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                            @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                            @ApiParam(name = "sort", value = "The field to sort the result on", required = true, allowableValues = "created_at, index_name, document_count")
                            @DefaultValue("created_at") @QueryParam("sort") String sort,
                            @ApiParam(name = "order", value = "The sort direction", allowableValues = "asc, desc")
                            @DefaultValue("desc") @QueryParam("order") String order,
                            @ApiParam(name = "query") @QueryParam("query") String query) throws IOException {
        // Paging, sort, order and query go to the master as received, with defaults page 1, 50 per
        // page, sorted by created_at in descending order.
        return callMasterAndRespond(remote -> remote.catalog(page, perPage, sort, order, query));
    }

    @GET
    @Path("/catalog/export/{exportType}")
    @ApiOperation("Exports a list of certain archive attributes")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_READ)
    @Timed
    public Response exportFilenames(@ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                      @ApiParam(name = "limit") @QueryParam("limit") @DefaultValue("10000") int limit,
                                      @ApiParam(name = "sort", value = "The field to sort the result on", required = true, allowableValues = "created_at, index_name, document_count")
                                      @DefaultValue("created_at") @QueryParam("sort") String sort,
                                      @ApiParam(name = "exportType", required = true, value = "The attribute to be exported", allowableValues = "filename")
                                      @DefaultValue("filename") @PathParam("exportType") String exportType) throws IOException {
        // Up to 10000 entries by default; the export type comes from the path and is forwarded
        // together with the query, limit and sort.
        return callMasterAndRespond(remote -> remote.catalogExportFilenames(exportType, query, limit, sort));
    }

    @GET
    @Path("/catalog/{entryId}/available")
    @ApiOperation("Check the on-disk availability of the given catalog entry")
    public Response checkAvailability(@ApiParam(name = "entryId", required = true) @PathParam("entryId") String entryId) throws IOException {
        // Reports whether the files of one catalog entry can be found on disk, as determined on
        // the master.
        return callMasterAndRespond(remote -> remote.catalogCheckAvailability(entryId));
    }

    @POST
    @Path("/catalog/rebuild")
    @ApiOperation("Rebuild the archive catalog from disk")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CATALOG_REBUILD)
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response rebuild() throws IOException {
        // Rebuilds the catalog by scanning the stored archives, done on the master.
        return callMasterAndRespond(RemoteArchiveInterface::catalogRebuild);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{indexName}")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CREATE)
    @ApiOperation("Archive the given index")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Archive job for given index already running"),
            @ApiResponse(code = 402, message = "Not archiving index because license is invalid")
    })
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response run(@ApiParam(name = "indexName", required = true) @PathParam("indexName") String indexName,
                        @ApiParam(name = "index_action", defaultValue = "NONE", allowableValues = "NONE, CLOSE, DELETE")
                                @QueryParam("index_action")
                                @DefaultValue("NONE") IndexAction indexAction) throws IOException {
        // Starts archiving an index on the master; index_action defaults to NONE and is parsed
        // into IndexAction, so values other than NONE, CLOSE or DELETE do not reach the master.
        return callMasterAndRespond(remote -> remote.archiveIndex(indexName, indexAction));
    }

    @POST
    @Path("{archiveId}/restore")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_RESTORE)
    @ApiOperation("Restore the given archive")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response restore(@ApiParam(name = "archiveId", required = true) @PathParam("archiveId") String archiveId) throws IOException {
        // Restores by archive id alone; the master decides which backend holds that archive.
        return callMasterAndRespond(remote -> remote.restoreIndex(archiveId));
    }

    @POST
    @Path("backend/{backendId}/{archiveId}/restore")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_RESTORE)
    @ApiOperation("Restore the given archive")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response restoreFromBackend(@ApiParam(name = "backendId", required = true) @PathParam("backendId") @NotBlank String backendId,
                                       @ApiParam(name = "archiveId", required = true) @PathParam("archiveId") @NotBlank String archiveId) throws IOException {
        // Restores from an explicitly named backend; both ids must be non-blank.
        return callMasterAndRespond(remote -> remote.restoreIndexFromBackend(backendId, archiveId));
    }

    @DELETE
    @Path("{archiveId}")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_DELETE)
    @ApiOperation("Delete the archive for the given id")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response delete(@ApiParam(name = "archiveId", required = true) @PathParam("archiveId") String archiveId) throws IOException {
        // Deletes an archive by id alone, leaving the choice of backend to the master.
        return callMasterAndRespond(remote -> remote.delete(archiveId));
    }

    @DELETE
    @Path("backend/{backendId}/{archiveId}")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_DELETE)
    @ApiOperation("Delete the archive for the given backend and archive id")
    @NoAuditEvent("this is a proxy resource, the event will be triggered on the individual nodes")
    public Response deleteByBackend(@ApiParam(name = "backendId", required = true) @PathParam("backendId") @NotBlank String backendId,
                                    @ApiParam(name = "archiveId", required = true) @PathParam("archiveId") @NotBlank String archiveId) throws IOException {
        // Deletes the archive stored under the given backend and archive id.
        return callMasterAndRespond(remote -> remote.deleteFromBackend(backendId, archiveId));
    }

    /**
     * Shared path for every endpoint: the function picks the remote method and its arguments, and
     * this method runs it on the master and converts the result.
     */
    private <ResponseType> Response callMasterAndRespond(Function<RemoteArchiveInterface, Call<ResponseType>> remoteInterfaceFunction) throws IOException {
        final MasterResponse<ResponseType> response = requestOnMaster(remoteInterfaceFunction, createRemoteInterfaceProvider(RemoteArchiveInterface.class));

        // The master's status code is passed through as is, so a 400 or 402 from the master
        // reaches the client unchanged along with the response body.
        return Response.status(response.code()).entity(response.body()).build();
    }
}
