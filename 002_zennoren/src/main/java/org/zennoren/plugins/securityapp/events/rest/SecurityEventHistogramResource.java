/*
 * REST endpoints under /security_events/histogram that require authentication and a license. They
 * return event counts bucketed over time, over tactics or over techniques. Each JSON endpoint has
 * an export twin that calls it, turns the result into header-plus-row tabular data and returns it
 * as a file in the media type named by the Accept header. The tactics and techniques paths first
 * check that the required lookup tables exist and fail with HTTP 503 otherwise; the status
 * endpoint reports the same check so clients can test it up front.
 */
package org.zennoren.plugins.securityapp.events.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.events.search.EventsHistogramResult;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.export.ExportTabularResultResponse;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.RestTools;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTimeZone;

@Tag(name = "SecurityApp/SecurityEvents/Histogram", description = "Histograms for Security Events")
@Path("/security_events/histogram")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class SecurityEventHistogramResource extends RestResource implements PluginRestResource {

    private final SecurityEventService securityEventService;
    private final MitreStatusService mitreStatusService;

    @Inject
    public SecurityEventHistogramResource(SecurityEventService securityEventService,
                                          MitreStatusService mitreStatusService) {
        this.securityEventService = securityEventService;
        this.mitreStatusService = mitreStatusService;

    }

    @GET
    @Path("/status")
    @Operation(summary = "Check prerequisites of tactics/techniques histogram")
    public EventsHistogramStatus status() {
        // Returns the same lookup-table check that checkPrerequisites enforces, so a false value
        // here means the tactics and techniques endpoints will respond with 503.
        return new EventsHistogramStatus(mitreStatusService.requiredLookupTablesPresent());
    }

    public record EventsHistogramStatus(boolean usable) {}

    @POST
    @Path("/alerts")
    @Operation(summary = "Build histogram of events over time")
    @NoAuditEvent("Doesn't change any data, only searches for events")
    public EventsHistogramResult histogram(@Parameter(name = "JSON body") SecurityEventsSearchRequest request,
                                           @Context SearchUser searchUser) {
        // The zone comes from the current user, not from the request body. The Joda zone is
        // converted to java.time through its ID string, and Optional.map yields empty when there
        // is no user or the user has no zone, which falls back to UTC.
        final var timezone = Optional.ofNullable(getCurrentUser())
                .map(User::getTimeZone)
                    .map(DateTimeZone::getID)
                        .map(ZoneId::of)
                        .orElse(ZoneId.of("UTC"));

        return securityEventService.histogram(
                request,
                this.getSubject(),
                searchUser,
                timezone
        );
    }

    @Operation(summary = "Export histogram data")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "Success",
                    content = {
                        @Content(mediaType = "text/csv", schema = @Schema(hidden = true)),
                        @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ExportTabularResultResponse.class)),
                        @Content(mediaType = "application/yaml", schema = @Schema(hidden = true)),
                        @Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(hidden = true)),
                        @Content(mediaType = "application/vnd.ms-excel", schema = @Schema(hidden = true))
                    }
            )
    )
    @POST
    @NoAuditEvent("Exporting histogram data does not need audit event")
    @Produces({"text/csv", MediaType.APPLICATION_JSON, "application/yaml", MediaType.APPLICATION_XML, "application/vnd.ms-excel" })
    @Path("/alerts/{filename}")
    public Response exportHistogram(
            @Parameter(name = "JSON body") SecurityEventsSearchRequest request,
            @HeaderParam(HttpHeaders.ACCEPT) String mediaType,
            @Parameter(name = "filename") @PathParam("filename") String filename,
            @Context SearchUser searchUser) {
        // Runs the same search as the JSON endpoint, including its per-user time zone, so the
        // export matches what the histogram shows.
        EventsHistogramResult results = histogram(request, searchUser);

        List<String> headers = List.of("Date", "Alerts", "Events");

        // Collectors.toMap throws IllegalStateException on a duplicate key, so each bucket start
        // date may appear only once in the alerts list; the same holds for events below.
        Map<ZonedDateTime, Long> alerts = results.buckets().alerts().stream().collect(Collectors.toMap(
           EventsHistogramResult.Bucket::startDate,
           EventsHistogramResult.Bucket::count
        ));

        Map<ZonedDateTime, Long> events = results.buckets().events().stream().collect(Collectors.toMap(
                EventsHistogramResult.Bucket::startDate,
                EventsHistogramResult.Bucket::count
        ));

        // Takes the union of the bucket start dates from both series, sorts it in natural
        // ZonedDateTime order and removes duplicates; the sorted order survives distinct.
        List<ZonedDateTime> dates = Stream.concat(alerts.keySet().stream(), events.keySet().stream())
                .sorted(Comparator.comparing(b -> b))
                .distinct()
                .toList();

        // One row per date, with 0 filling in where a series has no bucket. For example, alerts
        // {10:00→3} and events {10:00→5, 11:00→2} give the rows [10:00, 3, 5] and [11:00, 0, 2].
        List<ExportTabularResultResponse.DataRow> rows = dates.stream()
                .map(date -> new ExportTabularResultResponse.DataRow(List.of(
                        date,
                        alerts.getOrDefault(date, 0L),
                        events.getOrDefault(date, 0L)
                ))).toList();

        ExportTabularResultResponse tabularResponse = ExportTabularResultResponse.fromDataRows(headers, rows);

        // The raw Accept header is parsed as the output media type and passed with the path
        // filename to build the file response.
        return RestTools.respondWithFile(filename, tabularResponse, MediaType.valueOf(mediaType)).build();
    }

    /**
     * Wraps the list so the response body is an object with a tactics field rather than a bare
     * array.
     */
    public record TacticsHistogramResponse(List<SecurityEventService.HistogramTactic> tactics) {}

    @POST
    @Path("/tactics")
    @Operation(summary = "Provide histogram of events over Mitre Att&ck tactics/techniques")
    @NoAuditEvent("Doesn't change any data, only searches for events")
    public TacticsHistogramResponse tacticsHistogram(@Parameter(name = "JSON body") SecurityEventsSearchRequest request,
                                                     @Context SearchUser searchUser) {
        // Fails before any search when the lookup tables are missing.
        checkPrerequisites();
        var tactics = securityEventService.tacticsHistogram(
                request.page(),
                request.perPage(),
                request.timerange(),
                request.filter().alerts().orElse(SecurityEventsFilter.Alerts.INCLUDE).toAlerts(),
                request.query(),
                request.filter(),
                request.sortBy(),
                request.sortDirection(),
                request.timezone().getID(),
                this.getSubject(),
                searchUser
        );
        return new TacticsHistogramResponse(tactics);
    }

    @Operation(summary = "Export Tactics histogram data")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "Success",
                    content = {
                            @Content(mediaType = "text/csv", schema = @Schema(hidden = true)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ExportTabularResultResponse.class)),
                            @Content(mediaType = "application/yaml", schema = @Schema(hidden = true)),
                            @Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(hidden = true)),
                            @Content(mediaType = "application/vnd.ms-excel", schema = @Schema(hidden = true))
                    }
            )
    )
    @POST
    @NoAuditEvent("Exporting Tactics histogram data does not need audit event")
    @Produces({"text/csv", MediaType.APPLICATION_JSON, "application/yaml", MediaType.APPLICATION_XML, "application/vnd.ms-excel" })
    @Path("/tactics/{filename}")
    public Response exportTacticsHistogram(
            @Parameter(name = "JSON body") SecurityEventsSearchRequest request,
            @HeaderParam(HttpHeaders.ACCEPT) String mediaType,
            @Parameter(name = "filename") @PathParam("filename") String filename,
            @Context SearchUser searchUser) {

        // Checked before the search runs; tacticsHistogram performs the same check again when
        // called.
        checkPrerequisites();

        TacticsHistogramResponse results = tacticsHistogram(request, searchUser);

        List<String> headers = List.of("Id", "Tactic", "Count");

        // Columns are Id, Tactic and Count. A row whose id is "Other" is labelled "Other" instead
        // of using the tactic name, and the count is boxed as a Long.
        List<ExportTabularResultResponse.DataRow> rows = results.tactics().stream()
                .map(tactic -> new ExportTabularResultResponse.DataRow(List.of(
                        tactic.id(),
                        tactic.id().equals("Other") ? "Other" : tactic.tactic(),
                        Long.valueOf(tactic.count())
                ))).toList();

        ExportTabularResultResponse tabularResponse = ExportTabularResultResponse.fromDataRows(headers, rows);

        return RestTools.respondWithFile(filename, tabularResponse, MediaType.valueOf(mediaType)).build();
    }

    public record TechniquesHistogramResponse(List<SecurityEventService.HistogramTechnique> techniques) {}

    @POST
    @Path("/techniques")
    @Operation(summary = "Provide histogram of events over Mitre Att&ck tactics/techniques")
    @NoAuditEvent("Doesn't change any data, only searches for events")
    public TechniquesHistogramResponse techniquesHistogram(@Parameter(name = "JSON body") SecurityEventsSearchRequest request,
                                                           @Context SearchUser searchUser) {
        // Same check and argument mapping as tacticsHistogram, including the INCLUDE default for
        // alerts and the request time zone.
        checkPrerequisites();
        var techniques = securityEventService.techniquesHistogram(
                request.page(),
                request.perPage(),
                request.timerange(),
                request.filter().alerts().orElse(SecurityEventsFilter.Alerts.INCLUDE).toAlerts(),
                request.query(),
                request.filter(),
                request.sortBy(),
                request.sortDirection(),
                request.timezone().getID(),
                this.getSubject(),
                searchUser
        );
        return new TechniquesHistogramResponse(techniques);
    }

    @Operation(summary = "Export Techniques histogram data")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "Success",
                    content = {
                            @Content(mediaType = "text/csv", schema = @Schema(hidden = true)),
                            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = ExportTabularResultResponse.class)),
                            @Content(mediaType = "application/yaml", schema = @Schema(hidden = true)),
                            @Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(hidden = true)),
                            @Content(mediaType = "application/vnd.ms-excel", schema = @Schema(hidden = true))
                    }
            )
    )
    @POST
    @NoAuditEvent("Exporting Techniques histogram data does not need audit event")
    @Produces({"text/csv", MediaType.APPLICATION_JSON, "application/yaml", MediaType.APPLICATION_XML, "application/vnd.ms-excel" })
    @Path("/techniques/{filename}")
    public Response exportTechniquesHistogram(
            @Parameter(name = "JSON body") SecurityEventsSearchRequest request,
            @HeaderParam(HttpHeaders.ACCEPT) String mediaType,
            @Parameter(name = "filename") @PathParam("filename") String filename,
            @Context SearchUser searchUser) {
        checkPrerequisites();

        TechniquesHistogramResponse results = techniquesHistogram(request, searchUser);

        List<String> headers = List.of("Id", "Technique", "Count");

        // Columns are Id, Technique and Count, with the "Other" id labelled "Other" in the same
        // way as in the tactics export.
        List<ExportTabularResultResponse.DataRow> rows = results.techniques().stream()
                .map(technique -> new ExportTabularResultResponse.DataRow(List.of(
                        technique.id(),
                        technique.id().equals("Other") ? "Other" : technique.technique(),
                        Long.valueOf(technique.count())
                ))).toList();

        ExportTabularResultResponse tabularResponse = ExportTabularResultResponse.fromDataRows(headers, rows);

        return RestTools.respondWithFile(filename, tabularResponse, MediaType.valueOf(mediaType)).build();
    }

    /**
     * Shared guard for every tactics and techniques endpoint. ServiceUnavailableException makes
     * JAX-RS answer with HTTP 503.
     */
    private void checkPrerequisites() {
        if (!mitreStatusService.requiredLookupTablesPresent()) {
            throw new ServiceUnavailableException("Security Event Tactics/Techniques Histogram unavailable - please install an Illuminate bundle!");
        }
    }
}
