/*
 * Declares a Retrofit client for the archive plugin's HTTP endpoints, each routed under
 * plugins/org.zennoren.plugins.archive/archives relative to the client's base URL. A method only
 * builds a Call. Nothing is sent until the caller executes or enqueues it, and then the response
 * body is converted into the declared result type. The backend-scoped variants add a backendId
 * path segment.
 */
package org.zennoren.plugins.archive.rest;

import org.zennoren.plugins.archive.job.IndexAction;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.export.CatalogExporter;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RemoteArchiveInterface {

    @GET("plugins/org.zennoren.plugins.archive/archives")
    Call<ArchivesResource.IndexArchivesSummary> all();

    @GET("plugins/org.zennoren.plugins.archive/archives/backend/{backendId}")
    Call<ArchivesResource.IndexArchivesSummary> allForBackend(@Path("backendId") String backendId);

    /**
     * The int page and perPage values are always sent. A null sort, order or query is left out of
     * the URL by Retrofit.
     */
    @GET("plugins/org.zennoren.plugins.archive/archives/catalog")
    Call<ArchivesResource.CatalogPage> catalog(@Query("page") int page,
                              @Query("per_page") int perPage,
                              @Query("sort") String sortField,
                              @Query("order") String order,
                              @Query("query") String query);

    // Exporting catalog filenames
    @GET("plugins/org.zennoren.plugins.archive/archives/catalog/export/{exportType}")
    Call<CatalogExporter.Response> catalogExportFilenames(@Path("exportType") String exportType,
                                                          @Query("query") String query,
                                                          @Query("limit") int limit,
                                                          @Query("sort") String sort);
    // Checking availability of a catalog entry
    @GET("plugins/org.zennoren.plugins.archive/archives/catalog/{entryId}/available")
    Call<ArchivesResource.Availability> catalogCheckAvailability(@Path("entryId") String indexName);

    /**
     * The request carries no parameters, and the reply is a job summary rather than the rebuilt
     * catalog.
     */
    @POST("plugins/org.zennoren.plugins.archive/archives/catalog/rebuild")
    Call<ArchivesResource.ArchiveRebuildJobSummary> catalogRebuild();

    // Archiving an index
    @POST("plugins/org.zennoren.plugins.archive/archives/{indexName}")
    Call<ArchivesResource.ArchiveIndexJobSummary> archiveIndex(@Path("indexName") String indexName,
                                                   @Query("index_action") IndexAction indexAction);

    // Restoring an archive
    @POST("plugins/org.zennoren.plugins.archive/archives/{archiveId}/restore")
    Call<ArchivesResource.ArchiveRestoreJobSummary> restoreIndex(@Path("archiveId") String archiveId);

    /**
     * The backend id comes before the archive id in the route, so the two String arguments must
     * not be swapped.
     */
    @POST("plugins/org.zennoren.plugins.archive/archives/backend/{backendId}/{archiveId}/restore")
    Call<ArchivesResource.ArchiveRestoreJobSummary> restoreIndexFromBackend(@Path("backendId") String backendId,
                                                                            @Path("archiveId") String archiveId);

    // Deleting an archive
    @DELETE("plugins/org.zennoren.plugins.archive/archives/{archiveId}")
    Call<IndexArchiveMetadata> delete(@Path("archiveId") String archiveId);

    // Deleting an archive from a particular backend
    @DELETE("plugins/org.zennoren.plugins.archive/archives/backend/{backendId}/{archiveId}")
    Call<IndexArchiveMetadata> deleteFromBackend(@Path("backendId") String backendId,
                                                 @Path("archiveId") String archiveId);
}
