/*
 * Serves the history of one report over REST: a paged, filterable and sortable list of its
 * generated jobs, the details of a single job, and downloads of the files those jobs produced.
 * Every endpoint checks permissions through CheckReportPermissions before it loads anything.
 * ReportHistoryService supplies the history records, and FileService supplies file metadata and
 * streams the file bytes. One static attribute list drives two things: the database filter built
 * by DbQueryCreator and the column metadata returned with each page. A missing job, attempt or
 * file becomes a 404.
 */
package org.zennoren.plugins.report.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.WordUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.bson.conversions.Bson;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.report.CheckReportPermissions;
import org.zennoren.plugins.report.history.AttemptSuccess;
import org.zennoren.plugins.report.history.HasAsset;
import org.zennoren.plugins.report.history.HasMessage;
import org.zennoren.plugins.report.history.ReportAttempt;
import org.zennoren.plugins.report.history.ReportHistory;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.history.ReportStatus;
import org.zennoren.plugins.report.rest.responses.ReportHistorySummary;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.RestTools;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.FilterOption;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;

@PublicCloudAPI
@Tag(name = "Reports/History", description = "Manage history of automated reports")
@Path("reports/{reportId}/history")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "Reporting functionality is disabled due to missing license!", subject = "/license/enterprise/report")
public class ReportHistoryResource extends RestResource implements PluginRestResource {

    private static final String DEFAULT_SORT_FIELD = "generated_at";
    private static final String DEFAULT_SORT_DIRECTION = "desc";
    /**
     * Uses the status's toString() as the option id. The title is that string lowercased with
     * underscores turned into spaces, then each word capitalized, so a value printing as AB_CD
     * gets the title "Ab Cd". Locale.ROOT keeps the lowercasing the same whatever the server
     * locale is.
     */
    private static FilterOption toFilterOption(ReportStatus status) {
        final String statusString = status.toString();
        final String title = WordUtils.capitalize(statusString.replace("_", " ").toLowerCase(Locale.ROOT));
        return FilterOption.create(statusString, title);
    }

    /**
     * Built once when the class loads, with one option per ReportStatus constant. It is a Set, so
     * the options carry no order.
     */
    private static final Set<FilterOption> STATUS_FILTER_OPTIONS = Arrays.stream(ReportStatus.values())
            .map(ReportHistoryResource::toFilterOption)
            .collect(Collectors.toSet());

    /**
     * Shared by the DbQueryCreator, which reads which fields can be filtered and how, and by
     * PageListResponse, which sends it to the client. Only status has a fixed set of filter
     * values. generated_at is typed as a date so its filters are read as dates.
     */
    private static final List<EntityAttribute> attributes = List.of(
            EntityAttribute.builder()
                    .id("status")
                    .title("Status")
                    .sortable(true)
                    .filterable(true)
                    .filterOptions(STATUS_FILTER_OPTIONS)
                    .build(),
            EntityAttribute.builder()
                    .id("message")
                    .title("Status Description")
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id("generated_at")
                    .title("Creation Date")
                    .type(SearchQueryField.Type.DATE)
                    .filterable(true)
                    .build(),
            EntityAttribute.builder()
                    .id("has_asset")
                    .title("Report File")
                    .sortable(false)
                    .build()
    );

    /**
     * "desc" is uppercased to match the Sorting.Direction constant name; a string matching no
     * constant would make valueOf throw while the class loads. These defaults are only sent to the
     * client inside the page response; they do not change this resource's own query parameter
     * defaults, where order defaults to asc.
     */
    private static final EntityDefaults settings = EntityDefaults.builder()
            .sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.valueOf(DEFAULT_SORT_DIRECTION.toUpperCase(Locale.ROOT))))
            .build();

    private final ReportHistoryService reportHistoryService;
    private final FileService fileService;

    private final DbQueryCreator dbQueryCreator;

    @Inject
    public ReportHistoryResource(ReportHistoryService reportHistoryService, FileService fileService) {
        this.reportHistoryService = reportHistoryService;
        this.fileService = fileService;
        // Built once per resource instance from the same attribute list that is returned to
        // clients, so filtering and the advertised columns stay in step.
        this.dbQueryCreator = new DbQueryCreator("status", attributes);
    }

    @GET
    @Timed
    @Operation(summary = "Get a history of generated reports")
    public PageListResponse<ReportHistorySummary> history(
            @Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
            @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
            @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
            @Parameter(name = "sort", description = "The field to sort the result on", required = true,
                    schema = @Schema(allowableValues = {"status", "generated_at"}))
            @DefaultValue(DEFAULT_SORT_FIELD) @QueryParam("sort") String sortField,
            @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"}))
            @DefaultValue("asc") @QueryParam("order") SortOrder order,
            @Parameter(name = "query") @QueryParam("query") String query,
            @Parameter(name = "filters") @QueryParam("filters") List<String> filters,
            @Context SearchUser searchUser) {

        // The call's return value is not used, so a denied read has to surface as an exception
        // from checkRead itself, before any database work happens.
        CheckReportPermissions.create(searchUser).checkRead(reportId);

        // Turns the filter strings and the free-text query into one Bson condition. The report id
        // is not part of it; it goes to the service separately.
        final Bson searchQuery = dbQueryCreator.createDbQuery(filters, query);
        // Only exceptions from the paging call and the summary mapping are caught here and turned
        // into a 400. An IllegalArgumentException from createDbQuery above is outside this try
        // block.
        try {
            final var result = reportHistoryService.findPaginated(reportId, searchQuery, page, perPage, sortField, order);
            final var pagination = result.pagination();
            // Builds a new page that holds summaries instead of full history records, with the
            // service's total, page and per-page counts copied over. A grand total the service
            // does not report becomes null.
            final var response = new PaginatedList<>(
                    result.delegate().stream().map(this::toReportHistorySummary).toList(),
                    pagination.total(),
                    pagination.page(),
                    pagination.perPage(),
                    result.grandTotal().orElse(null)
            );
            return PageListResponse.create(query, pagination, pagination.total(), sortField, order, response, attributes, settings);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    /**
     * The status message comes from the first attempt in sortedAttempts(), so the ordering defined
     * by ReportHistory decides which attempt speaks for the job. A job with no attempts gets an
     * empty message.
     */
    private ReportHistorySummary toReportHistorySummary(ReportHistory rh) {
        final Optional<String> message = rh.sortedAttempts()
                    .findFirst()
                    .flatMap(this::extractMessage);
        return ReportHistorySummary.create(rh.id(), rh.status(), message, rh.generatedAt(), rh.hasAsset(), rh.recipients());
    }

    private Optional<String> extractMessage(ReportAttempt attempt) {
        // HasMessage is tested first, so an attempt that is both HasMessage and AttemptSuccess
        // reports its required message rather than the optional success message. Any other attempt
        // type gives no message.
        if (attempt instanceof HasMessage failure) {
            return Optional.of(failure.message());
        } else if (attempt instanceof AttemptSuccess success) {
            return success.message();
        } else {
            return Optional.empty();
        }
    }

    @GET
    @Path("/{jobId}")
    @Timed
    @Operation(summary = "Get details for a report job.")
    public ReportHistory jobStatus(
            @Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
            @Parameter(name = "jobId", required = true) @PathParam("jobId") String jobId,
            @Context SearchUser searchUser) {
        CheckReportPermissions.create(searchUser).checkRead(reportId);
        // The 404 text names both ids, so the caller can see which report and job pair was not
        // found.
        return reportHistoryService.load(reportId, jobId)
                .orElseThrow(() -> new NotFoundException("Unable to find job <" + jobId + "> for report <" + reportId + ">."));
    }

    @GET
    @Path("/{jobId}/download")
    @Timed
    @Operation(summary = "Download the most recent successfull asset generated for a report.")
    public Response downloadAsset(
            @Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
            @Parameter(name = "jobId", required = true) @PathParam("jobId") String jobId,
            @Context SearchUser searchUser) {
        // Downloading uses its own boolean permission, separate from the read check, and a refusal
        // becomes a plain 403.
        if (!CheckReportPermissions.create(searchUser).canDownload(reportId)) {
            throw new ForbiddenException();
        }

        final Optional<ReportHistory> job = reportHistoryService.load(reportId, jobId);
        // Each step can come back empty: no such job, no attempt with an asset (the service
        // decides which one counts as last), or a file whose metadata cannot be read. Any empty
        // step falls through to 404. build() runs on whichever builder survives.
        return job
                .flatMap(reportHistoryService::extractLastAttemptWithAsset)
                .flatMap(this::extractFile)
                .orElse(Response.status(Response.Status.NOT_FOUND))
                .build();
    }

    @GET
    @Path("/{jobId}/{attempt}/download")
    @Timed
    @Operation(summary = "Download the assets generated by a specific attempt for a given job, if present.")
    public Response downloadAttemptAsset(
            @Parameter(name = "reportId", required = true) @PathParam("reportId") String reportId,
            @Parameter(name = "jobId", required = true) @PathParam("jobId") String jobId,
            @Parameter(name = "attempt", required = true) @PathParam("attempt") int attemptNo,
            @Context SearchUser searchUser) {
        if (!CheckReportPermissions.create(searchUser).canDownload(reportId)) {
            throw new ForbiddenException();
        }

        final Optional<ReportHistory> job = reportHistoryService.load(reportId, jobId);
        // attempt numbers in the path are 1-based
        final int normalizedAttemptNo = attemptNo - 1;

        return job
                .map(ReportHistory::attempts)
                .filter(attempts -> normalizedAttemptNo >= 0 && attempts.size() > normalizedAttemptNo)
                .map(attempts -> attempts.get(normalizedAttemptNo))
                .filter(a -> a instanceof AttemptSuccess)
                .map(a -> (AttemptSuccess) a)
                .flatMap(this::extractFile)
                .orElse(Response.status(Response.Status.NOT_FOUND))
                .build();
    }

    /**
     * Reads the metadata right away but defers the file bytes to the StreamingOutput. Any
     * exception while reading metadata gives an empty result, and so a 404. Examples are a missing
     * file_name (NullPointerException on toString), a content_type that is not a String
     * (ClassCastException), or one MediaType cannot parse.
     */
    private Optional<Response.ResponseBuilder> extractFile(HasAsset success) {
        String fileId = success.asset();
        try {
            Map<String, Object> metadata = fileService.loadFileMetadata(fileId);
            var fileName = metadata.get("file_name").toString();
            String contentType = (String) metadata.get("content_type");
            MediaType mediaType = MediaType.valueOf(contentType);

            // This lambda runs only when the container writes the response body, after this method
            // has returned. A failure while streaming is therefore not caught by the catch below.
            StreamingOutput streamingOutput = outputStream -> {
                fileService.loadFileStream(fileId, outputStream);
            };
            return Optional.of(RestTools.respondWithFile(fileName, streamingOutput, mediaType));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

}
