/*
 * Implements the report operations behind the REST layer: permission checks, creating, updating
 * and deleting report configurations, resolving their dashboard widgets and parameters, building
 * summaries and paginated lists, and starting rendering or widget execution. Most public methods
 * first run a CheckReportPermissions check for the report ID, then load the stored configuration
 * through ReportGenerationService before doing anything else. Writes go through ReportService and
 * are followed by a RecentActivityService entry for the same report. Dashboard widgets are
 * resolved through ReportViewsService and SearchDomain into ReportDashboardWidget values that
 * carry title, owner, query, streams and position. Widget execution is handed to WidgetExecutor in
 * chunks, and the returned futures are awaited one by one.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.report.CheckReportPermissions;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.ReportGenerationService;
import org.zennoren.plugins.report.rest.ReportViewsService;
import org.zennoren.plugins.report.rest.WidgetExecutor;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.report.rest.requests.ReportDeliveryRequest;
import org.zennoren.plugins.report.rest.requests.ReportPositionsRequest;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportDashboardWidget;
import org.zennoren.plugins.report.rest.responses.ReportResponse;
import org.zennoren.plugins.report.rest.responses.ReportResponseShort;
import org.zennoren.plugins.report.rest.responses.WidgetValueSummary;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.errors.SearchError;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.zennoren.plugins.views.search.views.WidgetPositionDTO;
import org.zennoren.plugins.views.startpage.recentActivities.RecentActivityService;
import org.zennoren.security.DBGrantService;
import org.graylog2.database.MongoEntity;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.shared.users.UserService;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportFrontendService {
    private static final Logger LOG = LoggerFactory.getLogger(ReportFrontendService.class);

    private final ReportGenerationService reportGenerationService;
    private final DBGrantService dbGrantService;
    private final GRNRegistry grnRegistry;
    private final UserService userService;
    private final ReportService reportService;
    private final ReportViewsService reportViewsService;
    private final PaginatedReportService paginatedReportService;
    private final ReportHistoryService reportHistoryService;
    private final RenderReportRequest.Factory renderReportRequestFactory;
    private final RecentActivityService recentActivityService;
    private final WidgetExecutor widgetExecutor;
    /**
     * Read once from the plugin configuration at construction and passed to
     * WidgetExecutor.executeChunked on every reportValues call, so configuration changes take
     * effect only for a new instance.
     */
    private final int reportWidgetChunkSize;
    private final SearchDomain searchDomain;

    @Inject
    public ReportFrontendService(ReportGenerationService reportGenerationService, DBGrantService dbGrantService, GRNRegistry grnRegistry, UserService userService, ReportService reportService, ReportViewsService reportViewsService, ReportHistoryService reportHistoryService, RenderReportRequest.Factory renderReportRequestFactory, PaginatedReportService paginatedReportService, WidgetExecutor widgetExecutor, ReportPluginConfiguration reportingConfiguration, RecentActivityService recentActivityService, SearchDomain searchDomain) {
        this.reportGenerationService = reportGenerationService;
        this.dbGrantService = dbGrantService;
        this.userService = userService;
        this.reportService = reportService;
        this.reportViewsService = reportViewsService;
        this.grnRegistry = grnRegistry;
        this.paginatedReportService = paginatedReportService;
        this.reportHistoryService = reportHistoryService;
        this.renderReportRequestFactory = renderReportRequestFactory;
        this.widgetExecutor = widgetExecutor;
        this.recentActivityService = recentActivityService;
        this.reportWidgetChunkSize = reportingConfiguration.getWidgetChunkSize();
        this.searchDomain = searchDomain;
    }

    /**
     * JSON response for the widget-detail lookup: widget details, a map from parameter name to the
     * search ID that declares it, and the parameters used by each widget, keyed by widget ID.
     */
    public record WidgetDetailsResponse(
            @JsonProperty("widgets")
            List<ReportDashboardWidget> widgets,
            @JsonProperty("search_ids")
            Map<String, String> searchIds,
            @JsonProperty("parameters")
            Map<String, List<Parameter>> parameters
    ) {
    }

    /**
     * Converts to Joda time, keeping the instant in epoch milliseconds and the zone via
     * java.util.TimeZone. A null input gives null, which lets callers pass in map lookups for
     * reports that were never generated.
     */
    private DateTime toDateTime(ZonedDateTime zonedDateTime) {
        if (zonedDateTime != null) {
            return new DateTime(zonedDateTime.toInstant().toEpochMilli(),
                    DateTimeZone.forTimeZone(TimeZone.getTimeZone(zonedDateTime.getZone())));
        }
        return null;
    }

    /**
     * Blocks until the widget future completes. A cause of jakarta NotFoundException becomes a
     * result with no values, the current UTC time and one SearchError whose text comes from the
     * wrapping exception's message. Every other failure, including interruption (whose cause is
     * null and so never matches), is rethrown as a RuntimeException.
     */
    private WidgetValueSummary safeGet(Future<WidgetValueSummary> resultFuture) {
        try {
            return resultFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof NotFoundException) {
                return WidgetValueSummary.create(
                        Collections.emptySet(),
                        DateTime.now(DateTimeZone.UTC),
                        Collections.emptySet(),
                        Set.of((SearchError) e::getMessage)
                );
            }
            throw new RuntimeException(StringUtils.f("Unable to wait for reporting widget results: %s", ExceptionUtils.formatMessageCause(cause)), cause);
        }
    }

    /**
     * Accepts only JPEG or PNG data URLs; the named group "data" captures everything after the
     * first comma that follows the optional ";base64" marker.
     */
    private static final Pattern LOGO_URL_PATTERN = Pattern.compile("^data:(image\\/jpeg|image\\/png)(;base64)?,(?<data>.*)$");

    /**
     * Null or empty means "no logo" and passes without checks.
     */
    private void validateLogo(final String logoDataUrl) {
        if (Strings.isNullOrEmpty(logoDataUrl)) {
            return;
        }

        final Matcher matcher = LOGO_URL_PATTERN.matcher(logoDataUrl);
        if (!matcher.matches()) {
            throw new BadRequestException("Invalid data URL for logo. Please ensure it is a base64 encoded JPEG or PNG image, and the media type is set.");
        }
        // The captured data is always base64-decoded, even when ";base64" is absent.
        // Base64.Decoder.decode throws IllegalArgumentException for malformed input, and this
        // method does not translate it.
        final String encodedData = matcher.group("data");
        final Base64.Decoder decoder = Base64.getDecoder();
        final byte[] decodedData = decoder.decode(encodedData);
        // Limit is on decoded bytes: 2 * 1024 * 1024 = 2,097,152. A payload decoding to 2,097,153
        // bytes is rejected, whereas one of exactly 2,097,152 passes.
        if (decodedData.length > 2 * 1024 * 1024) {
            throw new BadRequestException("Report logo is too large, it should be smaller than 2MB.");
        }
    }

    /**
     * Persists an already merged configuration, records the update as recent activity, then
     * rebuilds the full response from the saved result so widgets and parameters reflect what was
     * stored. An IllegalArgumentException raised anywhere in these steps is returned to the client
     * as 400.
     */
    private ReportResponse updateReport(ReportConfiguration updatedReport, SearchUser searchUser) {
        try {
            final var reportConfiguration = reportService.update(searchUser, updatedReport);
            recentActivityService.update(reportConfiguration.id(), GRNTypes.REPORT, searchUser);
            List<ReportDashboardWidget> reportDashboardWidgets = getReportDashboardWidgets(reportConfiguration);
            Map<String, Parameter> reportParameters = reportViewsService.getReportParameters(reportConfiguration, searchUser);
            return ReportResponse.create(reportConfiguration, reportDashboardWidgets, reportParameters);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Resolves every stored widget of a report against its dashboard without a view permission
     * filter (the predicate accepts every view). Widgets whose dashboard or widget cannot be found
     * are logged and left out, so the result can be shorter than the configured widget list.
     */
    private List<ReportDashboardWidget> getReportDashboardWidgets(ReportConfiguration reportConfiguration) {
        if (reportConfiguration.widgets().isEmpty()) {
            return Collections.emptyList();
        } else {
            final List<ReportDashboardWidget> reportDashboardWidgets = new ArrayList<>(reportConfiguration.widgets().size());
            for (ReportWidget reportWidget : reportConfiguration.widgets()) {
                try {
                    final String widgetId = reportWidget.dashboardWidgetId();
                    // NotFoundException here is the graylog2 database checked exception, which the
                    // catch below turns into a skip instead of a failure.
                    ViewDTO dashboard = reportViewsService.findByWidgetId(widgetId, reportWidget.dashboardId(), view -> true).orElseThrow(() ->
                            new org.graylog2.database.NotFoundException("Unable to find dashboard for widget with id <" + widgetId + ">"));
                    Optional<String> widgetTitle = dashboard.findQueryContainingWidgetId(widgetId)
                            .flatMap(query -> query.titles().widgetTitle(widgetId));
                    final WidgetDTO dashboardWidget = dashboard.findWidgetById(widgetId)
                            .orElseThrow(() -> new org.graylog2.database.NotFoundException("Unable to find widget with id <" + reportWidget.dashboardWidgetId() + ">"));
                    Optional<WidgetPositionDTO> position = dashboard.findPositionById(widgetId);
                    // The owner falls back to "Unknown" when the dashboard has none; the constant
                    // 0 is passed for every widget and the title stays empty when no query names
                    // it.
                    ReportDashboardWidget reportDashboardWidget = ReportDashboardWidget.create(dashboardWidget.id(), dashboard.id(), widgetTitle,
                            dashboardWidget.type(), dashboard.owner().orElse("Unknown"), 0,
                            dashboardWidget.query(), dashboardWidget.filters(),
                            dashboardWidget.timerange(), dashboardWidget.streams(),
                            dashboardWidget.config(), position);
                    reportDashboardWidgets.add(reportDashboardWidget);
                } catch (org.graylog2.database.NotFoundException e) {
                    // The same log message is used when the dashboard is present but the widget is
                    // missing from it.
                    LOG.error("Could not find dashboard <{}>, skipping it from report <{}>", reportWidget.dashboardId(), reportConfiguration.id());
                }
            }
            return reportDashboardWidgets;
        }
    }

    /**
     * Resolves widget references for a user, restricted to views the user can read. Besides widget
     * details, it collects each widget's parameters and maps every parameter name to the search
     * that defines it. Widgets that cannot be resolved are logged and skipped, so all three
     * outputs cover only the widgets that were found.
     */
    public WidgetDetailsResponse getReportDashboardWidgets(SearchUser searchUser, List<ReportWidgetReference> widgets) {
        int widgetCount = widgets.size();
        ArrayList<ReportDashboardWidget> widgetDetails = new ArrayList<>(widgetCount);
        HashMap<String, String> searchIds = new HashMap<>(widgetCount);
        HashMap<String, List<Parameter>> parameters = new HashMap<>(widgetCount);

        // Both caches hold Optional results, so a failed lookup is also cached and not retried for
        // later widgets in the same call.
        final HashMap<String, Optional<ViewDTO>> dashboardsCache = new HashMap<>();
        final HashMap<String, Optional<Search>> searchesCache = new HashMap<>();

        widgets.forEach(reportWidget -> {
            try {
                final String widgetId = reportWidget.widgetId();
                // The cache key is the dashboard ID only, while the lookup uses the current widget
                // ID. The first widget seen for a dashboard therefore decides the cached result
                // for every later widget of that dashboard, including an empty one.
                final var dashboard = dashboardsCache.computeIfAbsent(reportWidget.dashboardId(), dashboardId -> reportViewsService.findByWidgetId(widgetId, dashboardId, searchUser::canReadView))
                        .orElseThrow(() -> new org.graylog2.database.NotFoundException("Unable to find dashboard for widget with id <" + widgetId + ">"));
                // Searches are cached by search ID, so several dashboards sharing one search load
                // it only once.
                var search = searchesCache.computeIfAbsent(dashboard.searchId(), searchId -> searchDomain.getForUser(dashboard.searchId(), searchUser))
                        .orElseThrow(() -> new org.graylog2.database.NotFoundException("Unable to find search for widget with id <" + widgetId + ">"));
                Optional<String> widgetTitle = dashboard.findQueryContainingWidgetId(widgetId)
                        .flatMap(query -> query.titles().widgetTitle(widgetId));
                final WidgetDTO dashboardWidget = dashboard.findWidgetById(widgetId)
                        .orElseThrow(() -> new org.graylog2.database.NotFoundException("Unable to find widget with id <" + reportWidget.widgetId() + ">"));
                Optional<WidgetPositionDTO> position = dashboard.findPositionById(widgetId);
                final var reportDashboardWidget = ReportDashboardWidget.create(dashboardWidget.id(), dashboard.id(), widgetTitle,
                        dashboardWidget.type(), dashboard.owner().orElse("Unknown"), 0,
                        dashboardWidget.query(), dashboardWidget.filters(),
                        dashboardWidget.timerange(), dashboardWidget.streams(),
                        dashboardWidget.config(), position);
                widgetDetails.add(reportDashboardWidget);

                // Parameters are computed against both the dashboard and its search, since the
                // widget alone does not carry the definitions.
                List<Parameter> widgetParameters = reportViewsService.parametersForWidget(widgetId, dashboard, search).stream().toList();
                widgetParameters.forEach(parameter -> {
                    // Keyed by parameter name: if two dashboards with different searches use the
                    // same name, the later widget overwrites the earlier search ID.
                    searchIds.put(parameter.name(), dashboard.searchId());
                });
                parameters.put(widgetId, widgetParameters);

            } catch (org.graylog2.database.NotFoundException e) {
                LOG.error("Could not find dashboard <{}> while looking up widget <{}>.", reportWidget.dashboardId(), reportWidget.widgetId());
            }
        });
        return new WidgetDetailsResponse(widgetDetails, searchIds, parameters);
    }

    /**
     * Read access is checked before loading; unlike the widget lookup for a user, widget
     * resolution here ignores view permissions.
     */
    public ReportResponse getReport(SearchUser searchUser, String reportId) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkRead(reportId);
        final ReportConfiguration reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        List<ReportDashboardWidget> reportDashboardWidgets = getReportDashboardWidgets(reportConfiguration);
        Map<String, Parameter> reportParameters = reportViewsService.getReportParameters(reportConfiguration, searchUser);
        return ReportResponse.create(reportConfiguration, reportDashboardWidgets, reportParameters);
    }

    /**
     * Display name for an owner: admin() is the fallback when a report has no recorded owner,
     * notExists() when an owner is recorded but cannot be loaded.
     */
    public record UserName(String id, String fullName) {
        public static UserName admin() {
            return new UserName("local:admin", "Administrator");
        }

        public static UserName notExists() {
            return new UserName("", "User does not exist");
        }
    }

    /**
     * No entry for the report in the owners map means the admin name. With an entry, only the
     * first owner of the set is loaded. An empty set, or a loadById returning null (Optional.map
     * then yields empty), gives the not-exists name.
     */
    private ReportServiceImpl.UserName getOwnerForReport(Map<GRN, Set<GRN>> owners, GRN report) {
        return owners.containsKey(report) ? owners.get(report).stream().findFirst().map(grn -> userService.loadById(grn.entity())).map(u -> new ReportServiceImpl.UserName(u.getId(), u.getFullName())).orElse(ReportServiceImpl.UserName.notExists()) :
                ReportServiceImpl.UserName.admin();
    }

    /**
     * Single-report form of the list summary. It uses the same batch lookups with a one-element
     * list, so a report never generated gives a null last-generated time and a null status.
     */
    public ReportSummaryDTO getReportSummary(SearchUser searchUser, String reportId) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkRead(reportId);
        var rc = reportGenerationService.getReportConfiguration(reportId);
        var grns = List.of(grnRegistry.newGRN(GRNTypes.REPORT, reportId));
        var owners = dbGrantService.getOwnersForTargets(grns);
        var lastGenerated = reportHistoryService.findLastGeneratedForReports(List.of(reportId));
        var status = reportHistoryService.findLastStatusForReports(List.of(reportId));
        return ReportSummaryDTO.create(rc,
                toDateTime(lastGenerated.get(rc.id())),
                getOwnerForReport(owners, grnRegistry.newGRN(GRNTypes.REPORT, rc.id())),
                status.get(rc.id()));
    }

    /**
     * @param searchUser - the user requesting the list of reports.
     * @return reports the given user is allowed to read
     */
    @Deprecated
    public List<ReportConfiguration> list(SearchUser searchUser) {
        // Streams every stored report and filters in memory, so cost grows with the total number
        // of reports, not with the number the user may read.
        CheckReportPermissions permissions = CheckReportPermissions.create(searchUser);
        // try-with-resources closes the stream from streamAll once the list has been collected.
        try (Stream<ReportConfiguration> reportConfigurationStream = paginatedReportService.streamAll()) {
            return reportConfigurationStream
                    .filter(report -> permissions.canRead(report.id()))
                    .toList();
        }
    }

    /**
     * No permission check: every report with at least one widget from the dashboard is returned.
     */
    public List<ReportConfiguration> findByDashboardId(String dashboardId) {
        try (Stream<ReportConfiguration> reportConfigurationStream = paginatedReportService.streamAll()) {
            return reportConfigurationStream
                    .filter(report -> report.widgets().stream().anyMatch(widget -> widget.dashboardId().equals(dashboardId)))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Matches on both dashboard ID and widget ID of the same widget entry, so a report referencing
     * the widget ID under another dashboard does not match.
     */
    public List<ReportConfiguration> findByWidgetId(String dashboardId, String widgetId) {
        try (Stream<ReportConfiguration> reportConfigurationStream = paginatedReportService.streamAll()) {
            return reportConfigurationStream
                    .filter(report -> report.widgets().stream().anyMatch(widget -> widget.dashboardId().equals(dashboardId) && widget.dashboardWidgetId().equals(widgetId)))
                    .collect(Collectors.toList());
        }
    }

    /**
     * A report matches if any one of its widgets from the dashboard has an ID in widgetIds; an
     * empty collection matches nothing.
     */
    public List<ReportConfiguration> findByWidgetIds(String dashboardId, Collection<String> widgetIds) {
        try (Stream<ReportConfiguration> reportConfigurationStream = paginatedReportService.streamAll()) {
            return reportConfigurationStream
                    .filter(report -> report.widgets().stream().anyMatch(widget -> widget.dashboardId().equals(dashboardId) && widgetIds.contains(widget.dashboardWidgetId())))
                    .collect(Collectors.toList());
        }
    }

    public PageListResponse<ReportSummaryDTO> getReportList(SearchUser searchUser, int page, int perPage, String sortField, SortOrder order, String query, Bson searchQuery, List<EntityAttribute> attributes,
                                                            EntityDefaults settings) {
        CheckReportPermissions permissions = CheckReportPermissions.create(searchUser);
        // Read permission is applied as a filter inside the paginated query, so page contents and
        // totals count only readable reports.
        final PaginatedList<ReportConfiguration> result = paginatedReportService.findPaginated(searchUser, searchQuery, permissions::canRead, page, perPage, sortField, order);
        // Owners, last-generated times and statuses are fetched in one batch per page instead of
        // once per report.
        var ids = result.stream().map(MongoEntity::id).toList();
        var grns = ids.stream().map(id -> grnRegistry.newGRN(GRNTypes.REPORT, id)).toList();
        var owners = dbGrantService.getOwnersForTargets(grns);
        var lastGenerated = reportHistoryService.findLastGeneratedForReports(ids);
        var status = reportHistoryService.findLastStatusForReports(ids);
        var dtos =
                result.stream().map(rc -> ReportSummaryDTO.create(rc,
                                toDateTime(lastGenerated.get(rc.id())),
                                getOwnerForReport(owners, grnRegistry.newGRN(GRNTypes.REPORT, rc.id())),
                                status.get(rc.id())))
                        .toList();
        // The total passed separately is the pagination total, not the size of the current page.
        return PageListResponse.create(query, result.pagination(), result.pagination().total(), sortField, order, dtos, attributes, settings);
    }

    /**
     * Returns the stored data URL unchanged, which can be null or empty when the report has no
     * logo.
     */
    public String getLogo(SearchUser searchUser, String reportId) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkRead(reportId);
        ReportConfiguration reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        return reportConfiguration.logo();
    }

    public Optional<ReportAsset> generateReport(SearchUser searchUser, String reportId) throws org.graylog2.database.NotFoundException, RenderException {
        CheckReportPermissions.create(searchUser).checkDownload(reportId);
        // Verify the report exists
        reportGenerationService.getReportConfiguration(reportId);

        // The request is built only after the existence check, so a missing report fails with
        // NotFoundException before any rendering work.
        RenderReportRequest request = renderReportRequestFactory.create(reportId);

        // Returns whatever asset the generation service fetches for the request; an empty Optional
        // comes straight from fetch.
        return reportGenerationService.fetch(request);
    }

    /**
     * Needs download permission. The optional time range and the caller's username go into the
     * render request, and the generation service decides whether the result is immediate or
     * deferred.
     */
    public  ReportGenerationService.GenerateReportResult generateReportNowOrAsynchronously(SearchUser searchUser, String reportId, Optional<TimeRange> timerange) throws org.graylog2.database.NotFoundException, RenderException {
        CheckReportPermissions.create(searchUser).checkDownload(reportId);
        RenderReportRequest request = renderReportRequestFactory.create(reportId, timerange, searchUser.username());
        return reportGenerationService.generateReportNowOrAsynchronously(request);
    }

    /**
     * Requires the email permission, not download, and records the caller's username in the
     * request.
     */
    public void runOneTimeReportGeneration(SearchUser searchUser, String reportId) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkEmail(reportId);
        RenderReportRequest request = renderReportRequestFactory.create(reportId, searchUser.username());
        reportGenerationService.runOneTimeReportGeneration(request);
    }

    /**
     * One widget's execution result, identified by dashboard and widget ID.
     */
    public record ReportingWidgetResult(
            String dashboardId,
            String widgetId,
            WidgetValueSummary result) {
    }

    /**
     * Runs the stored widgets of a report after a read check; the stored widget list is the only
     * input taken from the configuration.
     */
    public List<ReportingWidgetResult> reportValues(SearchUser searchUser, String reportId, ExecutionState executionState) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkRead(reportId);
        ReportConfiguration reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        return reportValues(searchUser, reportConfiguration.widgets(), executionState);
    }

    /**
     * Same as getReport without the widget resolution: only the configuration and its parameters
     * are returned.
     */
    public ReportResponseShort getReportShort(SearchUser searchUser, String reportId) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkRead(reportId);
        final ReportConfiguration reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        Map<String, Parameter> reportParameters = reportViewsService.getReportParameters(reportConfiguration, searchUser);
        return ReportResponseShort.create(reportConfiguration, reportParameters);
    }

    /**
     * Widgets are executed in chunks of reportWidgetChunkSize. Each future is then awaited in turn
     * through safeGet, so this call blocks until all widgets finish, and a not-found widget yields
     * an error entry instead of failing the list.
     */
    public List<ReportingWidgetResult> reportValues(SearchUser searchUser, List<ReportWidget> widgets, ExecutionState executionState) {
        return widgetExecutor.executeChunked(widgets, reportWidgetChunkSize, executionState, searchUser).entrySet().stream()
                .map(entry -> new ReportingWidgetResult(entry.getKey().dashboardId(), entry.getKey().dashboardWidgetId(), safeGet(entry.getValue())))
                .toList();
    }

    /**
     * Converts widget references into stored ReportWidget entries, keeping title, description and
     * height from the reference. The dashboard ID stored is the ID of the view that was found. The
     * first reference that cannot be resolved under the permission predicate aborts with
     * NotFoundException, so nothing is partially returned.
     */
    public List<ReportWidget> getReportWidgets(List<ReportWidgetReference> dashboardWidgets, Predicate<ViewDTO> isViewPermitted) throws org.graylog2.database.NotFoundException {
        final List<ReportWidget> reportWidgets = new ArrayList<>(dashboardWidgets.size());
        if (dashboardWidgets.isEmpty()) {
            return reportWidgets;
        }
        for (ReportWidgetReference widget : dashboardWidgets) {
            reportWidgets.add(ReportWidget.create(
                    widget.widgetId(),
                    reportViewsService.findByWidgetId(widget.widgetId(), widget.dashboardId(), isViewPermitted).map(ViewDTO::id).orElseThrow(() ->
                            new org.graylog2.database.NotFoundException("Unable to find dashboard for widget with id <" + widget + ">")),
                    widget.title(), widget.description(), widget.height()));
        }
        return reportWidgets;
    }

    /**
     * Order: create permission, widget resolution (which may throw NotFoundException), logo
     * validation, then building and saving. A failure in any early step means nothing is saved.
     */
    public ReportConfiguration create(SearchUser searchUser, ReportRequest reportRequest) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkCreate();
        var reportWidgets = getReportWidgets(reportRequest.widgets(), searchUser::canReadView);
        validateLogo(reportRequest.logoDataUrl());
        final var reportConfiguration = ReportConfiguration.builder()
                .title(reportRequest.title())
                .subtitle(reportRequest.subtitle())
                .logo(reportRequest.logoDataUrl())
                .description(reportRequest.description())
                .delivery(reportRequest.delivery().orElse(ReportDelivery.builder().build()))
                .positions(reportRequest.positions())
                .timezone(reportRequest.timezone())
                .layout(reportRequest.layout())
                .widgets(reportWidgets)
                .parameterValues(reportRequest.parameterValues())
                .hideWidgetDescription(reportRequest.hideWidgetDescription())
                .hideWidgetQuery(reportRequest.hideWidgetQuery())
                .build();
        try {
            var newReport = reportService.save(reportConfiguration, searchUser.getUser());
            recentActivityService.create(newReport.id(), GRNTypes.REPORT, searchUser);
            // Returns the locally built configuration with the new ID rather than the object
            // returned by save.
            return reportConfiguration.toBuilder().id(newReport.id()).build();
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Merges an update request into the stored report. Fields from the request overwrite stored
     * ones, widgets are re-resolved under the permission predicate, and delivery changes only when
     * the request has one.
     */
    private ReportConfiguration synchronizeConfiguration(ReportConfiguration report, ReportRequest reportRequest, Predicate<ViewDTO> isViewPermitted) throws org.graylog2.database.NotFoundException {
        var selectedWidgets = getReportWidgets(reportRequest.widgets(), isViewPermitted);
        // Positions come from the request when it has a non-empty list, otherwise from the stored
        // report, and are then cut down to the selected widgets. Example: stored positions for
        // widgets A and B, request widgets A and C with no positions; the result keeps only A's
        // position and C has none.
        var usedPositions = Optional.ofNullable(reportRequest.positions())
                .filter(positions -> !positions.isEmpty())
                .orElse(report.positions()).stream()
                .filter(p -> selectedWidgets.stream().anyMatch(w -> w.dashboardWidgetId().equals(p.dashboardWidgetId())))
                .collect(Collectors.toList());

        var reportBuilder = report
                .toBuilder()
                .title(reportRequest.title())
                .subtitle(reportRequest.subtitle())
                .logo(reportRequest.logoDataUrl())
                .description(reportRequest.description())
                .widgets(selectedWidgets)
                .timezone(reportRequest.timezone())
                .positions(usedPositions)
                .layout(reportRequest.layout())
                .parameterValues(reportRequest.parameterValues())
                .hideWidgetDescription(reportRequest.hideWidgetDescription())
                .hideWidgetQuery(reportRequest.hideWidgetQuery());
        // Optional.map picks the builder with the new delivery when present; otherwise the stored
        // delivery copied by toBuilder stays.
        return reportRequest.delivery().map(reportBuilder::delivery).orElse(reportBuilder).build();
    }

    /**
     * The stored report is loaded before the logo is checked, so an unknown ID gives
     * NotFoundException even when the logo is also invalid.
     */
    public ReportResponse updateReport(SearchUser searchUser, String reportId, ReportRequest reportRequest) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkUpdate(reportId);
        final var oldReport = reportGenerationService.getReportConfiguration(reportId);
        validateLogo(reportRequest.logoDataUrl());
        final var updatedReport = synchronizeConfiguration(oldReport, reportRequest, searchUser::canReadView);
        return updateReport(updatedReport, searchUser);
    }

    /**
     * Replaces only the delivery settings; every other field is kept from the stored report.
     */
    public ReportResponse updateDelivery(SearchUser searchUser, String reportId, ReportDeliveryRequest reportDeliveryRequest) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkUpdate(reportId);
        final var oldReport = reportGenerationService.getReportConfiguration(reportId);
        final var toSave = oldReport.toBuilder().delivery(reportDeliveryRequest.delivery()).build();
        return updateReport(toSave, searchUser);
    }

    /**
     * Replaces positions as sent, without the widget filtering that synchronizeConfiguration
     * applies, so positions for widgets not in the report are stored as given.
     */
    public ReportResponse updatePositions(SearchUser searchUser, String reportId, ReportPositionsRequest reportPositionsRequest) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkUpdate(reportId);
        final var oldReport = reportGenerationService.getReportConfiguration(reportId);
        final var toSave = oldReport.toBuilder().positions(reportPositionsRequest.positions()).build();
        return updateReport(toSave, searchUser);

    }

    /**
     * Deletes a report after a delete check, then records the deletion as recent activity.
     */
    public void delete(SearchUser searchUser, String reportId) throws org.graylog2.database.NotFoundException {
        CheckReportPermissions.create(searchUser).checkDelete(reportId);
        // Loaded before deletion so the title is still available for the recent-activity record
        // afterwards; it also makes an unknown ID fail before anything is removed.
        var reportConfiguration = reportGenerationService.getReportConfiguration(reportId);
        reportService.delete(searchUser, reportId);
        recentActivityService.delete(reportId, GRNTypes.REPORT, reportConfiguration.title(), searchUser);
        LOG.info("Deleted report <" + reportConfiguration.id() + ">. Reason: REST request.");
    }
}
