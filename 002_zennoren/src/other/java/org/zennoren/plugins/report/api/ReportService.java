/*
 * Stores, edits and renders reports. Configurations live in the MongoDB reports collection, and
 * save runs ReportValidator first, throwing IllegalArgumentException on its first error. Widget
 * ids are resolved to their dashboards through AvailableWidgetsService in three cases: when a
 * report is edited, when display data is built, and when widgets whose dashboards are gone are
 * pruned. fetchPdf signs the configured report user in with a fresh access token and drives a
 * remote browser to the report's render page. It writes the PDF under the data directory and
 * returns its path, which sendEmails attaches to the mail it sends.
 */
package org.zennoren.plugins.report.api;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.mail.SendFailedException;

import org.apache.shiro.subject.Subject;
import org.bson.types.ObjectId;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.RemoteBrowserService;
import org.zennoren.plugins.report.render.WebSession;
import org.zennoren.plugins.report.rest.AvailableWidgetsService;
import org.zennoren.plugins.report.rest.chromedriver.ChromeDriverException;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportScheduling;
import org.zennoren.plugins.report.rest.responses.ReportDashboardWidget;
import org.zennoren.plugins.report.sender.ReportSender;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.NotFoundException;
import org.graylog2.security.AccessTokenService;
import org.mongojack.DBCursor;
import org.mongojack.DBQuery;
import org.mongojack.JacksonDBCollection;
import org.mongojack.WriteResult;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportService {
    private static final Logger LOG = LoggerFactory.getLogger(ReportService.class);
    /**
     * Names both the MongoDB collection and the subfolder of the data directory where rendered
     * PDFs are written.
     */
    private static final String COLLECTION_NAME = "reports";
    /**
     * Put before each browser log line in the render failure message.
     */
    private static final String BROWSER_LOGS_PREFIX = "\t[BROWSER]: ";
    private final JacksonDBCollection<ReportConfiguration, ObjectId> dbCollection;
    private final Path cacheDir;
    /**
     * Account that renders reports; fetchPdf creates an access token and a session for it on each
     * call.
     */
    private final String reportUser;
    private final ReportSender reportSender;
    private final RemoteBrowserService remoteBrowserService;
    private final AccessTokenService accessTokenService;
    private final ReportValidator reportValidator;
    private final AvailableWidgetsService availableWidgetsService;

    @Inject
    public ReportService(MongoConnection mongoConnection,
                         MongoJackObjectMapperProvider mapper,
                         ReportPluginConfiguration pluginConfiguration,
                         @Named("data_dir") Path dataDir,
                         ReportSender reportSender,
                         RemoteBrowserService remoteBrowserService,
                         AccessTokenService accessTokenService,
                         ReportValidator reportValidator,
                         AvailableWidgetsService availableWidgetsService) {
        this.cacheDir = dataDir.resolve(COLLECTION_NAME);
        this.reportUser = pluginConfiguration.getUser();
        this.reportSender = reportSender;
        this.remoteBrowserService = remoteBrowserService;
        this.accessTokenService = accessTokenService;
        this.reportValidator = reportValidator;
        this.availableWidgetsService = availableWidgetsService;

        // Maps stored documents to ReportConfiguration with the injected Mongo object mapper,
        // keyed by ObjectId.
        dbCollection = JacksonDBCollection.wrap(
                mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                ReportConfiguration.class,
                ObjectId.class,
                mapper.get());
    }

    /**
     * Builds a new report with a fresh id but does not store it; call save to persist it.
     */
    public ReportConfiguration create(String title, String subtitle, String logo, String description, List<ReportWidget> widgets,
                                      List<ReportWidgetPosition> positions, ReportScheduling scheduling, Map<String, Parameter.Binding> parameterValues) {
        return ReportConfiguration.create(title, subtitle, logo, description, widgets, positions, scheduling, parameterValues);
    }

    /**
     * Widgets are rebuilt from the requested ids, so each carries only its ids, and any stored
     * title, description or height is dropped. Positions are kept only for widgets still selected:
     * with stored positions for A, B and C and a request for A and C, only the positions of A and
     * C remain. The result is not saved.
     */
    public ReportConfiguration update(ReportConfiguration report, ReportRequest reportRequest, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        final List<ReportWidget> selectedWidgets = getReportWidgets(reportRequest.widgetIds(), isViewPermitted);
        final List<ReportWidgetPosition> usedPositions = report.positions()
                .stream()
                .filter(p -> selectedWidgets.stream().anyMatch(w -> w.dashboardWidgetId().equals(p.dashboardWidgetId())))
                .collect(Collectors.toList());

        final ReportConfiguration.Builder reportBuilder = report.toBuilder()
                .title(reportRequest.title())
                .subtitle(reportRequest.subtitle())
                .logo(reportRequest.logoDataUrl())
                .description(reportRequest.description())
                .widgets(selectedWidgets)
                .positions(usedPositions)
                .parameterValues(reportRequest.parameterValues());

        final ReportScheduling reportScheduling = reportRequest.scheduling();
        // A submitted schedule replaces the stored one with nextExecution cleared. Without one,
        // the stored schedule, including its next run time, is kept.
        if (reportScheduling != null) {
            final ReportScheduling scheduling = reportScheduling.toBuilder()
                    .nextExecution(null)
                    .build();

            reportBuilder.scheduling(scheduling);
        }
        return reportBuilder.build();
    }

    public ReportConfiguration save(ReportConfiguration configuration) {
        // Validation runs before writing, so an invalid delivery schedule never reaches the
        // collection.
        final Optional<ReportValidator.ValidationError> validationError = reportValidator.validate(configuration);
        if (validationError.isPresent()) {
            throw new IllegalArgumentException(validationError.get().message());
        }
        // MongoJack's save inserts a new document or replaces the one with the same _id.
        final WriteResult<ReportConfiguration, ObjectId> result = dbCollection.save(configuration);
        return result.getSavedObject();
    }

    public ReportConfiguration load(String id) {
        // Returns null when no document has this id.
        return dbCollection.findOne(DBQuery.is("_id", id));
    }

    public List<ReportConfiguration> list() {
        return toAbstractListType(dbCollection.find());
    }

    public int delete(String id) {
        // Returns how many documents were removed, which is 0 when the id is unknown.
        return dbCollection.remove(DBQuery.is("_id", id)).getN();
    }

    public List<ReportWidget> getReportWidgets(List<String> dashboardWidgetIds, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        // The result keeps the order of the ids, and the empty case returns this new mutable list.
        final List<ReportWidget> reportWidgets = new ArrayList<>(dashboardWidgetIds.size());

        if (dashboardWidgetIds.isEmpty()) {
            return reportWidgets;
        }

        // If the lookup, run under the given permission predicate, cannot find the dashboard for
        // an id, the whole call aborts with NotFoundException.
        for (final var widgetId : dashboardWidgetIds) {
            reportWidgets.add(
                    ReportWidget.create(
                            widgetId,
                            availableWidgetsService.findByWidgetId(widgetId, isViewPermitted)
                                    .map(ViewDTO::id)
                                    .orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widgetId + ">"))
                    )
            );
        }
        return reportWidgets;
    }

    /**
     * Resolves each stored widget to display data, looking it up with a predicate that accepts
     * every view. A widget whose dashboard or widget entry is gone is logged and left out, so the
     * result may be shorter than widgets().
     */
    public List<ReportDashboardWidget> getReportDashboardWidgets(ReportConfiguration reportConfiguration) {
        if (reportConfiguration.widgets().isEmpty()) {
            return Collections.emptyList();
        }
        final List<ReportDashboardWidget> reportDashboardWidgets = new ArrayList<>(reportConfiguration.widgets().size());

        for (final var reportWidget : reportConfiguration.widgets()) {
            try {
                final String widgetId = reportWidget.dashboardWidgetId();
                final ViewDTO dashboard = availableWidgetsService.findByWidgetId(widgetId, unused -> true)
                        .orElseThrow(() -> new NotFoundException("Unable to find dashboard for widget with id <" + widgetId + ">"));

                // The title comes from the query holding the widget, or "Untitled Widget" when
                // there is none.
                final String widgetTitle = dashboard.findQueryContainingWidgetId(widgetId)
                        .flatMap(query -> query.titles().widgetTitle(widgetId))
                        .orElse("Untitled Widget");

                final WidgetDTO dashboardWidget = dashboard.findWidgetById(widgetId)
                        .orElseThrow(() -> new NotFoundException("Unable to find widget with id <" + reportWidget.dashboardWidgetId() + ">"));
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
                        dashboardWidget.config());
                reportDashboardWidgets.add(reportDashboardWidget);
            } catch (NotFoundException e) {
                // The log names the dashboard id stored in the report, not one from the failed
                // lookup.
                LOG.error("Could not find dashboard <{}>, skipping it from report <{}>", reportWidget.dashboardId(), reportConfiguration.id());
            }
        }
        return reportDashboardWidgets;
    }

    /**
     * Removes widgets whose dashboard no longer exists, and their positions (in place). Every
     * missing widget is counted, with or without a position. For example, with 3 widgets of which
     * 1 is missing, the method returns 1 and saves. Requires positions() to be mutable.
     */
    public int cleanupReportWidgets(ReportConfiguration reportConfiguration) throws NotFoundException {
        final List<ReportWidget> keptWidgets = new ArrayList<>(reportConfiguration.widgets().size());
        // Each widget maps to true when its dashboard is gone and to false when it is found. Found
        // widgets are collected in their original order because the stream is sequential. The
        // filter also makes count() visit every element, since on a sized stream without it
        // count() may skip the map and its side effects.
        final long removedWidgets = reportConfiguration.widgets().stream()
                .map(reportWidget -> availableWidgetsService.findByWidgetId(reportWidget.dashboardWidgetId(), unused -> true)
                        .map(w -> {
                            keptWidgets.add(reportWidget);
                            return false;
                        })
                        .orElseGet(() -> {
                            LOG.info("Removing non-existing widget <{}>", reportWidget.dashboardWidgetId());
                            // Removes the position from the list held by the passed configuration,
                            // so that list must accept removal.
                            reportConfiguration.positions().removeIf(widgetPosition -> widgetPosition.dashboardWidgetId().equals(reportWidget.dashboardWidgetId()));
                            return true;
                        })
                ).filter(needsUpdate -> needsUpdate) // filter to calculate number of removed widgets
                .count();

        // Nothing is written when every widget still exists. save validates the report, so it can
        // throw IllegalArgumentException here.
        if (removedWidgets > 0) {
            this.save(reportConfiguration.toBuilder().widgets(keptWidgets).build());
        }
        return (int) removedWidgets;
    }

    /**
     * Stores a copy with the new next execution time and returns the saved copy.
     */
    public ReportConfiguration updateTimestamp(ReportConfiguration configuration, ZonedDateTime nextExecution) {
        return this.save(configuration.updateTimestamp(nextExecution));
    }

    public String fetchPdf(String reportId) throws ChromeDriverException {
        // The session and its token are created before the try so that the finally block can end
        // them.
        final WebSession session = newWebSession();
        final var reportDir = cacheDir.toFile();
        // Stays as initialised when saving the PDF fails or the browser is unreachable, since
        // those errors are logged and not thrown.
        var reportPath = "";

        try {
            // The driver and browser session come first, then local storage is set, and only then
            // is the render page opened. The render is awaited before the PDF is taken.
            remoteBrowserService.connectDriver();
            remoteBrowserService.initializeSession();

            remoteBrowserService.setLocalStorage("username", session.getUsername());
            remoteBrowserService.setLocalStorage("sessionId", session.getSession().getId().toString());
            remoteBrowserService.getRemote("/reports/" + reportId + "/render");

            remoteBrowserService.waitForRenderComplete();
            byte[] pdf = remoteBrowserService.getPdf();
            // mkdirs returns true only when it created the folder, so this line is logged only
            // when the folder did not exist yet.
            if (reportDir.mkdirs()) {
                LOG.info("Creating directory: {}", reportDir.getAbsolutePath());
            }
            // dd, MM and yy give the date and hh a 12-hour clock, so a render at 14:05:09.123 puts
            // 020509.123 as the time part of the file name.
            var dateFormat = new SimpleDateFormat("ddMMyy-hhmmss.SSS");
            var reportPdf = new File(reportDir, String.format("report-%s.pdf", dateFormat.format(new Date())));
            reportPath = reportPdf.getAbsolutePath();
            try (var pdfOutputStream = new FileOutputStream(reportPath)) {
                pdfOutputStream.write(pdf);
            }
        } catch (IOException e) {
            LOG.error("Failed to save report PDF: ", e);
        } catch (NoSuchElementException e) {
            // Turns a missing page element into ChromeDriverException carrying the browser logs.
            // Each log line is prefixed with BROWSER_LOGS_PREFIX, and the lines are joined with a
            // newline and a space.
            final Set<String> browserLogs = remoteBrowserService.browserLogs();
            throw new ChromeDriverException("Render engine is unable to fully generate requested report, aborting. Browser logs: \n" +
                    BROWSER_LOGS_PREFIX + String.join("\n " + BROWSER_LOGS_PREFIX, browserLogs));
        } catch (UnreachableBrowserException e) {
            LOG.error("Failed to shutdown report render engine, process unavailable.");
        } finally {
            session.logout();
            accessTokenService.destroy(session.getAccessToken());
            remoteBrowserService.closeSession();
        }
        return reportPath;
    }

    public void sendEmails(ReportConfiguration configuration, List<String> recipients, String reportPath) throws SendFailedException {
        // The sender holds subject, body and attachment as state, so all three are set before
        // sendTo.
        reportSender.setSubject(configuration.scheduling().emailSubject());
        reportSender.setBody(configuration.scheduling().emailBody());
        reportSender.setAttachmentPath(reportPath);
        reportSender.sendTo(recipients);
    }

    private WebSession newWebSession() {
        final WebSession webSession = new WebSession(
                reportUser,
                accessTokenService.create(reportUser, "report-generation-" + UUID.randomUUID()),
                new Subject.Builder().sessionId(null).host("127.0.0.1").buildSubject());
        webSession.login();
        return webSession;
    }

    private List<ReportConfiguration> toAbstractListType(DBCursor<ReportConfiguration> reports)
    {
        // Reads every document from the cursor into a list.
        return toAbstractListType(reports.toArray());
    }

    private List<ReportConfiguration> toAbstractListType(List<ReportConfiguration> reports)
    {
        // Copies the documents into a new ArrayList sized to the result count.
        final List<ReportConfiguration> result = Lists.newArrayListWithCapacity(reports.size());
        result.addAll(reports);
        return result;
    }
}
