/*
 * Stores report configurations in the "reports" MongoDB collection and builds from them what the
 * rest of the report plugin needs. Every write goes through save, which validates first. Creating
 * or deleting a report also registers or unregisters it with the ownership service, and the
 * SearchUser overloads run a permission check before delegating. Reads join stored configurations
 * with grant owners and report history to make summary DTOs, and resolve each stored widget
 * reference against its dashboard view to produce render details. Each mail send builds a fresh
 * sender from the factory.
 */
package org.zennoren.plugins.report.api;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.result.InsertOneResult;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.activation.DataSource;
import javax.mail.SendFailedException;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.report.CheckReportPermissions;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.history.ReportStatus;
import org.zennoren.plugins.report.rest.ReportViewsService;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportDashboardWidget;
import org.zennoren.plugins.report.sender.ReportSender;
import org.zennoren.plugins.report.sender.ReportSenderFactory;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.entities.EntityOwnershipService;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.shared.users.UserService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportServiceImpl implements ReportService {
    private static final Logger LOG = LoggerFactory.getLogger(ReportServiceImpl.class);
    private static final String COLLECTION_NAME = "reports";
    /**
     * Key of the Mongo document id, used by byId and by the read-back after an insert.
     */
    public static final String FIELD_ID = "_id";
    /**
     * Typed handle on the "reports" collection; load, list, save and delete all go through it,
     * keyed by an ObjectId built from the string id.
     */
    private final MongoCollection<ReportConfiguration> dbCollection;
    private final ReportViewsService reportViewsService;
    private final SearchDomain searchDomain;
    private final ReportSenderFactory reportSenderFactory;
    private final ReportValidator reportValidator;
    private final PaginatedReportService paginatedReportService;
    private final DBGrantService dbGrantService;
    private final GRNRegistry grnRegistry;
    private final ReportHistoryService reportHistoryService;
    private final UserService userService;
    private final EntityOwnershipService entityOwnershipService;

    @Inject
    public ReportServiceImpl(MongoCollections mongoCollections,
                             ReportSenderFactory reportSenderFactory,
                             ReportValidator reportValidator,
                             PaginatedReportService paginatedReportService,
                             DBGrantService dbGrantService,
                             GRNRegistry grnRegistry,
                             ReportHistoryService reportHistoryService,
                             UserService userService,
                             ReportViewsService reportViewsService,
                             EntityOwnershipService entityOwnershipService,
                             SearchDomain searchDomain) {
        this.reportSenderFactory = reportSenderFactory;
        this.reportValidator = reportValidator;
        this.paginatedReportService = paginatedReportService;
        this.dbGrantService = dbGrantService;
        this.grnRegistry = grnRegistry;
        this.reportHistoryService = reportHistoryService;
        this.userService = userService;
        this.entityOwnershipService = entityOwnershipService;

        // The collection is opened by name and mapped to ReportConfiguration, so documents are
        // decoded into that type on read.
        this.dbCollection = mongoCollections.collection(COLLECTION_NAME, ReportConfiguration.class);
        this.reportViewsService = reportViewsService;
        this.searchDomain = searchDomain;
    }

    /**
     * Merges an edit request into an existing configuration. Widgets are resolved again first, so
     * a reference whose dashboard cannot be found or is rejected by isViewPermitted throws
     * NotFoundException before anything is built. Positions come from the request when it has a
     * non-empty list, otherwise from the stored report. Either way, only positions of selected
     * widgets survive: stored positions for A and B with selected widgets A and C leave only A's
     * position.
     */
    @Override
    public ReportConfiguration synchronizeConfiguration(ReportConfiguration report, ReportRequest reportRequest, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        final List<ReportWidget> selectedWidgets = getReportWidgets(reportRequest.widgets(), isViewPermitted);
        // get known positions, remove unused widgets
        final List<ReportWidgetPosition> usedPositions = Optional.ofNullable(reportRequest.positions())
                .filter(Predicate.not(List::isEmpty))
                .orElse(report.positions())
                .stream()
                .filter(p -> selectedWidgets.stream().anyMatch(w -> w.dashboardWidgetId().equals(p.dashboardWidgetId())))
                .collect(Collectors.toList());
        // Fields copied from the request overwrite the stored ones, while the id and anything not
        // set here keep the stored values through toBuilder.
        final ReportConfiguration.Builder reportBuilder = report.toBuilder()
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
        // Delivery is replaced only when the request carries one; an empty Optional keeps the
        // stored delivery.
        return reportRequest.delivery()
                .map(reportBuilder::delivery)
                .orElse(reportBuilder)
                .build();
    }

    /**
     * Saves first so that a new configuration has its generated id, then registers that id as a
     * report entity owned by the given user.
     */
    @Override
    public ReportConfiguration save(ReportConfiguration configuration, User owner) {
        final var report = save(configuration);
        entityOwnershipService.registerNewEntity(report.id(), owner, GRNTypes.REPORT);
        return report;
    }

    @Override
    public ReportConfiguration update(ReportConfiguration configuration) {
        return save(configuration);
    }

    /**
     * The update permission check on the configuration's id runs before any write.
     */
    @Override
    public ReportConfiguration update(SearchUser user, ReportConfiguration configuration) {
        CheckReportPermissions.create(user).checkUpdate(configuration.id());
        return update(configuration);
    }

    /**
     * The delete permission check runs before ownership is unregistered and the document removed.
     */
    @Override
    public int delete(SearchUser user, String id) {
        CheckReportPermissions.create(user).checkDelete(id);
        return delete(id);
    }

    /**
     * Looks up the report's grant owners, keeps the first GRN of user type and loads that user.
     * The result is empty when there is no user-type owner, or when loadById returns null, because
     * Optional.map turns a null result into empty.
     */
    @Override
    public Optional<User> getOwner(String id) {
        final Map<GRN, Set<GRN>> owners = dbGrantService.getOwnersForTargets(List.of(grnRegistry.newGRN(GRNTypes.REPORT, id)));
        return owners.values().stream()
                .flatMap(Set::stream)
                .filter(grn -> grn.grnType().equals(GRNTypes.USER))
                .findFirst()
                .map(grn -> userService.loadById(grn.entity()));
    }

    @Override
    public ReportConfiguration save(final ReportConfiguration configuration) {
        // Validation runs before any write; the error's message becomes an
        // IllegalArgumentException and nothing is stored.
        final Optional<ReportValidator.ValidationError> validationError = reportValidator.validate(configuration);
        if (validationError.isPresent()) {
            throw new IllegalArgumentException(validationError.get().message());
        }

        // A configuration with an id is written as an upsert, so a missing document is created
        // under that id instead of failing; the argument itself is returned.
        if (configuration.id() != null) {
            dbCollection.replaceOne(
                    byId(configuration.id()), configuration, new ReplaceOptions().upsert(true));
            return configuration;
        }
        // Without an id, the insert assigns one, and the document is read back by that id so the
        // caller gets a configuration that carries it.
        InsertOneResult result = dbCollection.insertOne(configuration);
        return dbCollection.find(Filters.eq(FIELD_ID, result.getInsertedId())).first();
    }

    /**
     * Returns null rather than throwing when no document matches; getReportSummary turns that null
     * into NotFoundException.
     */
    @Override
    public ReportConfiguration load(String id) {
        return dbCollection.find(byId(id)).first();
    }

    /**
     * Loads the whole collection into memory with no paging.
     */
    @Override
    public List<ReportConfiguration> list() {
        return dbCollection.find().into(new ArrayList<>());
    }

    @Override
    public PaginatedList<ReportConfiguration> findPaginated(Bson searchQuery,
                                                            int page,
                                                            int perPage,
                                                            String sortField,
                                                            SortOrder order) {
        return paginatedReportService.findPaginated(searchQuery, page, perPage, sortField, order);
    }

    /**
     * Converts history timestamps to Joda DateTime with the same instant and the matching zone,
     * going through java.util.TimeZone. A null input gives null, which the summaries pass on for
     * reports with no history entry.
     */
    private DateTime toDateTime(ZonedDateTime zonedDateTime) {
        return Optional.ofNullable(zonedDateTime)
                .map(s -> new DateTime(s.toInstant().toEpochMilli(), DateTimeZone.forTimeZone(TimeZone.getTimeZone(s.getZone()))))
                .orElse(null);
    }

    /**
     * Owner id and display name placed in summaries. admin() is the fallback for reports with no
     * grant owner, and notExists() is used for an owner grant whose user cannot be loaded.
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
     * Reads from an owners map fetched beforehand, so one grant lookup can serve a whole page. It
     * takes the first grantee GRN and loads it as a user. When the key is present but no user
     * loads, the result is notExists, not admin.
     */
    private UserName getOwnerForReport(Map<GRN, Set<GRN>> owners, GRN report) {
        return owners.containsKey(report)
                ? owners.get(report)
                .stream()
                .findFirst()
                .map(grn -> userService.loadById(grn.entity()))
                .map(u -> new UserName(u.getId(), u.getFullName()))
                .orElse(UserName.notExists())
                // If there was no owner for a report, we just give it to the administrator
                : UserName.admin();
    }

    /**
     * Fetches one page, then runs one batched lookup each for owners, last generation time and
     * last status over that page's ids, and joins them per report by id. A report missing from a
     * history map gets null for lastGeneratedAt or status. The pagination and total come from the
     * paginated result, not from the size of dtos.
     */
    @Override
    public PageListResponse<ReportSummaryDTO> getReportList(int page, int perPage, String sortField, SortOrder order, String query, Bson searchQuery, List<EntityAttribute> attributes, EntityDefaults settings) {
        final var result = this.findPaginated(searchQuery, page, perPage, sortField, order);
        final List<String> ids = result.stream().map(ReportConfiguration::id).toList();
        final List<GRN> grns = ids.stream().map(id -> grnRegistry.newGRN(GRNTypes.REPORT, id)).toList();
        final Map<GRN, Set<GRN>> owners = dbGrantService.getOwnersForTargets(grns);
        final Map<String, ZonedDateTime> lastGenerated = reportHistoryService.findLastGeneratedForReports(ids);
        final Map<String, ReportStatus> status = reportHistoryService.findLastStatusForReports(ids);

        final List<ReportSummaryDTO> dtos = result.stream()
                .map(rc -> ReportSummaryDTO.create(
                        rc,
                        toDateTime(lastGenerated.get(rc.id())),
                        getOwnerForReport(owners, grnRegistry.newGRN(GRNTypes.REPORT, rc.id())),
                        status.get(rc.id())
                ))
                .toList();

        return PageListResponse.create(query, result.pagination(), result.pagination().total(), sortField, order, dtos, attributes, settings);
    }

    /**
     * Does the same join as getReportList for a single id.
     */
    @Override
    public ReportSummaryDTO getReportSummary(String reportId) throws NotFoundException {
        final var rc = this.load(reportId);
        if (rc == null) {
            throw new NotFoundException("Report not found: " + reportId);
        }
        final List<GRN> grns = List.of(grnRegistry.newGRN(GRNTypes.REPORT, reportId));
        final Map<GRN, Set<GRN>> owners = dbGrantService.getOwnersForTargets(grns);
        final Map<String, ZonedDateTime> lastGenerated = reportHistoryService.findLastGeneratedForReports(List.of(reportId));
        final Map<String, ReportStatus> status = reportHistoryService.findLastStatusForReports(List.of(reportId));

        return ReportSummaryDTO.create(
                rc,
                toDateTime(lastGenerated.get(rc.id())),
                getOwnerForReport(owners, grnRegistry.newGRN(GRNTypes.REPORT, rc.id())),
                status.get(rc.id())
        );
    }

    /**
     * Streams every report and filters in memory, so the cost grows with the number of reports. A
     * report matches when any of its widgets points at the dashboard.
     */
    @Override
    public List<ReportConfiguration> findByDashboardId(String dashboardId) {
        return paginatedReportService.streamAll()
                .filter(report -> report.widgets().stream().anyMatch(widget -> widget.dashboardId().equals(dashboardId)))
                .collect(Collectors.toList());
    }

    @Override
    public List<ReportConfiguration> findByWidgetId(String dashboardId, String widgetId) {
        // The dashboard id and the widget id must both match on the same widget; matches on two
        // different widgets do not count.
        return paginatedReportService.streamAll()
                .filter(report -> report.widgets().stream().anyMatch(widget -> widget.dashboardId().equals(dashboardId) && widget.dashboardWidgetId().equals(widgetId)))
                .collect(Collectors.toList());
    }

    /**
     * widgetIds.contains is called for each widget of each report, so passing a Set keeps that
     * check cheap.
     */
    @Override
    public List<ReportConfiguration> findByWidgetIds(String dashboardId, Collection<String> widgetIds) {
        return paginatedReportService.streamAll()
                .filter(report -> report.widgets().stream().anyMatch(widget -> widget.dashboardId().equals(dashboardId) && widgetIds.contains(widget.dashboardWidgetId())))
                .collect(Collectors.toList());
    }

    @Override
    public int delete(final String id) {
        // Ownership is unregistered before the delete and runs even when no document matches.
        // deleteOne removes at most one document, so the result is 0 or 1.
        entityOwnershipService.unregisterEntity(id, GRNTypes.REPORT);
        return Math.toIntExact(dbCollection.deleteOne(byId(id)).getDeletedCount());
    }

    /**
     * String ids are Mongo ObjectIds; a string that is not valid ObjectId hex makes the ObjectId
     * constructor throw IllegalArgumentException.
     */
    @Nonnull
    private static Bson byId(String id) {
        return Filters.eq(FIELD_ID, new ObjectId(id));
    }

    /**
     * Turns request references into stored widgets, resolving each through reportViewsService with
     * the caller's permission predicate. The dashboard id stored is the id of the view found. The
     * first reference that cannot be resolved throws, so no partial list is returned. Output keeps
     * input order.
     */
    @Override
    public List<ReportWidget> getReportWidgets(List<ReportWidgetReference> dashboardWidgets, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        final List<ReportWidget> reportWidgets = new ArrayList<>(dashboardWidgets.size());
        // Empty input returns the new mutable list rather than an immutable one.
        if (dashboardWidgets.isEmpty()) {
            return reportWidgets;
        }

        for (final ReportWidgetReference widget : dashboardWidgets) {
            reportWidgets.add(ReportWidget.create(
                    widget.widgetId(),
                    reportViewsService.findByWidgetId(widget.widgetId(), widget.dashboardId(), isViewPermitted)
                            .map(ViewDTO::id)
                            .orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widget + ">")),
                    widget.title(),
                    widget.description()
            ));
        }
        return reportWidgets;
    }

    /**
     * Resolves stored widgets for rendering without permission filtering, since the predicate
     * accepts every view. A widget whose dashboard or widget is missing is logged and skipped, so
     * the result can be shorter than widgets().
     */
    @Override
    public List<ReportDashboardWidget> getReportDashboardWidgets(ReportConfiguration reportConfiguration) {
        if (reportConfiguration.widgets().isEmpty()) {
            return Collections.emptyList();
        }

        final List<ReportDashboardWidget> reportDashboardWidgets = new ArrayList<>(reportConfiguration.widgets().size());

        for (final ReportWidget reportWidget : reportConfiguration.widgets()) {
            try {
                final String widgetId = reportWidget.dashboardWidgetId();
                final ViewDTO dashboard = reportViewsService.findByWidgetId(
                        widgetId,
                        reportWidget.dashboardId(),
                        view -> true
                ).orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widgetId + ">"));
                // The title is optional: it is empty when no query on the dashboard contains the
                // widget, or when that query has no title for it.
                final var widgetTitle = dashboard.findQueryContainingWidgetId(widgetId).flatMap(query -> query.titles().widgetTitle(widgetId));
                final WidgetDTO dashboardWidget = dashboard.findWidgetById(widgetId)
                        .orElseThrow(() -> new NotFoundException("Unable to find widget with id <" + reportWidget.dashboardWidgetId() + ">"));
                ReportDashboardWidget reportDashboardWidget = ReportDashboardWidget.create(
                        dashboardWidget.id(),
                        dashboard.id(),
                        widgetTitle,
                        dashboardWidget.type(),
                        dashboard.owner().orElse("Unknown"),
                        0,
                        dashboardWidget.query(),
                        dashboardWidget.filters(),
                        dashboardWidget.timerange(),
                        dashboardWidget.streams(),
                        dashboardWidget.config(),
                        dashboard.findPositionById(widgetId));

                reportDashboardWidgets.add(reportDashboardWidget);
            } catch (NotFoundException e) {
                // The log names the dashboard even when it was the widget lookup that failed.
                LOG.error("Could not find dashboard <{}>, skipping it from report <{}>", reportWidget.dashboardId(), reportConfiguration.id());
            }
        }

        return reportDashboardWidgets;
    }

    /**
     * Builds render details for request references as the given user. It returns widget details,
     * each parameter name mapped to the search id of the dashboard that declares it, and each
     * widget id mapped to its parameters. A reference that fails to resolve is logged and left out
     * of all three.
     */
    @Override
    public WidgetDetailsResponse getReportDashboardWidgets(List<ReportWidgetReference> widgets, SearchUser searchUser) {
        final int widgetCount = widgets.size();
        final ArrayList<ReportDashboardWidget> widgetDetails = new ArrayList<>(widgetCount);
        // Let's prepare the data-structures for the information we need for rendering the report frontend
        final HashMap<String, String> searchIds = new HashMap<>(widgetCount);
        final HashMap<String, List<Parameter>> parameters = new HashMap<>(widgetCount);

        // Let's cache dashboards and searches, so we don't have to load them more often than needed.
        final HashMap<String, Optional<ViewDTO>> dashboardsCache = new HashMap<>();
        final HashMap<String, Optional<Search>> searchesCache = new HashMap<>();

        widgets.forEach(reportWidget -> {
            try {
                final String widgetId = reportWidget.widgetId();
                // computeIfAbsent stores the Optional even when it is empty, so a dashboard id
                // that failed once fails again for later widgets without a new lookup. The lookup
                // for a dashboard id uses the first widget id seen for it.
                final ViewDTO dashboard = dashboardsCache.computeIfAbsent(
                                reportWidget.dashboardId(),
                                dashboardId -> reportViewsService.findByWidgetId(widgetId, dashboardId, searchUser::canReadView))
                        .orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widgetId + ">"));
                // Searches are loaded with the user's permissions and cached per search id, so
                // widgets on one dashboard load its search only once.
                final Search search = searchesCache.computeIfAbsent(
                                dashboard.searchId(),
                                searchId -> searchDomain.getForUser(dashboard.searchId(), searchUser))
                        .orElseThrow(() -> new NotFoundException("Unable to find search for widget with id <" + widgetId + ">"));
                final var widgetTitle = dashboard.findQueryContainingWidgetId(widgetId).flatMap(query -> query.titles().widgetTitle(widgetId));
                final WidgetDTO dashboardWidget = dashboard.findWidgetById(widgetId)
                        .orElseThrow(() -> new NotFoundException("Unable to find widget with id <" + reportWidget.widgetId() + ">"));
                final ReportDashboardWidget reportDashboardWidget = ReportDashboardWidget.create(
                        dashboardWidget.id(),
                        dashboard.id(),
                        widgetTitle,
                        dashboardWidget.type(),
                        dashboard.owner().orElse("Unknown"),
                        0,
                        dashboardWidget.query(),
                        dashboardWidget.filters(),
                        dashboardWidget.timerange(),
                        dashboardWidget.streams(),
                        dashboardWidget.config(),
                        dashboard.findPositionById(widgetId)
                );
                widgetDetails.add(reportDashboardWidget);
                final List<Parameter> widgetParameters = reportViewsService.parametersForWidget(widgetId, dashboard, search).stream().toList();
                // Parameter names share one key space: when two dashboards declare the same name,
                // the search id of the later widget wins.
                widgetParameters.forEach(parameter -> {
                    searchIds.put(parameter.name(), dashboard.searchId());
                });
                // Each widget gets an entry, even with an empty list, once its dashboard, search
                // and widget are all found.
                parameters.put(widgetId, widgetParameters);
            } catch (NotFoundException e) {
                LOG.error("Could not find dashboard <{}> while looking up widget <{}>.", reportWidget.dashboardId(), reportWidget.widgetId());
            }
        });

        return new WidgetDetailsResponse(widgetDetails, searchIds, parameters);
    }

    @Override
    public int cleanupReportWidgets(ReportConfiguration reportConfiguration) {
        // Counts every widget whose dashboard lookup comes back empty, and drops it and its
        // positions. For example, three widgets where one is gone gives a count of 1, whether or
        // not it had positions. positions() must be a mutable list for removeIf to work.
        final List<ReportWidget> keptWidgets = new ArrayList<>(reportConfiguration.widgets().size());
        // Kept widgets are collected as a side effect in their original order, while the stream
        // itself only counts removals.
        final long removedWidgets = reportConfiguration.widgets().stream().map(reportWidget -> {
            return reportViewsService.findByWidgetId(reportWidget.dashboardWidgetId(),
                            reportWidget.dashboardId(),
                            view -> true)
                    .map(w -> {
                        keptWidgets.add(reportWidget);
                        return false;
                    })
                    .orElseGet(() -> {
                        LOG.info("Removing non-existing widget <{}>", reportWidget.dashboardWidgetId());
                        reportConfiguration.positions().removeIf(widgetPosition -> widgetPosition.dashboardWidgetId().equals(reportWidget.dashboardWidgetId()));
                        return true;
                    });

        }).filter(needsUpdate -> needsUpdate).count();

        // Saves only when something was removed, going through save so validation runs again; the
        // pruned positions travel with the configuration through toBuilder.
        if (removedWidgets > 0) {
            this.save(reportConfiguration.toBuilder().widgets(keptWidgets).build());
        }
        return (int) removedWidgets;
    }

    /**
     * Takes a new sender from the factory for each call and sets subject, body and attachment
     * before sendTo; SendFailedException from sending reaches the caller.
     */
    @Override
    public void sendEmails(ReportDelivery delivery, Set<String> recipients, DataSource attachmentDataSource) throws SendFailedException {
        final ReportSender reportSender = reportSenderFactory.create();
        reportSender.setSubject(delivery.emailSubject());
        reportSender.setBody(delivery.emailBody());
        reportSender.setAttachmentDataSource(attachmentDataSource);

        reportSender.sendTo(recipients);
    }

    /**
     * Uses a fixed subject and body built from the report title, with no attachment.
     */
    @Override
    public void sendErrorNotificationEmails(ReportConfiguration configuration, Set<String> recipients) throws SendFailedException {
        final ReportSender reportSender = reportSenderFactory.create();
        reportSender.setSubject("Generating report \"" + configuration.title() + "\" failed.");
        reportSender.setBody("Generating a report with the title \"" + configuration.title() + "\" failed unexpectedly. " +
                "Relevant error messages can be found in the report history and the server log.\n\n" +
                "Please contact your report author and/or the Graylog administrator for further assistance. Another " +
                "attempt to generate this report will happen based on configured delivery frequencies.");

        reportSender.sendTo(recipients);
    }
}
