/*
 * Stores report configurations in the MongoDB "reports" collection and builds, validates, looks
 * up, cleans and emails them. update resolves the request's widget references through
 * AvailableWidgetsService and keeps only the positions whose widget is still selected. save runs
 * ReportValidator before writing and throws IllegalArgumentException on the first error. The
 * dashboard and widget lookups stream every report from PaginatedReportService and filter it in
 * memory. cleanupReportWidgets drops widgets that can no longer be found, prunes their positions
 * and saves the result. Each email method creates its own ReportSender.
 */
package org.zennoren.plugins.report.api;

import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.mail.SendFailedException;

import org.bson.types.ObjectId;
import org.zennoren.plugins.report.rest.AvailableWidgetsService;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportScheduling;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportDashboardWidget;
import org.zennoren.plugins.report.sender.ReportSender;
import org.zennoren.plugins.report.sender.ReportSenderFactory;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.search.SearchQuery;
import org.joda.time.DateTimeZone;
import org.mongojack.DBCursor;
import org.mongojack.DBQuery;
import org.mongojack.JacksonDBCollection;
import org.mongojack.WriteResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportService {

    private final static Logger LOG = LoggerFactory.getLogger(ReportService.class);
    private static final String COLLECTION_NAME = "reports";

    /**
     * Typed MongoJack wrapper over the reports collection, keyed by ObjectId and using the
     * injected mapper, so documents are read and written through ReportConfiguration's JSON
     * annotations.
     */
    private final JacksonDBCollection<ReportConfiguration, ObjectId> dbCollection;

    private final ReportSenderFactory reportSenderFactory;
    private final ReportValidator reportValidator;
    private final AvailableWidgetsService availableWidgetsService;

    /**
     * Source of the paged queries and of the full stream that the findBy methods filter.
     */
    private final PaginatedReportService paginatedReportService;

    @Inject
    public ReportService(MongoConnection mongoConnection,
                         MongoJackObjectMapperProvider mapperProvider,
                         ReportSenderFactory reportSenderFactory,
                         ReportValidator reportValidator,
                         AvailableWidgetsService availableWidgetsService,
                         PaginatedReportService paginatedReportService) {
        this.reportSenderFactory = reportSenderFactory;
        this.reportValidator = reportValidator;
        this.availableWidgetsService = availableWidgetsService;
        this.paginatedReportService = paginatedReportService;
        final var collection = mongoConnection.getDatabase().getCollection(COLLECTION_NAME);
        this.dbCollection = JacksonDBCollection.wrap(
                collection,
                ReportConfiguration.class,
                ObjectId.class,
                mapperProvider.get()
        );
    }

    public ReportConfiguration create(String title, String subtitle, String logo, String description, List<ReportWidget> widgets, List<ReportWidgetPosition> positions, ReportScheduling scheduling, Optional<DateTimeZone> timezone, ReportLayout layout, Map<String, Parameter.Binding> parameterValues) {
        return ReportConfiguration.create(title, subtitle, logo, description, widgets, positions, scheduling, timezone, layout, parameterValues);
    }

    /**
     * Builds the replacement for an existing report from a request. Id, scope, delivery, layout,
     * the hide flags and createdAt are copied from the stored report; the other listed fields come
     * from the request. Nothing is written here; the caller must pass the result to save.
     */
    public ReportConfiguration update(ReportConfiguration report,
                                      ReportRequest reportRequest,
                                      final Predicate<ViewDTO> isViewPermitted) throws NotFoundException {

        // Throws NotFoundException before anything else is built if any requested widget reference
        // resolves to no dashboard under isViewPermitted.
        List<ReportWidget> selectedWidgets = getReportWidgets(reportRequest.widgets(), isViewPermitted);

        // Keeps only the positions whose widget is still selected, comparing widget ids alone.
        // Example: positions for w1, w2 and w3 with w1 and w3 selected leave the w1 and w3
        // positions, and a newly selected w4 gets no position here.
        final List<ReportWidgetPosition> usedPositions = report.positions().stream()
                .filter(p -> selectedWidgets.stream()
                        .anyMatch(w -> w.dashboardWidgetId().equals(p.dashboardWidgetId()))
                ).collect(Collectors.toList());

        final ReportConfiguration.Builder reportBuilder = report.toBuilder()
                .title(reportRequest.title())
                .subtitle(reportRequest.subtitle())
                .logo(reportRequest.logoDataUrl())
                .description(reportRequest.description())
                .widgets(selectedWidgets)
                .timezone(reportRequest.timezone())
                .positions(usedPositions)
                .parameterValues(reportRequest.parameterValues());

        final ReportScheduling reportScheduling = reportRequest.scheduling();
        // A request without scheduling leaves the report's current scheduling untouched.
        if (reportScheduling != null) {
            // When updating the report always reset the next execution
            final ReportScheduling scheduling = reportScheduling.toBuilder()
                    .nextExecution(null)
                    .build();

            reportBuilder.scheduling(scheduling);
        }

        return reportBuilder.build();
    }

    /**
     * Validation runs first, so an invalid configuration is never written, and the exception
     * carries only the first error found. MongoJack's save inserts or updates the document based
     * on its _id.
     */
    public ReportConfiguration save(ReportConfiguration configuration) {
        final Optional<ReportValidator.ValidationError> validationError = reportValidator.validate(configuration);
        if (validationError.isPresent()) {
            throw new IllegalArgumentException(validationError.get().message());
        }
        final WriteResult<ReportConfiguration, ObjectId> result = dbCollection.save(configuration);
        return result.getSavedObject();
    }

    public ReportConfiguration load(String id) {
        // Returns null when no document has this _id.
        return dbCollection.findOne(DBQuery.is("_id", id));
    }

    public List<ReportConfiguration> list() {
        // Reads the whole collection into memory, with no paging.
        return toAbstractListType(dbCollection.find());
    }

    public PaginatedList<ReportConfiguration> findPaginated(SearchQuery searchQuery,
                                                            int page,
                                                            int perPage,
                                                            String sortField,
                                                            String order) {

        return paginatedReportService.findPaginated(searchQuery, page, perPage, sortField, order);
    }

    /**
     * Keeps the reports that have at least one widget on the given dashboard; each call scans
     * every report and its widgets.
     */
    public List<ReportConfiguration> findByDashboardId(String dashboardId) {
        return paginatedReportService.streamAll()
                .filter(report -> report.widgets().stream()
                        .anyMatch(widget -> widget.dashboardId().equals(dashboardId))
                )
                .collect(Collectors.toList());
    }

    /**
     * Both ids must match on the same widget entry, so a matching widget id on another dashboard
     * does not count.
     */
    public List<ReportConfiguration> findByWidgetId(String dashboardId, String widgetId) {
        return paginatedReportService.streamAll()
                .filter(report -> report.widgets().stream()
                        .anyMatch(widget -> widget.dashboardId().equals(dashboardId) && widget.dashboardWidgetId().equals(widgetId))
                )
                .collect(Collectors.toList());
    }

    /**
     * An empty widgetIds collection matches nothing and yields an empty list.
     */
    public List<ReportConfiguration> findByWidgetIds(String dashboardId, Collection<String> widgetIds) {
        return paginatedReportService.streamAll()
                .filter(report -> report.widgets().stream()
                        .anyMatch(widget -> widget.dashboardId().equals(dashboardId) && widgetIds.contains(widget.dashboardWidgetId()))
                )
                .collect(Collectors.toList());
    }

    /**
     * Returns the number of removed documents, so 0 means that no report had this id.
     */
    public int delete(String id) {
        final WriteResult<ReportConfiguration, ObjectId> deleted = dbCollection.remove(DBQuery.is("_id", id));
        return deleted.getN();
    }

    /**
     * Gets ReportWidgets based on a list of dashboard widget references
     *
     * @param dashboardWidgets A list of dashboard widget references
     * @return A list of Report Widgets
     */
    public List<ReportWidget> getReportWidgets(List<ReportWidgetReference> dashboardWidgets,
                                               final Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        // The result follows the order of the references, with one entry per reference. A
        // reference that resolves to no dashboard aborts the whole call with NotFoundException, so
        // callers never get a partial list.
        final List<ReportWidget> reportWidgets = new ArrayList<>(dashboardWidgets.size());
        // An empty input returns this fresh, mutable list rather than a shared empty one.
        if (dashboardWidgets.isEmpty()) {
            return reportWidgets;
        }
        for (ReportWidgetReference widget : dashboardWidgets) {
            // Each entry pairs the requested widget id with the id of the dashboard found by the
            // lookup, not with the dashboard id sent in the reference.
            reportWidgets.add(ReportWidget.create(
                    widget.widgetId(),
                    availableWidgetsService.findByWidgetId(widget.widgetId(), widget.dashboardId(), isViewPermitted)
                            .map(ViewDTO::id)
                            .orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widget + ">"))
            ));
        }

        return reportWidgets;
    }

    /**
     * Resolves each stored widget to its dashboard with a predicate that accepts every view. A
     * widget whose dashboard or widget entry cannot be found is logged and skipped, so the result
     * can be shorter than widgets(). An empty widget list returns an immutable empty list.
     */
    public List<ReportDashboardWidget> getReportDashboardWidgets(ReportConfiguration reportConfiguration) {
        if (reportConfiguration.widgets().isEmpty()) return Collections.emptyList();

        final List<ReportDashboardWidget> reportDashboardWidgets = new ArrayList<>(reportConfiguration.widgets().size());
        for (ReportWidget reportWidget : reportConfiguration.widgets()) {
            try {
                // Get the title of the widget
                final String widgetId = reportWidget.dashboardWidgetId();
                final ViewDTO dashboard = availableWidgetsService.findByWidgetId(widgetId, reportWidget.dashboardId(), view -> true)
                        .orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widgetId + ">"));

                // The title stays empty when no query of the dashboard contains the widget or that
                // query has no title for it.
                final Optional<String> widgetTitle = dashboard.findQueryContainingWidgetId(widgetId)
                        .flatMap(query -> query.titles().widgetTitle(widgetId));

                // Find the original dashboard widget
                final WidgetDTO dashboardWidget = dashboard.findWidgetById(widgetId).orElseThrow(() -> new NotFoundException("Unable to find widget with id <" + reportWidget.dashboardWidgetId() + ">"));
                // Create report dashboard entity from dashboard and add it to list
                final ReportDashboardWidget reportDashboardWidget = ReportDashboardWidget.create(
                        dashboardWidget.id(),
                        dashboard.id(),
                        widgetTitle,
                        dashboardWidget.type(),
                        dashboard.owner().orElse("Unknown"),
                        0,
                        dashboardWidget.query(),
                        dashboardWidget.timerange(),
                        dashboardWidget.streams(),
                        dashboardWidget.config()
                );
                reportDashboardWidgets.add(reportDashboardWidget);
            } catch (NotFoundException e) {
                // This message names the dashboard even when only the widget was missing from it.
                LOG.error("Could not find dashboard <{}>, skipping it from report <{}>", reportWidget.dashboardId(), reportConfiguration.id());
            }
        }

        return reportDashboardWidgets;
    }

    /**
     * Ensures removal of deleted or otherwise no longer existing widgets from the {@code ReportConfiguration} entity.
     *
     * @return the number of modified widgets
     */
    public int cleanupReportWidgets(ReportConfiguration reportConfiguration) throws NotFoundException {
        // clean up widgets list by removing any non-existing widget references
        final List<ReportWidget> keptWidgets = new ArrayList<>(reportConfiguration.widgets().size());
        // Looks up each widget with a predicate that accepts every view. A found widget is added
        // to keptWidgets and maps to false, a missing one has its positions pruned and maps to
        // true, and count() totals the trues. Example: three widgets with one missing give two
        // kept widgets, a return value of 1 and a save. The stream is sequential, so keptWidgets
        // keeps the original order.
        final long removedWidgets = reportConfiguration.widgets().stream()
                .map(reportWidget -> availableWidgetsService.findByWidgetId(reportWidget.dashboardWidgetId(), reportWidget.dashboardId(), view -> true)
                        .map(w -> {
                            keptWidgets.add(reportWidget);
                            return false;
                        })
                        .orElseGet(() -> {
                            LOG.info("Removing non-existing widget <{}>", reportWidget.dashboardWidgetId());
                            // Positions are pruned in place on the report's own list, which
                            // therefore must be mutable. Every missing widget counts, with or
                            // without positions.
                            reportConfiguration.positions().removeIf(widgetPosition -> widgetPosition.dashboardWidgetId().equals(reportWidget.dashboardWidgetId()));
                            return true;
                        }))
                .filter(needsUpdate -> needsUpdate)
                .count();

        // update the field if at least one widget was removed
        if (removedWidgets > 0) {
            // The saved copy takes keptWidgets and the positions list already pruned in place.
            // save validates first, so an invalid schedule makes this throw
            // IllegalArgumentException and nothing is written.
            save(reportConfiguration.toBuilder().widgets(keptWidgets).build());
        }

        // The count cannot exceed the size of the widget list, so it fits in an int.
        return (int) removedWidgets;
    }

    public ReportConfiguration updateTimestamp(ReportConfiguration configuration, ZonedDateTime nextExecution) {
        // Goes through save, so the updated copy is validated before it is written.
        return save(configuration.updateTimestamp(nextExecution));
    }

    /**
     * Creates a new sender for each call and sets the subject, body and attachment path before
     * sending. The subject and body come from the report's scheduling, and a SendFailedException
     * from sendTo reaches the caller.
     */
    public void sendEmails(ReportConfiguration configuration, Set<String> recipients, String reportPath) throws SendFailedException {
        final ReportSender reportSender = reportSenderFactory.create();

        reportSender.setSubject(configuration.scheduling().emailSubject());
        reportSender.setBody(configuration.scheduling().emailBody());
        reportSender.setAttachmentPath(reportPath);
        reportSender.sendTo(recipients);
    }

    /**
     * Builds a fixed subject and body from the report title, with no attachment path. The body
     * ends with the scheduling's next execution time as it stands at the time of the call.
     */
    public void sendErrorNotificationEmails(ReportConfiguration configuration, Set<String> recipients) throws SendFailedException {
        final ReportSender reportSender = reportSenderFactory.create();

        reportSender.setSubject("Generating report \"" + configuration.title() + "\" failed.");

        reportSender.setBody("Generating a report with the title \""
                + configuration.title() + "\" failed unexpectedly. Relevant error messages can be found in the report history and the server log.\n\n"
                + "Please contact your report author and/or the Graylog administrator for further assistance. "
                + "Another attempt to generate this report will happen at: " + configuration.scheduling().nextExecution());

        reportSender.sendTo(recipients);
    }

    /**
     * toArray reads the entire cursor into a list, which the overload below copies into a new
     * ArrayList sized to match; the raw casts only silence generic type checks.
     */
    private List<ReportConfiguration> toAbstractListType(DBCursor<ReportConfiguration> reports) {
        //noinspection unchecked
        return toAbstractListType((List) reports.toArray());
    }

    private List<ReportConfiguration> toAbstractListType(List<ReportConfiguration> reports) {
        List<ReportConfiguration> result = Lists.newArrayListWithCapacity(reports.size());
        //noinspection Convert2streamapi,unchecked
        result.addAll((Collection) reports);
        return result;
    }
}
