/*
 * Starts a host with the license, files and report modules and a query backend that answers each
 * query with two fixed messages, then stores a search and a dashboard with one message table
 * widget for the tests to render. Reports built by request are rendered through ReportRenderer in
 * CSV, JSON, XML, YAML and XLSX, each holding only the widget's selected fields. The tests also
 * cover several results packed into one zip or workbook, a missing dashboard failing the report,
 * ReportGenerationService removing widgets no longer on the dashboard, and ReportRenderJob
 * recording success or failure in the report history. All tests share the host, the stored search
 * and the dashboard.
 */
package org.zennoren.plugins.report.render;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.history.AttemptFailure;
import org.zennoren.plugins.report.history.ReportHistory;
import org.zennoren.plugins.report.history.ReportHistoryService;
import org.zennoren.plugins.report.history.ReportStatus;
import org.zennoren.plugins.report.scheduler.ReportRenderJob;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.elasticsearch.ElasticsearchQueryString;
import org.zennoren.plugins.views.search.engine.QueryBackend;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.zennoren.plugins.views.search.views.widgets.messagelist.MessageListConfigDTO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The format renderers as the report module registers them, rendering a dashboard's message table widget;
 * rendering as the report system user that the module's migration makes; the search server is played by a
 * query backend that answers every query with two messages.
 */
class ReportFormatRenderingTest {
    /**
     * Static so JUnit gives the class one directory, used as the host's data_dir.
     */
    @TempDir
    static Path dataDir;

    /**
     * Created and started in startHost and closed in stopHost.
     */
    private static HostInjector host;
    /**
     * Id of the dashboard saved in startHost; every widget the tests render refers to it.
     */
    private static String dashboardId;

    /** The search server's side: each query's search types answer with the same two messages. */
    static class TwoMessagesBackend implements QueryBackend {
        /**
         * Ignores the execution state and the query's filters; the result depends only on the
         * query's search type ids.
         */
        @Override
        public QueryResult run(Query query, org.zennoren.plugins.views.search.rest.ExecutionState executionState) {
            // Each message carries source, message and level; the widget selects only source and
            // message, so level must not reach any output.
            final List<ResultMessageSummary> messages = List.of(
                    new ResultMessageSummary(Map.of("source", "web-1", "message", "login failed", "level", 3), "idx_0"),
                    new ResultMessageSummary(Map.of("source", "web-2", "message", "disk full", "level", 2), "idx_0"));
            // Keyed by search type id, which is how results reach the widget mapped to st1.
            final Map<String, org.zennoren.plugins.views.search.SearchType.Result> results = new java.util.HashMap<>();
            // Every search type, whatever its kind, gets a message list result with these two
            // messages and a total of 2.
            query.searchTypes().forEach(searchType -> results.put(searchType.id(), new MessageList.Result(searchType.id(), messages, 2)));
            // No errors are reported with the result.
            return new QueryResult(query, results, Set.of());
        }
    }

    @BeforeAll
    static void startHost() {
        // The lambda module binds QueryBackend to TwoMessagesBackend; the explicit List.<Module>of
        // type gives the lambda its target type, which plain List.of could not infer from these
        // mixed elements.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.<com.google.inject.Module>of(new LicensePluginModule(), new FilesModule(), new ReportModule(),
                        binder -> binder.bind(QueryBackend.class).to(TwoMessagesBackend.class)));
        host.start();

        final String searchId = new ObjectId().toHexString();
        // Query q1 searches * over the last 300 seconds and holds one message list search type,
        // st1.
        host.getInstance(SearchDomain.class).save(new Search(searchId,
                Set.of(new Query("q1", ElasticsearchQueryString.of("*"), RelativeRange.create(300), Set.of(),
                        Set.of(new MessageList("st1", Optional.empty(), 10, 0)))),
                Set.of(), "admin"));
        // A LinkedHashSet keeps source before message, which fixes the column order checked in
        // every format.
        final WidgetDTO table = new WidgetDTO("w1", "messages", Optional.empty(), List.of(), Optional.empty(), Set.of(),
                new MessageListConfigDTO(new LinkedHashSet<>(List.of("source", "message"))));
        dashboardId = new ObjectId().toHexString();
        // The dashboard Ops ties widget w1 to search type st1 under query q1 and titles it Errors,
        // the name later used for sheets and zip entries.
        host.getInstance(ViewService.class).save(new ViewDTO(dashboardId, ViewDTO.Type.DASHBOARD, "Ops", searchId, Optional.of("admin"),
                Map.of("q1", new ViewStateDTO(Optional.empty(), Set.of(table), Map.of("w1", Set.of("st1")),
                        new ViewStateDTO.Titles(Map.of("w1", "Errors")), Map.of())),
                DateTime.now(DateTimeZone.UTC)));
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Builds an unsaved report with a fresh id and the given widgets, laid out in the given format
     * with header, footer, page numbers and table of contents all off, and wraps it in a render
     * request for the user named by the report plugin configuration.
     */
    private static RenderReportRequest request(ReportFormat format, List<ReportWidget> widgets) {
        final ReportConfiguration report = ReportConfiguration.builder()
                .id(new ObjectId().toHexString())
                .title("Weekly")
                .widgets(widgets)
                .positions(new ArrayList<>())
                .parameterValues(Map.of())
                .delivery(ReportDelivery.create(false, List.of(), null, null, null, null))
                .layout(ReportLayout.builder().format(format).printHeader(false).printFooter(false)
                        .printPageNumbers(false).printToc(false).build())
                .build();
        return new RenderReportRequest(report, Set.of(), Optional.empty(), DateTime.now(DateTimeZone.UTC),
                host.getInstance(ReportPluginConfiguration.class).getUser());
    }

    /**
     * Renders through the host's ReportRenderer; the result is an Optional asset.
     */
    private static Optional<ReportAsset> render(ReportFormat format, List<ReportWidget> widgets) throws RenderException {
        return host.getInstance(ReportRenderer.class).fetch(request(format, widgets));
    }

    /**
     * The single table widget w1 on the saved dashboard.
     */
    private static List<ReportWidget> tableWidget() {
        return List.of(ReportWidget.create("w1", dashboardId));
    }

    @Test
    void eachFormatRendersTheSelectedFieldsOfTheWidgetResult() throws Exception {
        final ReportAsset csv = render(ReportFormat.CSV, tableWidget()).orElseThrow();
        assertThat(csv.mediaType()).isEqualTo("text/csv");
        // Every value is quoted, rows end with a newline, and the header row comes from the
        // selected fields.
        assertThat(Files.readString(csv.file().toPath()))
                .isEqualTo("\"source\",\"message\"\n\"web-1\",\"login failed\"\n\"web-2\",\"disk full\"\n");

        final ReportAsset json = render(ReportFormat.JSON, tableWidget()).orElseThrow();
        assertThat(json.mediaType()).isEqualTo("application/json");
        // One header array and one array per message, in field order.
        assertThat(Files.readString(json.file().toPath()))
                .isEqualTo("{\"header\":[\"source\",\"message\"],\"data_rows\":[[\"web-1\",\"login failed\"],[\"web-2\",\"disk full\"]]}");

        final ReportAsset xml = render(ReportFormat.XML, tableWidget()).orElseThrow();
        assertThat(xml.mediaType()).isEqualTo("text/xml");
        assertThat(Files.readString(xml.file().toPath())).contains("<header>source</header>").contains("login failed").contains("disk full");

        final ReportAsset yml = render(ReportFormat.YML, tableWidget()).orElseThrow();
        assertThat(yml.mediaType()).isEqualTo("application/yaml");
        assertThat(Files.readString(yml.file().toPath())).contains("header:").contains("- \"source\"").contains("- \"disk full\"");

        final ReportAsset xlsx = render(ReportFormat.XLSX, tableWidget()).orElseThrow();
        assertThat(xlsx.mediaType()).isEqualTo("application/vnd.ms-excel");
        // The sheet takes the widget title; row 0 is the header, so the second message, web-2,
        // lands in row 2.
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx.file())) {
            assertThat(workbook.getSheetName(0)).isEqualTo("Errors");
            assertThat(workbook.getSheetAt(0).getRow(0).getCell(1).getStringCellValue()).isEqualTo("message");
            assertThat(workbook.getSheetAt(0).getRow(2).getCell(0).getStringCellValue()).isEqualTo("web-2");
        }
    }

    @Test
    void severalResultsGoIntoOneZipOrWorkbookUnderUniqueNames() throws Exception {
        // The same widget twice, once without and once with the explicit title Errors, so both
        // results share a name.
        final List<ReportWidget> twice = List.of(ReportWidget.create("w1", dashboardId),
                ReportWidget.create("w1", dashboardId, Optional.of("Errors"), Optional.empty()));

        final ReportAsset zip = render(ReportFormat.CSV, twice).orElseThrow();
        assertThat(zip.mediaType()).isEqualTo("application/zip");
        try (ZipFile file = new ZipFile(zip.file())) {
            // Two CSV results go into a zip, and the second copy of a name gets the suffix -2.
            assertThat(file.stream().map(java.util.zip.ZipEntry::getName)).containsExactlyInAnyOrder("Errors.csv", "Errors-2.csv");
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook(render(ReportFormat.XLSX, twice).orElseThrow().file())) {
            // In XLSX the same two results become two sheets with the same naming.
            assertThat(List.of(workbook.getSheetName(0), workbook.getSheetName(1))).containsExactlyInAnyOrder("Errors", "Errors-2");
        }
    }

    @Test
    void aWidgetOfAMissingDashboardFailsTheWholeReport() {
        // w9 points at a fresh id that no saved dashboard has, next to the valid w1.
        final List<ReportWidget> widgets = List.of(ReportWidget.create("w1", dashboardId),
                ReportWidget.create("w9", new ObjectId().toHexString()));

        // One failing widget fails the whole render with a RenderException that collects the
        // errors.
        assertThatThrownBy(() -> render(ReportFormat.JSON, widgets))
                .isInstanceOf(RenderException.class)
                .hasMessageContaining("Error(s): ")
                .hasMessageContaining("No dashboard found with id");
    }

    @Test
    void theWidgetCleanupDropsAWidgetThatIsNoLongerOnItsDashboard() {
        // The report is saved through ReportService so the cleanup can find it in storage; w9 is
        // not a widget of the dashboard.
        final ReportConfiguration report = host.getInstance(ReportService.class).save(request(ReportFormat.CSV,
                List.of(ReportWidget.create("w1", dashboardId), ReportWidget.create("w9", dashboardId))).report());

        // The cleanup returns the number of dropped widgets, here 1 for w9.
        assertThat(host.getInstance(ReportGenerationService.class).cleanupReportWidgets(report)).isEqualTo(1);
        // The stored report in the reports collection keeps only w1.
        assertThat(host.getInstance(MongoConnection.class).getMongoDatabase().getCollection("reports")
                .find(new Document("_id", new ObjectId(report.id()))).first().getList("widgets", Document.class)).hasSize(1);
    }

    @Test
    void theRenderJobStoresTheAssetOfTheReportOrRecordsAnEmptyReportAsFailure() throws Exception {
        final ReportHistoryService histories = host.getInstance(ReportHistoryService.class);
        final RenderReportRequest request = request(ReportFormat.CSV, tableWidget());
        final String jobId = new ObjectId().toHexString();
        // A starting history entry is written for the job id before the job runs, and the job's
        // outcome is then read from it.
        histories.starting(jobId, request.reportId());

        // The job is made through its factory with the request, the job id and 1, and run with a
        // progress callback that does nothing.
        host.getInstance(ReportRenderJob.Factory.class).create(request, jobId, 1).run(progress -> { });

        final ReportHistory rendered = histories.load(jobId);
        // A rendered report is recorded as SUCCESS with the stored asset's file id.
        assertThat(rendered.status()).isEqualTo(ReportStatus.SUCCESS);
        final String assetId = rendered.asset().orElseThrow();
        // The asset file's metadata holds the CSV content type and the report id.
        assertThat(host.getInstance(FileService.class).loadFileMetadata(assetId))
                .containsEntry("content_type", "text/csv").containsEntry("report_id", request.reportId());

        // A report without widgets produces no asset.
        final RenderReportRequest empty = request(ReportFormat.CSV, List.of());
        final String emptyJobId = new ObjectId().toHexString();
        histories.starting(emptyJobId, empty.reportId());

        host.getInstance(ReportRenderJob.Factory.class).create(empty, emptyJobId, 1).run(progress -> { });

        // Its history must end as FAILURE with one failed attempt explaining the empty report.
        assertThat(histories.load(emptyJobId).status()).isEqualTo(ReportStatus.FAILURE);
        assertThat(histories.load(emptyJobId).attempts()).singleElement().isInstanceOfSatisfying(AttemptFailure.class,
                failure -> assertThat(failure.message()).startsWith("Empty report - no asset was generated."));
    }
}
