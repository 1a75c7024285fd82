/*
 * REST endpoints under "archives" that list, search, export, create, restore and delete index
 * archives kept on one or more archive backends. A request that names a backend id goes through
 * getBackend, which looks up the backend config and then builds a backend instance from it. A
 * route without a backend id first gets the configured backend's id through getConfiguredBackend,
 * then takes the same path. Archive metadata comes either from a JSON loader built per backend or
 * from the catalog in ArchiveMetadataService, and responses wrap it with per-archive context maps.
 * Archive creation and catalog rebuilds are submitted as legacy system jobs, while restores become
 * job triggers made by ArchivingJobHandler.
 */
package org.zennoren.plugins.archive.rest;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.mongodb.client.model.Sorts;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetConfig;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetService;
import org.zennoren.plugins.archive.job.ArchiveCreateJob;
import org.zennoren.plugins.archive.job.ArchiveCreateSystemJob;
import org.zennoren.plugins.archive.job.ArchivingJobHandler;
import org.zennoren.plugins.archive.job.BuildCatalogJob;
import org.zennoren.plugins.archive.job.BuildCatalogSystemJob;
import org.zennoren.plugins.archive.job.IndexAction;
import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.archive.metadata.IdMappings;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.PaginatedList;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.export.CatalogExporter;
import org.zennoren.plugins.archive.metadata.id.ArchiveIdGenerator;
import org.zennoren.plugins.archive.metadata.json.JsonMetadataLoader;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.compression.CompressionType;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.rest.JobResourceHandlerService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.system.SystemJobSummary;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.RestrictToLeader;
import org.graylog2.system.jobs.LegacySystemJob;
import org.graylog2.system.jobs.LegacySystemJobManager;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every route requires authentication at class level, and methods add their own permission checks
 * on top. Media type and leader restriction also apply to all routes unless a method overrides
 * them.
 */
@Tag(name = "Archive/Archives", description = "Manage index archives")
@Path("archives")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RestrictToLeader
public class ArchivesResource extends RestResource implements PluginRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(ArchivesResource.class);
    /**
     * These are the sort fields accepted by catalog and export. A requested field is compared
     * after lowercasing with Locale.ROOT, and anything outside this set is silently replaced by
     * created_at rather than rejected.
     */
    private static final ImmutableSet<String> ALLOWABLE_SORT_FIELDS = ImmutableSet.of(
            "created_at",
            "index_name",
            "document_count");
    /**
     * Maps query-language keys to stored catalog fields for the search parser. For example
     * "streams:foo" filters on stream_names. The keys "created", "from" and "to" are parsed as
     * dates. Bare terms fall back to index_name, the default field given to the parser in the
     * constructor.
     */
    private static final ImmutableMap<String, SearchQueryField> SEARCH_FIELD_MAPPING = ImmutableMap.<String, SearchQueryField>builder()
            .put("index", SearchQueryField.create("index_name"))
            .put("id", SearchQueryField.create("archive_id"))
            .put("nodes", SearchQueryField.create("node_names"))
            .put("streams", SearchQueryField.create("stream_names"))
            .put("sources", SearchQueryField.create("source_names"))
            .put("created", SearchQueryField.create("created_at", SearchQueryField.Type.DATE))
            .put("from", SearchQueryField.create("timestamp_min", SearchQueryField.Type.DATE))
            .put("to", SearchQueryField.create("timestamp_max", SearchQueryField.Type.DATE))
            .build();

    private final LegacySystemJobManager systemJobManager;
    private final NodeId nodeId;
    private final ArchiveCreateJob.Factory createJobFactory;
    private final ArchiveCreateSystemJob.Factory createSystemJobFactory;
    private final ArchiveLicenseCheck licenseCheck;
    private final ArchiveIndexSetService archiveIndexSetService;
    private final JsonMetadataLoader.Factory metadataLoaderFactory;
    private final ArchiveMetadataService archiveMetadataService;
    private final ArchiveBackendFactory backendFactory;
    private final ArchiveBackendService backendService;
    /**
     * Built in the constructor from SEARCH_FIELD_MAPPING rather than injected, so changing that
     * mapping changes every query this resource parses.
     */
    private final SearchQueryParser searchQueryParser;
    private final BuildCatalogJob.Factory buildCatalogJobFactory;
    private final BuildCatalogSystemJob.Factory buildCatalogSystemJobFactory;
    /**
     * Resolved once from the provider at construction and reused by archive creation, exports and
     * getConfiguredBackend for the life of this instance.
     */
    private final ArchiveConfig config;
    private final ArchivingJobHandler archivingJobHandler;
    private final JobResourceHandlerService jobResourceHandlerService;


    /**
     * Stores the injected collaborators, takes the archive config from its provider once, and
     * builds the search parser with index_name as the default search field.
     */
    @Inject
    public ArchivesResource(ArchiveConfigProvider archiveConfigProvider,
                            LegacySystemJobManager systemJobManager,
                            NodeId nodeId,
                            ArchiveCreateJob.Factory createJobFactory,
                            ArchiveCreateSystemJob.Factory createSystemJobFactory,
                            ArchiveLicenseCheck licenseCheck,
                            ArchiveIndexSetService archiveIndexSetService,
                            JsonMetadataLoader.Factory metadataLoaderFactory,
                            ArchiveMetadataService archiveMetadataService,
                            ArchiveBackendFactory archiveBackendFactory,
                            ArchiveBackendService backendService,
                            BuildCatalogJob.Factory buildCatalogJobFactory,
                            BuildCatalogSystemJob.Factory buildCatalogSystemJobFactory,
                            ArchivingJobHandler archivingJobHandler,
                            JobResourceHandlerService jobResourceHandlerService) {
        this.config = archiveConfigProvider.get();
        this.systemJobManager = systemJobManager;
        this.nodeId = nodeId;
        this.createJobFactory = createJobFactory;
        this.createSystemJobFactory = createSystemJobFactory;
        this.licenseCheck = licenseCheck;
        this.archiveIndexSetService = archiveIndexSetService;
        this.metadataLoaderFactory = metadataLoaderFactory;
        this.archiveMetadataService = archiveMetadataService;
        this.backendFactory = archiveBackendFactory;
        this.backendService = backendService;
        this.archivingJobHandler = archivingJobHandler;
        this.jobResourceHandlerService = jobResourceHandlerService;
        this.searchQueryParser = new SearchQueryParser("index_name", SEARCH_FIELD_MAPPING);
        this.buildCatalogJobFactory = buildCatalogJobFactory;
        this.buildCatalogSystemJobFactory = buildCatalogSystemJobFactory;
    }

    /**
     * Delegates to allForBackend with the configured backend's id. The backend is therefore
     * resolved twice: once through the factory's service/config overload, then again by id through
     * getBackend.
     */
    @GET
    @Timed
    @Operation(summary = "Returns all existing archives")
    @RequiresPermissions("archive:read")
    public IndexArchivesSummary all() {
        return allForBackend(getConfiguredBackend().id());
    }

    /**
     * Returns every archive found on one backend, plus a context map keyed by archive id. An
     * unknown backend id becomes a 404 through getBackend. A missing archive index set throws
     * IllegalStateException. Read failures on the backend do not become an error response; they
     * produce an empty summary instead.
     */
    @GET
    @Timed
    @Operation(summary = "Returns all existing archives for the given backend")
    @Path("backend/{backendId}")
    @RequiresPermissions("archive:read")
    public IndexArchivesSummary allForBackend(@Parameter(name = "backendId") @PathParam("backendId") @NotBlank String backendId) {
        final ArchiveBackend backend = getBackend(backendId);
        // The index set is fetched before the try block, so its absence fails the request even
        // when the backend itself could be read.
        final ArchiveIndexSetConfig indexSet = archiveIndexSetService.getArchiveIndexSetConfig()
                .orElseThrow(() -> new IllegalStateException("Couldn't find archive index set"));

        try {
            // A fresh loader is created for the backend and reads all archive metadata. Any
            // IOException here falls through to the catch below.
            final Collection<IndexArchiveMetadata> archives = metadataLoaderFactory.create(backend).loadAll();

            // The context map is built with Collectors.toMap, which throws IllegalStateException
            // if two loaded archives share an archive id.
            return new IndexArchivesSummary(getArchivesContext(backend, archives, indexSet), archives);

        } catch (IOException e) {
            // A missing archive directory is logged only at debug level, and other I/O failures at
            // warn. Both cases return an empty archive list with an empty context map.
            if (e instanceof NoSuchFileException) {
                LOG.debug("Archive directory does not exist: {}", e.getMessage());
            } else {
                LOG.warn("Unable to load archive data: {} ({})", e.getMessage(), e.getClass());
            }
            return new IndexArchivesSummary(getArchivesContext(backend, List.of(), indexSet), List.of());
        }
    }

    /**
     * Returns one page of catalog entries matching the query, sorted by a whitelisted field in the
     * requested direction. Page defaults to 1, per_page to 50 and order to desc. Context is built
     * only for the entries on this page, grouped by backend. Backend context covers every
     * configured backend.
     */
    @GET
    @Path("/catalog")
    @Timed
    @Operation(summary = "Returns the matching archives from the catalog")
    @RequiresPermissions("archive:read")
    public CatalogPage catalog(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                               @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                               @Parameter(name = "sort", description = "The field to sort the result on", required = true,
                                       schema = @Schema(allowableValues = {"created_at", "index_name", "document_count"}))
                               @DefaultValue("created_at") @QueryParam("sort") String sort,
                               @Parameter(name = "order", description = "The sort direction",
                                       schema = @Schema(allowableValues = {"asc", "desc"}))
                               @DefaultValue("desc")
                               @QueryParam("order") SortOrder order,
                               @Parameter(name = "query") @QueryParam("query") String query) {

        final ArchiveIndexSetConfig indexSetConfig = archiveIndexSetService.getArchiveIndexSetConfig()
                .orElseThrow(() -> new IllegalStateException("Couldn't find archive index set"));

        // An unsupported sort field such as "size" falls back to created_at instead of producing a
        // 400.
        if (!ALLOWABLE_SORT_FIELDS.contains(sort.toLowerCase(Locale.ROOT))) {
            sort = "created_at";
        }

        // Parsing, querying and context building all sit inside the try block. Any
        // IllegalArgumentException they throw, including one from an unknown compression type in
        // fromDbDto, reaches the client as 400 Bad Request.
        try {

            final SearchQuery searchQuery = searchQueryParser.parse(query);

            // The parsed query is turned into a BSON filter and the sort into a BSON sort in the
            // chosen order. Page and page size are passed through unchanged.
            final PaginatedList<CatalogEntryDTO> paginated = archiveMetadataService.findPaginated(
                    searchQuery.toBson(),
                    order.toBsonSort(sort),
                    page,
                    perPage);

            // Each entry's backend is looked up from that entry's own backend id, so a single page
            // can mix archives from several backends.
            final Map<String, Map<String, IndexArchiveContext>> archivesContext = getArchivesContext(backendService, backendFactory, paginated.delegate(), indexSetConfig);
            final Map<String, ArchiveBackendContext> backendContext = getBackendsContext(backendService);
            return new CatalogPage(query, paginated, archivesContext, backendContext);

        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    /**
     * Exports one attribute of catalog entries matching the query; only "filename" is accepted.
     * Unlike catalog, it always sorts ascending, reads a single page starting at page 1 of up to
     * limit entries (default 10000), and does not catch parse errors. The query runs before the
     * export type is checked, so an unknown type fails only after the lookup.
     */
    @GET
    @Path("/catalog/export/{exportType}")
    @Timed
    @Operation(summary = "Exports a list of certain archive attributes")
    @RequiresPermissions("archive:read")
    public CatalogExporter.Response exportFilenames(@Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                    @Parameter(name = "limit") @QueryParam("limit") @DefaultValue("10000") int limit,
                                                    @Parameter(name = "sort", description = "The field to sort the result on", required = true,
                                                            schema = @Schema(allowableValues = {"created_at", "index_name", "document_count"}))
                                                    @DefaultValue("created_at") @QueryParam("sort") String sort,
                                                    @Parameter(name = "exportType", required = true, description = "The attribute to be exported",
                                                            schema = @Schema(allowableValues = {"filename"}))
                                                    @DefaultValue("filename") @PathParam("exportType") String exportType) {
        if (!ALLOWABLE_SORT_FIELDS.contains(sort.toLowerCase(Locale.ROOT))) {
            sort = "created_at";
        }

        final SearchQuery searchQuery = searchQueryParser.parse(query);
        final PaginatedList<CatalogEntryDTO> paginated = archiveMetadataService.findPaginated(
                searchQuery.toBson(),
                Sorts.ascending(sort),
                1,
                limit);

        // A new exporter is built per request from the backend factory, the backend service and
        // the stored config.
        CatalogExporter exporter = new CatalogExporter(backendFactory, backendService, config);

        switch (exportType) {
            case "filename":
                return exporter.exportFilenames(paginated);
            default:
                // Any export type other than "filename" is answered with 400 and the rejected
                // value echoed in the message.
                throw new BadRequestException("Unknown export type <" + exportType + ">");
        }
    }

    /**
     * Checks availability by catalog entry id, not by archive id. A missing entry or an unknown
     * backend gives 404. The entry is reported available only when the backend's loader returns
     * metadata for it. An empty result or an IOException both report unavailable rather than an
     * error.
     */
    @GET
    @Path("/catalog/{entryId}/available")
    @Operation(summary = "Check the on-disk availability of the given catalog entry")
    public Availability checkAvailability(@Parameter(name = "entryId", required = true) @PathParam("entryId") String entryId) {
        final CatalogEntryDTO catalogEntry = getCatalogEntry(entryId);
        final ArchiveBackend entryBackend = getBackend(catalogEntry.backendId());
        try {
            final Optional<IndexArchiveMetadata> load = metadataLoaderFactory.create(entryBackend).load(catalogEntry);
            if (load.isPresent()) {
                return Availability.available();
            }
            return Availability.unavailable();
        } catch (IOException e) {
            return Availability.unavailable();
        }
    }

    /**
     * Wraps a new catalog build job in a system job and submits it. If the manager reports a
     * concurrency conflict, the request fails with 400. The returned summary is read from the job
     * right after submission, so it reflects the job's state at that moment.
     */
    @POST
    @Path("/catalog/rebuild")
    @Operation(summary = "Rebuild the archive catalog from disk")
    @RequiresPermissions("archivecatalog:rebuild")
    @AuditEvent(type = "archive:archive_catalog:rebuild")
    public ArchiveRebuildJobSummary rebuild() {
        final BuildCatalogJob buildCatalogJob = buildCatalogJobFactory.create();
        final BuildCatalogSystemJob systemJob = buildCatalogSystemJobFactory.create(buildCatalogJob);

        try {
            systemJobManager.submit(systemJob);
        } catch (SystemJobConcurrencyException e) {
            throw new BadRequestException("Unable to start catalog rebuilding, another rebuild job is already running", e);
        }

        return new ArchiveRebuildJobSummary(getSystemJobSummary(systemJob));
    }

    /**
     * Starts archiving a single index. The license is checked before any job is created, and an
     * invalid license gives 402 Payment Required. The create job uses the stored config and the
     * TIMESTAMP id generator, and the system job carries the requested index action (default
     * NONE). A concurrency conflict on submit gives 400.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{indexName}")
    @RequiresPermissions("archive:create")
    @Operation(summary = "Archive the given index")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns job summary", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "400", description = "Archive job for given index already running"),
            @ApiResponse(responseCode = "402", description = "Not archiving index because license is invalid")
    })
    @AuditEvent(type = "archive:archive_create_job:start")
    public ArchiveIndexJobSummary run(@Parameter(name = "indexName", required = true) @PathParam("indexName") String indexName,
                                      @Parameter(name = "index_action", schema = @Schema(allowableValues = {"NONE", "CLOSE", "DELETE"})) @QueryParam("index_action") @DefaultValue("NONE") IndexAction indexAction) {
        if (!licenseCheck.isValid()) {
            final String msg = String.format(Locale.ENGLISH, "Unable to archive index <%s>, no valid license found!", indexName);
            LOG.error(msg);
            throw new ClientErrorException(msg, Response.Status.PAYMENT_REQUIRED);
        }

        // The third argument is a boolean flag passed to the job factory; its meaning is defined
        // by ArchiveCreateJob, not here.
        final ArchiveCreateJob job = createJobFactory.create(this.config, ArchiveIdGenerator.TIMESTAMP, true);
        // Only one index is archived per request, wrapped in a single-element list together with
        // the chosen index action.
        final ArchiveCreateSystemJob systemJob = createSystemJobFactory.create(ImmutableList.of(indexName), indexAction, job);

        try {
            systemJobManager.submit(systemJob);
        } catch (SystemJobConcurrencyException e) {
            throw new BadRequestException("Archive job for index " + indexName + " is already running!", e);
        }

        return new ArchiveIndexJobSummary(config, getSystemJobSummary(systemJob));
    }

    /**
     * Delegates to restoreFromBackend with the configured backend's id.
     */
    @POST
    @Path("{archiveId}/restore")
    @RequiresPermissions("archive:restore")
    @Operation(summary = "Restore the given archive")
    @AuditEvent(type = "archive:archive_restore_job:start")
    public ArchiveRestoreJobSummary restore(@Parameter(name = "archiveId", required = true) @PathParam("archiveId") String archiveId) {
        return restoreFromBackend(getConfiguredBackend().id(), archiveId);
    }

    /**
     * Restores one archive from the named backend. buildMetaDataMap throws 404 for an unknown
     * backend, a missing catalog entry or metadata that cannot be loaded, so the map lookup below
     * never yields null. A restore job trigger is then created from that metadata, and the summary
     * is built from the trigger.
     */
    @POST
    @Path("backend/{backendId}/{archiveId}/restore")
    @RequiresPermissions("archive:restore")
    @Operation(summary = "Restore the given archive")
    @AuditEvent(type = "archive:archive_restore_job:start")
    public ArchiveRestoreJobSummary restoreFromBackend(@Parameter(name = "backendId", required = true) @PathParam("backendId") @NotBlank String backendId,
                                                       @Parameter(name = "archiveId", required = true) @PathParam("archiveId") @NotBlank String archiveId) {
        final IndexArchiveMetadata metadata = buildMetaDataMap(backendId, ImmutableSet.of(archiveId)).get(archiveId);
        final JobTriggerDto restoreJob = archivingJobHandler.createRestoreJob(archiveId, backendId, metadata);

        return new ArchiveRestoreJobSummary(metadata, jobResourceHandlerService.jobSummaryFromTrigger(restoreJob));
    }


    /**
     * Restores many archives at once, grouped by backend id in the request body. For each backend,
     * all metadata is loaded before any trigger for that backend is created. A missing archive
     * therefore aborts that backend's restores, but triggers already created for backends handled
     * earlier remain in place.
     */
    @POST
    @Path("bulkrestore")
    @RequiresPermissions("archive:restore")
    @Operation(summary = "Restore the given archives")
    @AuditEvent(type = "archive:archive_restore_job:start")
    public List<ArchiveRestoreJobSummary> bulkRestoreFromBackend(@Parameter(name = "archives", required = true) ArchiveRestoreBulkRequest bulkRequest) {

        final ImmutableList.Builder<ArchiveRestoreJobSummary> summaries = ImmutableList.builder();
        bulkRequest.archives().forEach((backendId, archiveIds) ->
                buildMetaDataMap(backendId, archiveIds)
                        .forEach((archiveId, metadata) -> {
                            final JobTriggerDto restoreJob = archivingJobHandler.createRestoreJob(archiveId, backendId, metadata);
                            summaries.add(new ArchiveRestoreJobSummary(metadata, jobResourceHandlerService.jobSummaryFromTrigger(restoreJob)));
                        }));

        return summaries.build();
    }

    /**
     * Loads metadata for each requested archive id on one backend, resolving the backend once and
     * creating a new loader per id. A missing catalog entry or empty load result becomes 404, and
     * an IOException becomes 500. Because the ids arrive as a Set, no key is added twice, which
     * ImmutableMap.Builder would reject.
     */
    private Map<String, IndexArchiveMetadata> buildMetaDataMap(String backendId, Set<String> archiveIds) {

        final ImmutableMap.Builder<String, IndexArchiveMetadata> metaDataMap = ImmutableMap.builder();
        final ArchiveBackend backend = getBackend(backendId);

        for (String archiveId : archiveIds) {
            final CatalogEntryDTO catalogEntry = getCatalogEntry(backendId, archiveId);
            try {
                final Optional<IndexArchiveMetadata> metadata = metadataLoaderFactory.create(backend).load(catalogEntry);
                if (metadata.isEmpty()) {
                    throw new NotFoundException("Archive \"" + archiveId + "\" not found.");
                }
                metaDataMap.put(archiveId, metadata.get());
            } catch (IOException e) {
                throw new InternalServerErrorException(e);
            }

        }
        return metaDataMap.build();
    }

    /**
     * Delegates to deleteByBackend with the configured backend's id.
     */
    @DELETE
    @Path("{archiveId}")
    @RequiresPermissions("archive:delete")
    @Operation(summary = "Delete the archive for the given id")
    @AuditEvent(type = "archive:archive:delete")
    public IndexArchiveMetadata delete(@Parameter(name = "archiveId", required = true) @PathParam("archiveId") String archiveId) {
        return deleteByBackend(getConfiguredBackend().id(), archiveId);
    }

    /**
     * Deletes an archive in a fixed order. First the catalog entry is found, which gives 404
     * before anything is removed. Then the backend deletes the archive data, and only after that
     * is the catalog record removed. If the backend delete throws, the catalog entry stays. The
     * returned metadata is rebuilt from the entry read before deletion.
     */
    @DELETE
    @Path("backend/{backendId}/{archiveId}")
    @RequiresPermissions("archive:delete")
    @Operation(summary = "Delete the archive for the given backend and archive id")
    @AuditEvent(type = "archive:archive:delete")
    public IndexArchiveMetadata deleteByBackend(@Parameter(name = "backendId", required = true) @PathParam("backendId") @NotBlank String backendId,
                                                @Parameter(name = "archiveId", required = true) @PathParam("archiveId") @NotBlank String archiveId) {
        final ArchiveBackend entryBackend = getBackend(backendId);
        // The resolved backend's id is used for the lookup and for the catalog delete, instead of
        // the raw path parameter.
        final CatalogEntryDTO catalogEntry = getCatalogEntry(entryBackend.id(), archiveId);

        LOG.info("Removing archive {}", archiveId);
        entryBackend.deleteArchive(catalogEntry);
        archiveMetadataService.deleteByBackendAndArchiveId(entryBackend.id(), archiveId);

        return fromDbDto(catalogEntry);
    }

    /**
     * Looks up a catalog entry by backend id and archive id, answering 404 when none exists.
     */
    private CatalogEntryDTO getCatalogEntry(String backendId, String archiveId) {
        return archiveMetadataService.findByBackendAndArchiveId(backendId, archiveId)
                .orElseThrow(() -> new NotFoundException("Archive <" + archiveId + "> not found"));
    }

    /**
     * Looks up a catalog entry by the catalog's own entry id, which is a different key from the
     * archive id used above.
     */
    private CatalogEntryDTO getCatalogEntry(String entryId) {
        return archiveMetadataService.get(entryId)
                .orElseThrow(() -> new NotFoundException("Archive catalog entry <" + entryId + "> not found"));
    }

    /**
     * Both an absent config and an IllegalArgumentException from the service map to the same 404,
     * so a malformed backend id looks the same to clients as an unknown one.
     */
    private ArchiveBackendConfig getBackendConfig(String backendId) {
        try {
            return backendService.get(backendId)
                    .orElseThrow(() -> new NotFoundException("Backend <" + backendId + "> not found"));
        } catch (IllegalArgumentException e) {
            throw new NotFoundException("Backend <" + backendId + "> not found");
        }
    }

    /**
     * Builds a new backend instance from its config on every call; callers that need it repeatedly
     * hold on to the result.
     */
    private ArchiveBackend getBackend(String backendId) {
        return backendFactory.create(getBackendConfig(backendId));
    }

    /**
     * Copies the job's current id, description, class, info, start time, progress and
     * cancel/progress flags into a summary, stamped with this node's id.
     */
    private SystemJobSummary getSystemJobSummary(LegacySystemJob systemJob) {
        return SystemJobSummary.create(
                systemJob.getId(),
                systemJob.getDescription(),
                systemJob.getClassName(),
                systemJob.getInfo(),
                nodeId.getNodeId(),
                systemJob.getStartedAt(),
                systemJob.getProgress(),
                systemJob.isCancelable(),
                systemJob.providesProgress());
    }

    /**
     * Response body of allForBackend. The context map is keyed by archive id and sits alongside
     * the raw metadata collection.
     */
    @JsonAutoDetect
    public static class IndexArchivesSummary {
        @JsonProperty("archives_context")
        public final Map<String, IndexArchiveContext> archivesContext;
        @JsonProperty("archives")
        public final Collection<IndexArchiveMetadata> archives;

        @JsonCreator
        public IndexArchivesSummary(@JsonProperty("archives_context") Map<String, IndexArchiveContext> archivesContext,
                                    @JsonProperty("archives") Collection<IndexArchiveMetadata> archives) {
            this.archivesContext = archivesContext;
            this.archives = archives;
        }
    }

    /**
     * Builds context for one archive. The path is the backend's output location for the archive id
     * and creation time. The restored flag and restored index name are both looked up by the
     * archive's original index name in the archive index set.
     */
    private IndexArchiveContext getArchiveContext(final ArchiveBackend backend,
                                                  final ArchiveIndexSetConfig indexSetConfig,
                                                  final IndexArchiveMetadata metadata) {
        final String path = backend.outputPath(metadata.archiveId(), metadata.createdAt()).toString();
        final boolean restored = archiveIndexSetService.isIndexRestored(indexSetConfig, metadata.indexName());
        final String restoredIndexName = archiveIndexSetService.restoredIndexName(indexSetConfig, metadata.indexName());

        return new IndexArchiveContext(metadata, path, restored, restoredIndexName, backend.id());
    }

    /**
     * Keys context by archive id for a single backend. Collectors.toMap throws
     * IllegalStateException on duplicate ids.
     */
    private Map<String, IndexArchiveContext> getArchivesContext(final ArchiveBackend backend,
                                                               final Collection<IndexArchiveMetadata> archives,
                                                               final ArchiveIndexSetConfig indexSet) {
        return archives.stream()
                .collect(Collectors.toMap(IndexArchiveMetadata::archiveId,
                        metadata -> getArchiveContext(backend, indexSet, metadata)));
    }

    /**
     * Builds catalog context keyed first by backend id and then by archive id, converting each
     * entry with fromDbDto. The backend lookup here is not wrapped like getBackendConfig, so an
     * IllegalArgumentException from the service propagates to catalog, which turns it into 400.
     */
    private Map<String, Map<String, IndexArchiveContext>> getArchivesContext(final ArchiveBackendService backendService,
                                                                             final ArchiveBackendFactory backendFactory,
                                                                             final List<CatalogEntryDTO> archives,
                                                                             final ArchiveIndexSetConfig indexSetConfig) {
        final Map<String, Map<String, IndexArchiveContext>> context = new HashMap<>();

        for (final CatalogEntryDTO metadata : archives) {
            final Optional<ArchiveBackendConfig> backendConfig = backendService.get(metadata.backendId());

            // Entries whose backend no longer exists are left out
            if (backendConfig.isEmpty()) {
                continue;
            }

            final var backend = backendFactory.create(backendConfig.get());
            // The first entry seen for a backend creates that backend's inner map.
            if (!context.containsKey(backend.id())) {
                context.put(backend.id(), new HashMap<>());
            }
            context.get(backend.id()).put(metadata.archiveId(), getArchiveContext(backend, indexSetConfig, fromDbDto(metadata)));
        }

        // ImmutableMap.copyOf copies only the outer map; the inner per-backend maps are still the
        // HashMaps built above.
        return ImmutableMap.copyOf(context);
    }

    /**
     * Lists every configured backend by id, whether or not any archive on the current page uses
     * it. ImmutableMap.Builder.build throws if two configs share an id.
     */
    private static Map<String, ArchiveBackendContext> getBackendsContext(final ArchiveBackendService backendService) {
        final ImmutableMap.Builder<String, ArchiveBackendContext> builder = ImmutableMap.builder();
        for (final ArchiveBackendConfig backendConfig : backendService.getAll()) {
            builder.put(backendConfig.id(), new ArchiveBackendContext(backendConfig));
        }
        return builder.build();
    }

    /**
     * Id, title and description of a backend, used to label catalog results. One constructor
     * copies them from a backend config; the other is for JSON deserialization.
     */
    @JsonAutoDetect
    public static class ArchiveBackendContext {
        @JsonProperty("id")
        private final String id;
        @JsonProperty("title")
        private final String title;
        @JsonProperty("description")
        private final String description;

        public ArchiveBackendContext(final ArchiveBackendConfig backendConfig) {
            id = backendConfig.id();
            title = backendConfig.title();
            description = backendConfig.description();
        }

        @JsonCreator
        public ArchiveBackendContext(@JsonProperty("id") final String id,
                                     @JsonProperty("title") final String title,
                                     @JsonProperty("description") final String description) {
            this.id = id;
            this.title = title;
            this.description = description;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("id", id)
                    .add("title", title)
                    .add("description", description)
                    .toString();
        }
    }

    /**
     * Per-archive details sent to the client: storage path, ids, index name, and whether and under
     * which name the index is currently restored.
     */
    @JsonAutoDetect
    public static class IndexArchiveContext {
        @JsonProperty("path")
        public final String path;
        @JsonProperty("archive_id")
        public final String archiveId;
        @JsonProperty("index_name")
        public final String indexName;
        @JsonProperty("restored")
        public final boolean restored;
        @JsonProperty("restored_index_name")
        public final String restoredIndexName;

        @JsonProperty("backend_id")
        private final String backendId;

        /**
         * Takes archive id and index name from the metadata and the remaining values as computed
         * by getArchiveContext.
         */
        public IndexArchiveContext(final IndexArchiveMetadata metadata,
                                   final String path,
                                   final boolean restored,
                                   final String restoredIndexName,
                                   final String backendId) {
            this.archiveId = metadata.archiveId();
            this.indexName = metadata.indexName();
            this.path = path;
            this.restored = restored;
            this.restoredIndexName = restoredIndexName;
            this.backendId = backendId;
        }

        @JsonCreator
        public IndexArchiveContext(@JsonProperty("path") final String path,
                                   @JsonProperty("archive_id") final String archiveId,
                                   @JsonProperty("index_name") final String indexName,
                                   @JsonProperty("restored") final boolean restored,
                                   @JsonProperty("restored_index_name") final String restoredIndexName,
                                   @JsonProperty("backend_id") final String backendId) {

            this.path = path;
            this.archiveId = archiveId;
            this.indexName = indexName;
            this.restored = restored;
            this.restoredIndexName = restoredIndexName;
            this.backendId = backendId;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("archiveId", archiveId)
                    .add("backendId", backendId)
                    .add("indexName", indexName)
                    .add("path", path)
                    .add("restored", restored)
                    .add("restoredIndexName", restoredIndexName)
                    .toString();
        }
    }

    /**
     * Response of run: the archive config in use next to a snapshot of the submitted system job.
     */
    @JsonAutoDetect
    static class ArchiveIndexJobSummary {
        @JsonProperty("archive_job_config")
        private final ArchiveConfig config;
        @JsonProperty("system_job")
        private final SystemJobSummary systemJobSummary;

        @JsonCreator
        public ArchiveIndexJobSummary(@JsonProperty("archive_job_config") ArchiveConfig config,
                                      @JsonProperty("system_job") SystemJobSummary systemJobSummary) {
            this.config = config;
            this.systemJobSummary = systemJobSummary;
        }
    }

    /**
     * Response of the restore routes, pairing the loaded archive metadata with a summary built
     * from the restore job trigger.
     */
    @JsonAutoDetect
    public static class ArchiveRestoreJobSummary {
        @JsonProperty("archive_metadata")
        private final IndexArchiveMetadata metadata;
        @JsonProperty("system_job")
        private final SystemJobSummary systemJobSummary;

        @JsonCreator
        public ArchiveRestoreJobSummary(@JsonProperty("archive_metadata") IndexArchiveMetadata metadata,
                                        @JsonProperty("system_job") SystemJobSummary systemJobSummary) {
            this.metadata = metadata;
            this.systemJobSummary = systemJobSummary;
        }
    }

    /**
     * Response of rebuild, holding only the summary of the submitted catalog job.
     */
    @JsonAutoDetect
    public static class ArchiveRebuildJobSummary {
        @JsonProperty("system_job")
        private final SystemJobSummary systemJobSummary;

        @JsonCreator
        public ArchiveRebuildJobSummary(@JsonProperty("system_job") SystemJobSummary systemJobSummary) {
            this.systemJobSummary = systemJobSummary;
        }
    }

    /**
     * One catalog page as returned to the client: the echoed query (null when none was given),
     * paging numbers, the entries, and the two context maps built by catalog.
     */
    static class CatalogPage {
        @Nullable
        @JsonProperty("query")
        private final String query;
        @JsonProperty("total")
        private final int total;
        @JsonProperty("page")
        private final int page;
        @JsonProperty("per_page")
        private final int perPage;
        @JsonProperty("count")
        private final int count;
        @JsonProperty("archives")
        private final List<CatalogEntryDTO> archives;
        @JsonProperty("archives_context")
        public final Map<String, Map<String, IndexArchiveContext>> archivesContext;
        @JsonProperty("backends_context")
        public final Map<String, ArchiveBackendContext> backendsContext;

        /**
         * Copies paging numbers out of the PaginatedList: getGlobalTotal goes to total, while
         * getPage, getPerPage and getCount fill the remaining fields. The entries come from
         * delegate().
         */
        public CatalogPage(@Nullable String query,
                           PaginatedList<CatalogEntryDTO> archives,
                           final Map<String, Map<String, IndexArchiveContext>> archivesContext,
                           final Map<String, ArchiveBackendContext> backendsContext) {
            this(query,
                    archives.pagination().getGlobalTotal(),
                    archives.pagination().getPage(),
                    archives.pagination().getPerPage(),
                    archives.pagination().getCount(),
                    archives.delegate(),
                    archivesContext,
                    backendsContext);
        }

        @JsonCreator
        public CatalogPage(@JsonProperty("query") @Nullable String query,
                           @JsonProperty("total") int total,
                           @JsonProperty("page") int page,
                           @JsonProperty("per_page") int perPage,
                           @JsonProperty("count") int count,
                           @JsonProperty("archives") List<CatalogEntryDTO> archives,
                           @JsonProperty("archives_context") Map<String, Map<String, IndexArchiveContext>> archivesContext,
                           @JsonProperty("backends_context") Map<String, ArchiveBackendContext> backendsContext) {
            this.query = query;
            this.total = total;
            this.page = page;
            this.perPage = perPage;
            this.count = count;
            this.archives = archives;
            this.archivesContext = archivesContext;
            this.backendsContext = backendsContext;
        }
    }

    /**
     * Result of checkAvailability. The constructor is private, so instances come only from the
     * available and unavailable factories.
     */
    @JsonAutoDetect
    static class Availability {
        @JsonProperty("available")
        private final boolean available;

        @JsonCreator
        private Availability(@JsonProperty("available") boolean available) {
            this.available = available;
        }

        static Availability available() {
            return new Availability(true);
        }

        static Availability unavailable() {
            return new Availability(false);
        }
    }

    /**
     * Rebuilds IndexArchiveMetadata from a catalog record field by field. Each segment's
     * compression type goes through CompressionType.valueOf, which throws IllegalArgumentException
     * for a name the enum lacks. Checksums combine value and type through Checksum.of. Segments
     * are gathered into a Set, and id mappings are rebuilt from stream, input and node ids.
     */
    private static IndexArchiveMetadata fromDbDto(CatalogEntryDTO db) {
        return IndexArchiveMetadata.builder()
                .archiveId(db.archiveId())
                .createdAt(db.createdAt())
                .creationDuration(db.creationDuration())
                .timestampMin(db.timestampMin())
                .timestampMax(db.timestampMax())
                .documentCount(db.documentCount())
                .indexName(db.indexName())
                .indexShardCount(db.indexShardCount())
                .indexSize(db.indexSize())
                .addSegments(db.segments().stream().map(segmentDTO -> {
                            return IndexArchiveSegment.builder()
                                    .compressionType(CompressionType.valueOf(segmentDTO.compressionType()))
                                    .path(segmentDTO.path())
                                    .rawSize(segmentDTO.rawSize())
                                    .size(segmentDTO.size())
                                    .checksum(Checksum.of(segmentDTO.checksum(), segmentDTO.checksumType()))
                                    .build();
                        }
                ).collect(Collectors.toSet()))
                .histogramBucketSize(db.histogramBucketSize())
                .addSourceHistogram(db.sourceHistogram())
                .addStreamHistogram(db.streamHistogram())
                .idMappings( IdMappings.create(
                        db.idMappings().streamIds(),
                        db.idMappings().inputIds(),
                        db.idMappings().nodeIds()))
                .build();
    }

    /**
     * Resolves the default backend from the backend service and stored config. The routes that
     * take no backend id use this, and their results are then re-resolved by id through
     * getBackend.
     */
    private ArchiveBackend getConfiguredBackend() {
        return backendFactory.create(backendService, config);
    }
}
