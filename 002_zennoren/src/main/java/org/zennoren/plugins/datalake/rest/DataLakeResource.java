/*
 * Exposes the Data Lake plugin's REST endpoints: listing archives and streams, reading and
 * changing per-stream archiving configuration, scheduling optimize, retrieval and deletion jobs,
 * estimating retrieval size, and reporting job progress. Each endpoint checks stream-level
 * permissions for the calling subject and then hands off to one of the injected services, so the
 * resource keeps no state beyond those collaborators. Retrieval requests arrive as polymorphic
 * bodies and are routed by runtime type to an internal (Iceberg) or external data lake path.
 * Stream permissions are applied in two ways: some endpoints reject the whole request when any
 * stream fails the check, while bulk endpoints silently drop the streams the caller may not
 * access.
 */
package org.zennoren.plugins.datalake.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datalake.DataLakeEstimationService;
import org.zennoren.plugins.datalake.DataLakeJobProgress;
import org.zennoren.plugins.datalake.DataLakeRetrievalService;
import org.zennoren.plugins.datalake.DataLakeService;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.archive.RetrievalFiltering;
import org.zennoren.plugins.datalake.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datalake.common.retrieval.MultipleMessagesAddToInvestigationRequest;
import org.zennoren.plugins.datalake.common.retrieval.MultipleMessagesRetrievalRequest;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.zennoren.plugins.datalake.externaldatalake.common.investigation.DataLakeInvestigationServiceProxy;
import org.zennoren.plugins.datalake.externaldatalake.retrieval.ExternalDataLakeBulkRetrievalRequest;
import org.zennoren.plugins.datalake.externaldatalake.retrieval.ExternalDataLakeMultipleMessagesRetrievalRequest;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilterFactory;
import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.iceberg.retrieval.InternalDataLakeBulkRetrievalRequest;
import org.zennoren.plugins.datalake.iceberg.retrieval.InternalDataLakeMultipleMessagesRetrievalRequest;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationResponse;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.UserContext;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.RestPermissions;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PublicCloudAPI
@Tag(name = "DataLake", description = "Manage Data Lake")
@Path("data_lake")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataLakeResource extends RestResource implements PluginRestResource {
    /**
     * Used only to log failures just before they are turned into 500 responses.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeResource.class);
    private final DataLakeService dataLakeService;
    private final DataLakeRetrievalService dataLakeRetrievalService;
    private final DataLakeEstimationService dataLakeEstimationService;
    private final DataLakeConfigurationService dataLakeConfigurationService;
    /**
     * Each provider lists data lake infos; external requests scan all of them to map a data lake
     * ID to its stream ID and storage type.
     */
    private final Set<DataLakeInfoProvider> dataLakeInfoProviders;
    /**
     * Used only when retrieved messages are attached to investigations.
     */
    private final DataLakeInvestigationServiceProxy investigationServiceProxy;

    @Inject
    public DataLakeResource(DataLakeService dataLakeService,
                            DataLakeEstimationService dataLakeEstimationService,
                            DataLakeRetrievalService dataLakeRetrievalService,
                            Set<DataLakeInfoProvider> dataLakeInfoProviders,
                            DataLakeConfigurationService dataLakeConfigurationService,
                            DataLakeInvestigationServiceProxy investigationServiceProxy) {
        this.dataLakeService = dataLakeService;
        this.dataLakeEstimationService = dataLakeEstimationService;
        this.dataLakeConfigurationService = dataLakeConfigurationService;
        this.dataLakeRetrievalService = dataLakeRetrievalService;
        this.dataLakeInfoProviders = dataLakeInfoProviders;
        this.investigationServiceProxy = investigationServiceProxy;
    }

    /**
     * Paging is handled by the service; the resource only adds a predicate that tests STREAMS_READ
     * for a given stream ID, and leaves it to the service which archives that predicate is applied
     * to.
     */
    @GET
    @Operation(summary = "Returns all archives")
    @RequiresPermissions("data_lake:read")
    public PageListResponse<DataLakeArchive> getArchives(@Parameter(name = "pagination parameters") @BeanParam PaginationParameters paginationParams) {
        return dataLakeService.getArchives(
                streamPermissionPredicate(RestPermissions.STREAMS_READ),
                paginationParams
        );
    }

    /**
     * Same predicate and paging hand-off as getArchives, but backed by the service's stream
     * listing and guarded only by authentication at this level.
     */
    @GET
    @Operation(summary = "Returns all Data Lake streams")
    @Path("/stream")
    public PageListResponse<DataLakeStream> getDataLakeStreams(@Parameter(name = "pagination parameters") @BeanParam PaginationParameters paginationParams) {
        return dataLakeService.getArchiveStreams(
                streamPermissionPredicate(RestPermissions.STREAMS_READ),
                paginationParams
        );
    }

    /**
     * JSON body carrying the stream IDs whose configurations are requested; a POST body is used
     * instead of query parameters.
     */
    public record GetStreamConfigsRequest(List<String> streamIds) {
    }

    @POST
    @Path("stream/config")
    @Operation(summary = "Get Data Lake configurations for given stream ids")
    @NoAuditEvent("No data is changed.")
    @RequiresPermissions("data_lake:read")
    public List<DataLakeArchivingConfiguration> getStreamConfigs(
            @Parameter(name = "streamId", required = true) @NotNull GetStreamConfigsRequest request
    ) {
        // All-or-nothing check: a single unreadable stream ID fails the whole request with 403
        // before anything is fetched. An empty list passes the loop and reaches the service
        // unchanged.
        for (String streamId : request.streamIds()) {
            if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
                throw new ForbiddenException("Not allowed to read Data Lake configuration for streamId: " + streamId);
            }
        }
        return dataLakeConfigurationService.getByStreamIds(request.streamIds());
    }

    /**
     * Unlike the per-ID checks elsewhere, the STREAMS_EDIT test is passed to the service as a
     * predicate, so which configurations are skipped or refused is decided there.
     */
    @POST
    @Path("stream/config/enable")
    @Operation(summary = "Set enabled status for a list of configuration ids")
    @AuditEvent(type = "data_lake:stream_config:update")
    @RequiresPermissions("data_lake_config:update")
    public void toggleConfigEnableStatus(@Parameter(name = "enable", required = true) @NotNull DataLakeConfigEnableRequest enabledRequest) {
        dataLakeConfigurationService.enable(
                streamPermissionPredicate(RestPermissions.STREAMS_EDIT),
                enabledRequest
        );
    }

    @POST
    @Path("stream/{streamId}/retention_time")
    @Operation(summary = "Overwrites the global retention configuration for a specific stream")
    @AuditEvent(type = "data_lake:stream_config:update")
    @RequiresPermissions("data_lake_config:update")
    public void setArchiveRetentionTime(
            @Parameter(name = "streamId") @PathParam("streamId") String streamId,
            @Parameter(name = "retention_time_change_request") RetentionTimeChangeRequest retentionTimeChangeRequest
    ) {
        // The edit permission is checked before the change is written, so an unpermitted caller
        // gets 403 and nothing is updated.
        if (!isPermitted(RestPermissions.STREAMS_EDIT, streamId)) {
            throw new ForbiddenException("Not allowed to update Data Lake retention time settings for streamId " + streamId);
        }
        dataLakeConfigurationService.setArchiveRetentionTime(
                streamId, retentionTimeChangeRequest.retentionTime()
        );
    }

    @GET
    @Path("stream/{streamId}/config")
    @Operation(summary = "Get Data Lake configuration for a stream id")
    @RequiresPermissions("data_lake:read")
    public DataLakeArchivingConfiguration getStreamConfig(@Parameter(name = "streamId") @PathParam("streamId") @NotNull final String streamId) {
        if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
            throw new ForbiddenException("Not allowed to read Data Lake configuration for streamId: " + streamId);
        }
        // A missing configuration is a 404 here, whereas getEnabledStatus treats the same case as
        // "disabled".
        return dataLakeConfigurationService.getByStreamId(streamId).orElseThrow(() -> new NotFoundException("Data Lake configuration for " + streamId + " does not exist"));
    }

    /**
     * JSON body listing the stream IDs whose enabled flags are requested.
     */
    public record GetStreamStatusesRequest(List<String> streamIds) {
    }

    @POST
    @Path("stream/status")
    @NoAuditEvent("No data is changed.")
    @Operation(summary = "Get Data Lake enabled statuses for a list of stream ids")
    public List<StreamDataLakeStatus> getEnabledStreamStatuses(@Parameter(name = "stream_ids", required = true) @NotNull GetStreamStatusesRequest request) {
        // Same all-or-nothing rule as getStreamConfigs: any unreadable stream ID rejects the
        // request.
        for (String streamId : request.streamIds) {
            if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
                throw new ForbiddenException("Not allowed to read Data Lake enabled status for streamId: " + streamId);
            }
        }
        // One status per configuration the service returns, so only streams that have a
        // configuration appear in the result.
        return dataLakeConfigurationService.getByStreamIds(request.streamIds).stream()
                .map(config -> new StreamDataLakeStatus(config.streamId(), config.enabled()))
                .toList();
    }

    @GET
    @Path("stream/{streamId}/status")
    @Operation(summary = "Get Data Lake enabled status for a stream id")
    public StreamDataLakeStatus getEnabledStatus(@Parameter(name = "streamId") @PathParam("streamId") @NotNull final String streamId) {
        if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
            throw new ForbiddenException("Not allowed to read Data Lake enabled status for streamId: " + streamId);
        }
        // A stream without any configuration reports enabled=false rather than a 404.
        boolean dataLakeEnabled = dataLakeConfigurationService.getByStreamId(streamId)
                .map(DataLakeArchivingConfiguration::enabled)
                .orElse(false);
        return new StreamDataLakeStatus(streamId, dataLakeEnabled);
    }

    @GET
    @Path("stream/{streamId}/archive")
    @Operation(summary = "Get Data Lake archive for a stream id")
    @RequiresPermissions("data_lake:read")
    public DataLakeArchive getDataLakeArchive(@Parameter(name = "streamId") @PathParam("streamId") @NotNull final String streamId) {
        if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
            throw new ForbiddenException("Not allowed to read Data Lake archive for streamId: " + streamId);
        }
        // Returns 404 when the service has no archive for the stream.
        return dataLakeService.getArchiveByStreamId(streamId).orElseThrow(() -> new NotFoundException("Data Lake archive for " + streamId + " does not exist"));
    }

    /**
     * Schedules an optimize job; the query defaults of 0, 0 and an empty string are passed through
     * unchanged, and the service alone decides what they mean for the given action.
     */
    @POST
    @Path("stream/{streamId}/optimize/{action}")
    @Operation(summary = "Optimize Data Lake files for the given stream.")
    @AuditEvent(type = "data_lake:job:optimize")
    @Consumes(MediaType.WILDCARD)
    public void optimize(
            @Parameter(name = "streamId") @PathParam("streamId") @NotBlank String streamId,
            @Parameter(name = "action") @PathParam("action") @NotBlank String action,
            @Parameter(name = "target_file_size_bytes") @QueryParam("target_file_size_bytes") @DefaultValue("0") long targetFileSizeBytes,
            @Parameter(name = "retain_last_num_snapshots") @QueryParam("retain_last_num_snapshots") @DefaultValue("0") int retainLastNumSnapshots,
            @Parameter(name = "expire_snapshots_older_than") @QueryParam("expire_snapshots_older_than") @DefaultValue("") String expireSnapshotsOlderThan
    ) {
        // Both permissions are checked per stream and both must pass; the edit check runs first,
        // so a caller lacking it is refused before the optimize permission is looked at.
        checkPermission(RestPermissions.STREAMS_EDIT, streamId);
        checkPermission("data_lake_archive:optimize", streamId);
        try {
            dataLakeService.scheduleDataOptimize(
                    streamId,
                    action,
                    targetFileSizeBytes,
                    retainLastNumSnapshots,
                    expireSnapshotsOlderThan
            );
        } catch (IllegalStateException e) {
            // The service signals a missing target with IllegalStateException, which maps to 404.
            throw new NotFoundException(e.getMessage());
        } catch (IllegalArgumentException e) {
            // Invalid arguments such as an unknown action or a bad value map to 400.
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Schedules a bulk retrieval; both timestamps are mandatory query parameters and are parsed
     * later by the chosen path as ISO-8601 instants.
     */
    @POST
    @Path("jobs/retrieve")
    @Operation(summary = "Restores the requested Archives")
    @AuditEvent(type = "data_lake:job:restore")
    @RequiresPermissions("data_lake_archive:restore")
    @RequiresLicense(
            message = "Could not retrieve messages from data lake. A valid Enterprise license was not found.",
            subject = "/license/enterprise"
    )
    public Response retrieveBulkRetrievalRequest(
            @Parameter(name = "retrieval_bulk_request") RetrievalBulkRequest request,
            @Parameter(name = "from") @QueryParam("from") String from,
            @Parameter(name = "to") @QueryParam("to") String to,
            @Context UserContext userContext) {
        // Checked before dispatch so neither path has to deal with a missing bound; a blank but
        // non-null value still gets through here and fails later at parsing.
        if (from == null || to == null) {
            throw new BadRequestException("Required <from> or <to> parameter missing");
        }

        // The body is deserialized into a subtype; the runtime type selects the internal or
        // external path, and any other subtype is refused with 400.
        if (request instanceof InternalDataLakeBulkRetrievalRequest retrievalRequest) {
            return retrieveInternalDataLakeBulkRetrievalRequest(retrievalRequest, from, to, userContext.getUser());
        } else if (request instanceof ExternalDataLakeBulkRetrievalRequest retrievalRequest) {
            return retrieveExternalDataLakeBulkRetrievalRequest(retrievalRequest, from, to, userContext.getUser());
        } else {
            throw new BadRequestException("Unsupported Bulk Request Type: " + request.getClass().getSimpleName());
        }
    }

    /**
     * Internal path: several streams may be retrieved at once, filtered by up to three field
     * filters plus the time range.
     */
    private Response retrieveInternalDataLakeBulkRetrievalRequest(InternalDataLakeBulkRetrievalRequest retrievalBulkRequest, String from, String to, User user) {
        // A request without a data lake ID targets the internal data lake under this fixed ID.
        String dataLakeId = Optional.ofNullable(retrievalBulkRequest.dataLakeId()).orElse("__internal_data_lake__");
        Set<RetrievalFilter> retrievalFilters = retrievalBulkRequest.retrievalFieldFilters();
        // Caps the filter count, for example four filters give 400 while three pass.
        if (retrievalFilters.size() > 3) {
            throw new BadRequestException("Only allowed to configure up to 3 filters");
        }

        // Streams the caller cannot read are dropped, not refused, so a request whose IDs are all
        // unreadable still schedules with an empty set.
        Set<String> permittedStreamIds = retrievalBulkRequest.streamIds()
                .stream()
                .filter(streamPermissionPredicate(RestPermissions.STREAMS_READ))
                .collect(Collectors.toSet());
        try {
            // Parsing inside the try lets malformed timestamps become 400. The
            // DateTimeParseException catch must stay ahead of the generic one, because Java
            // rejects a subclass catch after its superclass and the error would otherwise come
            // back as 500.
            final Instant fromInstant = Instant.parse(from);
            final Instant toInstant = Instant.parse(to);
            dataLakeRetrievalService.scheduleArchiveRetrieval(
                    dataLakeId,
                    permittedStreamIds,
                    new RetrievalFiltering(retrievalFilters, retrievalBulkRequest.operator(), fromInstant, toInstant),
                    retrievalBulkRequest.inclusionType(),
                    user
            );
        } catch (DateTimeParseException e) {
            throw new BadRequestException("Parsing from/to timestamps failed", e);
        } catch (Exception e) {
            // Any other scheduling failure is logged with the permitted stream IDs and returned as
            // 500 carrying the cause's message.
            LOG.warn("Failed to schedule archive retrieve for stream IDs: {}", permittedStreamIds, e);
            throw new InternalServerErrorException(
                    StringUtils.f("Failed to schedule archive retrieve for stream IDs %s: %s", permittedStreamIds, e.getMessage()),
                    e
            );
        }

        // 202 only acknowledges that the job was scheduled; its progress is reported by the
        // jobs/progress endpoints.
        return Response.accepted().build();
    }

    /**
     * External path: one data lake and table, whose owning stream comes from the info providers
     * instead of the request.
     */
    private Response retrieveExternalDataLakeBulkRetrievalRequest(ExternalDataLakeBulkRetrievalRequest request, String from, String to, User user) {
        try {
            // Falls back to the internal ID like the internal path; the provider lookup below then
            // has to find an info with that ID.
            String dataLakeId = Optional.ofNullable(request.dataLakeId()).orElse("__internal_data_lake__");

            // The timestamps are parsed before the lookup, so a bad date gives 400 even when the
            // data lake ID is also unknown.
            final Instant fromInstant = Instant.parse(from);
            final Instant toInstant = Instant.parse(to);
            // Takes the first info across all providers whose ID matches; an unknown ID gives 400,
            // and since only DateTimeParseException is caught, that exception leaves the method
            // unchanged.
            String streamId = dataLakeInfoProviders.stream()
                    .flatMap(dataLakeInfoProvider -> dataLakeInfoProvider.getDataLakesInfo().stream())
                    .filter(dataLakeInfo -> dataLakeInfo.id().equals(dataLakeId))
                    .findFirst()
                    .map(DataLakeInfo::streamId)
                    .orElseThrow(() -> new BadRequestException("Missing data lake for ID: " + dataLakeId));

            // Unlike the internal path, the single resolved stream must be readable, otherwise the
            // whole request fails.
            checkPermission(RestPermissions.STREAMS_READ, streamId);

            // Failures from scheduling are not caught here, so they propagate without the logging
            // and 500 wrapping of the internal path.
            dataLakeRetrievalService.scheduleArchiveRetrieval(
                    dataLakeId,
                    request.table(),
                    streamId,
                    new RetrievalFiltering(request.retrievalFieldFilters(), request.operator(), fromInstant, toInstant),
                    user
            );
        } catch (DateTimeParseException e) {
            throw new BadRequestException("Parsing from/to timestamps failed", e);
        }

        return Response.accepted().build();
    }

    /**
     * Retrieves specific messages by ID. The ad-hoc retrieval runs within this call and its result
     * list is discarded, so the 202 is returned only after it has finished.
     */
    @POST
    @Path("jobs/retrieve_messages_by_id")
    @Operation(summary = "Restores the messages requested")
    @AuditEvent(type = "data_lake:job:restore")
    @RequiresPermissions("data_lake_archive:restore")
    @RequiresLicense(
            message = "Could not retrieve messages from data lake. A valid Enterprise license was not found.",
            subject = "/license/enterprise"
    )
    public Response retrieveMultipleMessages(
            @Parameter(name = "request") MultipleMessagesRetrievalRequest request,
            @Context SearchUser searchUser) {
        // Dispatches on the runtime subtype exactly as the bulk endpoint does; the two
        // retrieveAdHoc overloads are chosen at compile time by the pattern variable's type.
        if (request instanceof InternalDataLakeMultipleMessagesRetrievalRequest retrievalRequest) {
            this.retrieveAdHoc(retrievalRequest, searchUser.getUser());
        } else if (request instanceof ExternalDataLakeMultipleMessagesRetrievalRequest retrievalRequest) {
            this.retrieveAdHoc(retrievalRequest, searchUser.getUser());
        } else {
            throw new BadRequestException("Unsupported Request Type: " + request.getClass().getSimpleName());
        }

        return Response.accepted().build();
    }

    /**
     * Retrieves messages like retrieveMultipleMessages, then passes the resulting indexing results
     * to the investigation proxy together with the current subject and search user.
     */
    @POST
    @Path("investigations/add_data_lake_messages")
    @Operation(summary = "Restores the messages requested and adds them to an investigation")
    @AuditEvent(type = "data_lake:job:restore")
    @RequiresPermissions("data_lake_archive:restore")
    @RequiresLicense(
            message = "Could not retrieve messages from data lake and add them to an investigation. A valid Enterprise license was not found.",
            subject = "/license/enterprise"
    )
    public Response addMultipleMessagesToInvestigation(
            @Parameter(name = "request") MultipleMessagesAddToInvestigationRequest request,
            @Context SearchUser searchUser) {
        // The branches differ only in which retrieveAdHoc overload produces the indexing results.
        if (request.retrievalRequest() instanceof InternalDataLakeMultipleMessagesRetrievalRequest retrievalRequest) {
            List<IndexingSuccess> indexingSuccesses = this.retrieveAdHoc(retrievalRequest, searchUser.getUser());
            UpdateInvestigationResponse updateInvestigationResponse = investigationServiceProxy.addRetrievedMessagesToInvestigation(indexingSuccesses,
                    request.investigationIds(),
                    this.getSubject(),
                    searchUser);
            // Any error reported by the investigation update gives a bare 500 with no body, even
            // though the messages were already retrieved.
            return updateInvestigationResponse.errors().isEmpty() ? Response.accepted().build() : Response.serverError().build();
        } else if (request.retrievalRequest() instanceof ExternalDataLakeMultipleMessagesRetrievalRequest retrievalRequest) {
            List<IndexingSuccess> indexingSuccesses = this.retrieveAdHoc(retrievalRequest, searchUser.getUser());
            UpdateInvestigationResponse updateInvestigationResponse = investigationServiceProxy.addRetrievedMessagesToInvestigation(indexingSuccesses,
                    request.investigationIds(),
                    this.getSubject(),
                    searchUser);
            return updateInvestigationResponse.errors().isEmpty() ? Response.accepted().build() : Response.serverError().build();
        } else {
            throw new BadRequestException("Unsupported Request Type: " + request.getClass().getSimpleName());
        }
    }

    /**
     * A data lake ID is mandatory here, unlike the bulk path, which falls back to the internal ID.
     */
    private List<IndexingSuccess> retrieveAdHoc(ExternalDataLakeMultipleMessagesRetrievalRequest request, User user) {
        String dataLakeId = Optional.ofNullable(request.dataLakeId()).orElseThrow(() -> new BadRequestException("Missing data lake ID"));
        // Resolves the owning stream from the first matching provider info; an unknown ID gives
        // 400.
        String streamId = dataLakeInfoProviders.stream()
                .flatMap(dataLakeInfoProvider -> dataLakeInfoProvider.getDataLakesInfo().stream())
                .filter(dataLakeInfo -> dataLakeInfo.id().equals(dataLakeId))
                .findFirst()
                .map(DataLakeInfo::streamId)
                .orElseThrow(() -> new BadRequestException("Missing data lake for ID: " + dataLakeId));

        // The stream read check runs before the storage type lookup, so an unpermitted caller is
        // refused before any further lookup or retrieval.
        checkPermission(RestPermissions.STREAMS_READ, streamId);
        // A second scan with the same ID fetches the storage type; a miss here gives 404 rather
        // than the 400 of the first scan.
        DataLakeStorageType storageType = dataLakeInfoProviders
                .stream()
                .flatMap(provider -> provider.getDataLakesInfo().stream())
                .filter(dataLakeInfo -> dataLakeInfo.id().equals(request.dataLakeId()))
                .findFirst()
                .map(DataLakeInfo::storageType)
                .orElseThrow(() -> new NotFoundException("Could not find storage type for data lake : " + request.dataLakeId()));

        try {
            // Any retrieval failure is logged with the table name and returned as 500 with the
            // cause's message.
            return dataLakeRetrievalService.retrievalAdHoc(request.dataLakeId(), request.table(), streamId, request.messages(), storageType, user);
        } catch (Exception e) {
            LOG.warn("Failed to retrieve messages for table {}", request.table(), e);
            throw new InternalServerErrorException(
                    StringUtils.f("Failed to retrieve messages for table %s: %s", request.table(), e.getMessage()),
                    e
            );
        }
    }

    /**
     * Internal variant: the stream comes straight from the request, and the inclusion type and
     * storage type are fixed instead of taken from the request.
     */
    private List<IndexingSuccess> retrieveAdHoc(InternalDataLakeMultipleMessagesRetrievalRequest request, User user) {
        String dataLakeId = Optional.ofNullable(request.dataLakeId()).orElseThrow(() -> new BadRequestException("Missing data lake ID"));
        String streamId = request.streamId();
        // The caller must be able to read the named stream, otherwise nothing is retrieved.
        checkPermission(RestPermissions.STREAMS_READ, streamId);

        try {
            // Always uses InclusionType.BOTH and ICEBERG storage, so the request cannot choose
            // either.
            return dataLakeRetrievalService.retrievalAdHoc(
                    dataLakeId,
                    streamId,
                    IcebergFilter.InclusionType.BOTH,
                    request.messages(),
                    DataLakeStorageType.ICEBERG,
                    user
            );
        } catch (Exception e) {
            // Failures are logged with the stream ID and returned as 500 with the cause's message.
            LOG.warn("Failed to retrieve messages for stream {}", streamId, e);
            throw new InternalServerErrorException(
                    StringUtils.f("Failed to retrieve messages for stream IDs %s: %s", streamId, e.getMessage()),
                    e
            );
        }
    }

    /**
     * Cancels by job trigger ID; there is no per-stream check, only the class-level and
     * method-level permissions.
     */
    @DELETE
    @Path("jobs/{jobId}")
    @Operation(summary = "Cancel specified Data Lake job")
    @RequiresPermissions("data_lake_archive:restore")
    @Produces(MediaType.APPLICATION_JSON)
    @AuditEvent(type = "data_lake:trigger:cancel")
    public Response cancel(
            @Parameter(name = "jobId", required = true) @PathParam("jobId") String jobTriggerId
    ) {
        dataLakeService.cancelJob(jobTriggerId);
        return Response.accepted().build();
    }

    /**
     * Estimates the size of a retrieval. All inputs except the field filters come from query
     * parameters, and inclusion type and operator default to BOTH and AND.
     */
    @POST
    @Path("size_estimate")
    @Operation(summary = "Get an archive estimate overview for a list of streams")
    @RequiresPermissions("data_lake_archive:restore")
    @NoAuditEvent("No data is changed")
    public SizeEstimatesOverview restoreEstimate(
            @Parameter(name = "data_lake_id") @QueryParam("data_lake_id") String queryParamdataLakeId,
            @Parameter(name = "stream_ids", required = true) @QueryParam("stream_ids") List<String> streamIds,
            @Parameter(name = "from", required = true) @QueryParam("from") String from,
            @Parameter(name = "to", required = true) @QueryParam("to") String to,
            @Parameter(name = "inclusion_type") @QueryParam("inclusion_type") @DefaultValue("BOTH") IcebergFilter.InclusionType inclusionType,
            @Parameter(name = "field_filters") Optional<Set<RetrievalFilter>> retrievalFieldFilters,
            @Parameter(name = "operator") @QueryParam("operator") @DefaultValue("AND") RetrievalFilter.Operator operator) throws NotFoundException {
        // Same default data lake ID as the bulk retrieval.
        String dataLakeId = Optional.ofNullable(queryParamdataLakeId).orElse("__internal_data_lake__");

        // Blank bounds or an absent or empty stream list give 400 before any parsing or permission
        // filtering.
        if (org.apache.commons.lang3.StringUtils.isAnyBlank(from, to) || streamIds == null || streamIds.isEmpty()) {
            throw new BadRequestException("Missing required query parameters <stream_id>, <from>, or <to>");
        }

        // A missing filter body means no field filters; there is no cap on the filter count here,
        // unlike the bulk retrieval.
        Set<RetrievalFilter> retrievalFilters = retrievalFieldFilters.orElse(Set.of());

        try {
            // The query values go through splitByComma before permission filtering, and unreadable
            // streams are dropped, not refused.
            Set<String> permittedStreamIds = StringUtils.splitByComma(streamIds).stream()
                    .filter(streamPermissionPredicate(RestPermissions.STREAMS_READ))
                    .collect(Collectors.toSet());
            final Instant fromInstant = Instant.parse(from);
            final Instant toInstant = Instant.parse(to);

            // The time range, inclusion type, filters and operator are combined into a single
            // filter object that the estimation service consumes.
            DataLakeFilter dataLakeFilter = DataLakeFilterFactory.create(
                    fromInstant,
                    toInstant,
                    inclusionType,
                    retrievalFilters,
                    operator);

            return dataLakeEstimationService.estimateSize(
                    dataLakeId,
                    permittedStreamIds,
                    dataLakeFilter);
        } catch (DateTimeParseException e) {
            // Bad timestamps give 400 with the parser's message but without the exception attached
            // as cause.
            throw new BadRequestException(StringUtils.f("Invalid date format given for <from> or <to>: %s", e.getLocalizedMessage()));
        }
    }

    /**
     * Lists every job's progress visible to the caller.
     */
    @GET
    @Path("jobs/progress")
    @Operation(summary = "Get archive progress")
    @RequiresPermissions("data_lake_archive:restore")
    public Map<String, Object> progress() {
        // Passes null for the stream, unlike the per-stream overload. A job is kept if the caller
        // can read any one of its streams, or holds STREAMS_READ without a stream ID; for example,
        // a job over streams a and b stays visible to a caller who can read only b.
        final List<DataLakeJobProgress> progress = dataLakeService.getProgress(null)
                .stream()
                .filter(jobProgress -> jobProgress.streamIds().stream().anyMatch(streamPermissionPredicate(RestPermissions.STREAMS_READ)) ||
                        isPermitted(RestPermissions.STREAMS_READ))
                .toList();
        // in_progress is the size of the filtered list, so it counts only jobs visible to this
        // caller.
        return Map.of(
                "in_progress", progress.size(),
                "progress", progress
        );
    }

    @GET
    @Path("jobs/progress/{streamId}")
    @Operation(summary = "Get job progresses for a specific stream id")
    @RequiresPermissions("data_lake_archive:restore")
    public Map<String, Object> progress(
            @Parameter(name = "streamId", required = true) @PathParam("streamId") String streamId) {
        // A single stream read check guards the whole result, and the returned list is not
        // filtered further.
        checkPermission(RestPermissions.STREAMS_READ, streamId);
        final List<DataLakeJobProgress> progress = dataLakeService.getProgress(streamId);
        return Map.of(
                "in_progress", progress.size(),
                "progress", progress
        );
    }

    /**
     * Schedules deletion for the given streams, either for a time range or fully when full_delete
     * is set.
     */
    @POST
    @Path("jobs/delete")
    @Operation(summary = "Delete data from the requested Archives")
    @AuditEvent(type = "data_lake:job:delete")
    @RequiresPermissions("data_lake_archive:delete")
    public Response delete(
            @Parameter(name = "stream_ids") DataLakeDeletionBulkRequest archiveDeletionBulkRequest,
            @Parameter(name = "from") @QueryParam("from") String from,
            @Parameter(name = "to") @QueryParam("to") String to,
            @Parameter(name = "full_delete") @QueryParam("full_delete") boolean fullDelete,
            @Parameter(name = "wipe_restores") @QueryParam("wipe_restores") boolean wipeRestores
    ) {
        // The bounds are required only for a partial delete; with full_delete=true they are
        // ignored and may be absent.
        if (!fullDelete && (org.apache.commons.lang3.StringUtils.isBlank(from) || org.apache.commons.lang3.StringUtils.isBlank(to))) {
            throw new BadRequestException("Required <from> or <to> parameter missing");
        }

        // wipe_restores=true with full_delete=false gives 400; every other combination passes this
        // check.
        if (wipeRestores && !fullDelete) {
            throw new BadRequestException("wipe_restores only works in combination with full_delete");
        }

        // They stay null for a full delete, and that null pair is what the service receives in
        // that case.
        Instant fromInstant = null;
        Instant toInstant = null;

        if (!fullDelete) {
            try {
                fromInstant = Instant.parse(from);
                toInstant = Instant.parse(to);
            } catch (DateTimeParseException e) {
                throw new BadRequestException("Parsing from/to timestamps failed", e);
            }
        }
        // Streams the caller cannot edit are dropped silently rather than refused.
        List<String> permittedStreamIds = archiveDeletionBulkRequest.streamIds()
                .stream()
                .filter(streamPermissionPredicate(RestPermissions.STREAMS_EDIT))
                .toList();

        // With no permitted streams nothing is scheduled, yet the caller still gets 202.
        if (!permittedStreamIds.isEmpty()) {
            dataLakeService.scheduleArchiveDeletions(permittedStreamIds, fromInstant, toInstant, fullDelete, wipeRestores);
        }

        return Response.accepted().build();
    }

    /**
     * Removes one retrieved copy identified by its operation ID; answers 204 because nothing is
     * returned.
     */
    @DELETE
    @Path("/archive/{streamId}/retrieved/{restoredOperationId}")
    @Operation(summary = "Delete retrieved Archive")
    @AuditEvent(type = "data_lake:restored_archive:delete")
    @RequiresPermissions("data_lake_archive:delete")
    public Response deleteRestoredArchive(
            @Parameter(name = "streamId", required = true) @PathParam("streamId") String streamId,
            @Parameter(name = "restoredOperationId", required = true) @PathParam("restoredOperationId") String restoredOperationId
    ) {
        // Edit permission on the stream is needed in addition to the method's delete permission.
        checkPermission(RestPermissions.STREAMS_EDIT, streamId);
        dataLakeService.deleteRestoredArchive(streamId, restoredOperationId);
        return Response.noContent().build();
    }

    /**
     * The returned predicate calls isPermitted for each stream ID it is given, when it is tested
     * rather than when it is created, so it reflects the subject of the current request.
     */
    private Predicate<String> streamPermissionPredicate(String permission) {
        return streamId -> isPermitted(permission, streamId);
    }
}
